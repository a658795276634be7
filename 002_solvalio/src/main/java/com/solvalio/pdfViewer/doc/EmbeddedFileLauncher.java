/*
 * Writes an embedded file into a folder of its own in the temporary directory and hands it to the
 * system's opener; any failure along the way is shown to the user in a dialog instead of being
 * thrown.
 */
package com.solvalio.pdfViewer.doc;

import java.awt.Component;
import java.io.File;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.MessageDialog;

/**
 * Opens a file embedded in a document with the program the system has for its kind: the file is
 * saved to a temporary folder under its own name, removed when the program ends.
 */
public class EmbeddedFileLauncher {

	public static void open(IEmbeddedFile file, Component parent) {
		try {
			// The temporary file only reserves a unique name: deleting it and making a directory
			// at that path gives each call its own folder, so two attachments with the same file
			// name never overwrite each other.
			File folder = File.createTempFile("attachment", ""); //$NON-NLS-1$ //$NON-NLS-2$
			folder.delete();
			folder.mkdirs();
			// Files marked deleteOnExit are removed in the reverse order of marking, so the target
			// goes before its folder, which must be empty by then to be removed.
			folder.deleteOnExit();

			File target = new File(folder, JavaVersion.sanitizeFileName(file.getFileName()));
			file.saveFile(target);
			target.deleteOnExit();

			JavaVersion.openFile(target, parent);
		} catch (Exception e) {
			MessageDialog.showException(parent, e);
		}
	}
}
