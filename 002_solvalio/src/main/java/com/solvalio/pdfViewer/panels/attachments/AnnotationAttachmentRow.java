/*
 * Adapts a file attachment annotation to the AttachmentRow contract, so the attachments list can
 * show, rename and describe a file that sits on a page rather than in the document's own file
 * list. Every getter and setter passes straight through to the annotation, so edits made in the
 * list change the annotation itself. The page label and the row's validity are read from the
 * annotation's page index and its component on each call, never kept.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.dialogs.Messages;

import java.awt.Container;

import javax.swing.JComponent;

/**
 * A row of the attachment list for a file that a file attachment annotation on a page holds.
 */
public class AnnotationAttachmentRow implements AttachmentRow {
	private final FileAttachmentAnnotation annotation;

	public AnnotationAttachmentRow(FileAttachmentAnnotation annotation) {
		this.annotation = annotation;
	}

	@Override
	public IEmbeddedFile getEmbeddedFile() {
		return annotation.getEmbeddedFile();
	}

	@Override
	public String getName() {
		return annotation.getFileName();
	}

	/**
	 * The page the annotation is on, e.g. " (Page 3)"; nothing while it is on no page.
	 */
	@Override
	public String getDetails() {
		int pageIndex = annotation.getPageIndex();
		// Indices are 0-based, so index 0 gives page 1; a negative index means no page and gives
		// an empty label.
		if (pageIndex < 0) {
			return ""; //$NON-NLS-1$
		}
		return " (" + Messages.LocalizedStrings.getString("Page") + " " + (pageIndex + 1) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Rows of the same annotation match; file rows never match an annotation row.
	 */
	@Override
	public boolean matches(Object target) {
		// The annotation is compared by identity, so two separate row objects over the same
		// annotation object match.
		return target instanceof AnnotationAttachmentRow && ((AnnotationAttachmentRow) target).annotation == annotation;
	}

	/**
	 * The file hangs on an annotation, not on the document.
	 */
	@Override
	public boolean isAttached() {
		return false;
	}

	@Override
	public String getDescription() {
		return annotation.getPopupText();
	}

	@Override
	public void setDescription(String description) {
		annotation.setPopupText(description);
	}

	@Override
	public void setName(String fileName) {
		annotation.setFileName(fileName);
	}

	/**
	 * A row stays valid while the annotation's component is on a page view that is still shown in
	 * the viewer; once the page view is taken away, the row goes.
	 */
	@Override
	public boolean isValid() {
		JComponent component = annotation.getComponent();
		if (component == null) {
			return false;
		}
		Container pageView = component.getParent();
		return pageView != null && pageView.getParent() != null;
	}
}
