/*
 * Casts its annotation back to FileAttachmentAnnotation, the type the constructor requires, to
 * reach the attached file and its name. openAttachment hands the embedded file to
 * EmbeddedFileLauncher, with this component as the parent for any window. saveAttachment asks for
 * a target prefilled with the attachment's name and shows any exception from saving in a dialog
 * instead of throwing it.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdfViewer.doc.EmbeddedFileLauncher;

import java.awt.geom.Point2D;
import java.io.File;

/**
 * The component of a file attachment annotation on a page: the attached file can be opened with
 * the system's program for it, or saved to a file.
 */
public class FileAttachmentComponent extends SelectableAnnotationComponent {
	private static final long serialVersionUID = 1L;

	public FileAttachmentComponent(FileAttachmentAnnotation annotation, Point2D origin, IPDFActionHandler actionHandler) {
		super(annotation, origin, actionHandler);
	}

	/**
	 * Opens the attached file with the program the system has for its kind.
	 */
	public void openAttachment() {
		EmbeddedFileLauncher.open(((FileAttachmentAnnotation) annotation).getEmbeddedFile(), this);
	}

	/**
	 * Asks where to save the attached file (under its own name) and saves it there; a failure is
	 * shown to the user.
	 */
	public void saveAttachment() {
		FileAttachmentAnnotation attachment = (FileAttachmentAnnotation) annotation;
		File file = FileDialogs.chooseSaveFile(this, attachment.getFileName(), true, FileDialogs.SAVE_DIALOG, (String[]) null, null);
		// A null file from the dialog skips saving altogether, with no message.
		if (file != null) {
			try {
				attachment.saveFile(file);
			} catch (Exception e) {
				MessageDialog.showException(this, e);
			}
		}
	}
}
