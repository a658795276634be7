package com.solvalio.pdf.form;

/**
 * A push button field.
 */
public interface PushButtonField extends FormField {

	/**
	 * @return true when the button stands for an image field
	 */
	public boolean isImageField();
}
