package com.solvalio.pdf.form.field;

import java.awt.Graphics2D;

/**
 * What a text field uses to turn its value into what it shows: a barcode encoder, or the plain
 * painter when the field's barcode cannot be used.
 */
public interface RichTextValue {

	/**
	 * @return whether values can be shown this way; while not, bound data is not applied
	 */
	public boolean isValid();

	/**
	 * @return whether draw paints the value itself, so that the widget's appearance is made from
	 *         it; when not, the widget keeps the appearance the document gives
	 */
	public boolean hasContent();

	/**
	 * Paints the value into the box of the widget, w by h millimetres from the origin.
	 * 
	 * @throws Exception when the value cannot be painted this way; the widget then shows its
	 *             appearance from the document, or an error
	 */
	public void draw(Graphics2D g, double w, double h, String value) throws Exception;
}
