package com.solvalio.pdf.form.field;

/**
 * What a text field uses to turn its value into what it shows: a barcode encoder, or the plain
 * painter when the field's barcode cannot be used.
 */
public interface RichTextValue {

	/**
	 * @return whether values can be shown this way; while not, bound data is not applied
	 */
	public boolean isValid();
}
