/*
 * Wraps one annotation so a list or tree can show it as a one-line label, and keeps the annotation
 * reachable through getAnnotation.
 */
package com.solvalio.pdfViewer.panels.sidebar;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.PdfUtil;

/**
 * Wraps a {@link BaseAnnotation} in order to display its metadata (author, contents, date).
 */
public class CommentItem {
	private final BaseAnnotation annotation;

	public CommentItem(BaseAnnotation annotation) {
		this.annotation = annotation;
	}

	/**
	 * Returns the creator, contents and modified date of the annotation, or null if there is no annotation.
	 */
	@Override
	public String toString() {
		if (annotation != null) {
			// The label reads creator, a colon, then the contents. The creator first passes
			// through PdfUtil.orEmpty. A space, dash and the formatted date are added only when a
			// modified date is set.
			String metadata = PdfUtil.orEmpty(annotation.getCreator()) + ": " + annotation.getContents(); //$NON-NLS-1$
			if (annotation.getModifiedDate() != null) {
				metadata += " - " + BaseAnnotation.DATE_FORMAT.format(annotation.getModifiedDate()); //$NON-NLS-1$
			}

			return metadata;
		} else {
			return null;
		}
	}

	public BaseAnnotation getAnnotation() {
		return annotation;
	}
}
