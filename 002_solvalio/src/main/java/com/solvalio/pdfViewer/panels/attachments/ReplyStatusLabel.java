/*
 * Builds the display text for an annotation reply: the creator, followed by a localized state for
 * note annotations, followed by the modified date when one is set.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;

public class ReplyStatusLabel {
	
	private BaseAnnotation annotation;
	
	/**
	 * These two arrays are parallel, so entry i of statusNames is shown as entry i of this array.
	 */
	private static final String[] localizedStatusNames = {
		Messages.bundle.get("None"), //$NON-NLS-1$
		Messages.bundle.get("Accepted"), //$NON-NLS-1$
		Messages.bundle.get("Rejected"), //$NON-NLS-1$
		Messages.bundle.get("Cancelled"), //$NON-NLS-1$
		Messages.bundle.get("Completed")}; //$NON-NLS-1$
	
	private static final String[] statusNames = {
		"None", //$NON-NLS-1$
		"Accepted", //$NON-NLS-1$
		"Rejected", //$NON-NLS-1$
		"Cancelled", //$NON-NLS-1$
		"Completed"}; //$NON-NLS-1$

	public ReplyStatusLabel(BaseAnnotation annotation) {
		this.annotation = annotation;
	}

	@Override
	public String toString() {
		// A null annotation yields null instead of a label.
		if (annotation != null) {
			String label = null; 
			
			if ((annotation instanceof NoteAnnotation)) {
				label = PdfUtil.toText((Object) annotation.getCreator()) + ": " + localizeStatus(((NoteAnnotation) annotation).getState()); //$NON-NLS-1$
			} else {
				label = PdfUtil.toText((Object) annotation.getCreator());
			} 
			
			if (annotation.getModifiedDate() != null) {
				label += " - " + BaseAnnotation.DATE_FORMAT.format(annotation.getModifiedDate()); //$NON-NLS-1$								
			}
			
			return label;
		}
		
		return null;		
	}
	
	/**
	 * Maps known state names to localized text, checking the five listed names first and then
	 * "Marked" and "Unmarked". For example, "Rejected" maps to index 2 of the localized array.
	 * Unknown states are returned unchanged.
	 */
	public static String localizeStatus(String status) {
		for (int i = 0; i < statusNames.length; i++) {
			if (PdfUtil.equalsText(status, statusNames[i])) {
				return localizedStatusNames[i];
			}

		}
		
		if (PdfUtil.equalsText("Marked", status)) { //$NON-NLS-1$
			return Messages.bundle.get("Marked"); //$NON-NLS-1$
		}
		
		if (PdfUtil.equalsText("Unmarked", status)) { //$NON-NLS-1$
			return Messages.bundle.get("Unmarked"); //$NON-NLS-1$
		}
		
		return status;		
	}
}
