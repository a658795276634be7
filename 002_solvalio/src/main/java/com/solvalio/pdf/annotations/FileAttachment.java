package com.solvalio.pdf.annotations;

/**
 * A file attachment annotation (subtype /FileAttachment).
 */
public interface FileAttachment extends Annotation {

	/** The text shown in the pop-up of the attachment. */
	public String getPopupText();
}
