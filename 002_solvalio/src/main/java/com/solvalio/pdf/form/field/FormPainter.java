package com.solvalio.pdf.form.field;

/**
 * Shows a text field's value as plain text; used for a barcode field whose barcode description
 * cannot be read, so that its data is still shown.
 */
public class FormPainter implements RichTextValue {

	public FormPainter() {
	}

	/**
	 * Any text can be painted.
	 */
	@Override
	public boolean isValid() {
		return true;
	}
}
