package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;

import java.awt.image.BufferedImage;

/**
 * A push button field.
 */
public interface PushButtonField extends FormField {

	/**
	 * @return true when the button stands for an image field
	 */
	public boolean isImageField();

	/**
	 * Sets the image of an image field.
	 * 
	 * @throws PDFException when the button is not an image field
	 */
	public void setImage(BufferedImage image) throws PDFException;
}
