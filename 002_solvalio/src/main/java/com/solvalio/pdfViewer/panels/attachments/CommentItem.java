package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.PdfUtil;

/**
 * Tree node value for a comment, shown as its creator, contents and modification date.
 */
public class CommentItem {
	private final BaseAnnotation annotation;

	public CommentItem(BaseAnnotation annotation) {
		this.annotation = annotation;
	}

	@Override
	public String toString() {
		if (annotation != null) {
			// Only the creator is made non-null. Contents are concatenated exactly as returned,
			// and the date is added only when one exists.
			String text = PdfUtil.toNonNullString((Object) annotation.getCreator()) + ": " + annotation.getContents(); //$NON-NLS-1$
			if (annotation.getModifiedDate() != null) {
				text += " - " + BaseAnnotation.DATE_FORMAT.format(annotation.getModifiedDate()); //$NON-NLS-1$
			}
			
			return text;
		}

		return null;
	}
	
	public BaseAnnotation getAnnotation() {
		return annotation;
	}
}
