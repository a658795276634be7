package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.Widget;

import java.util.Vector;

/**
 * The interactive form of a PDF document.
 */
public interface AcroForm {

	/**
	 * @return the field with this full name, or null
	 */
	public FormField getField(String fullName);

	/**
	 * @return the top-level fields
	 */
	@SuppressWarnings("rawtypes")
	public Vector getFieldList();

	/**
	 * Sets every field back to its default value.
	 */
	public void resetFields() throws PDFException;

	/**
	 * Takes the field values of an FDF file.
	 */
	public void importFDF(String filename) throws PDFException;

	/**
	 * @return whether the form comes with an XFA form
	 */
	public boolean hasXFA();

	/**
	 * @return the signature fields, or null when the form has none
	 */
	@SuppressWarnings("rawtypes")
	public Vector getSignatureFields();

	/**
	 * Puts the widgets of one page in the order the tab key moves through them.
	 * 
	 * @param tabOrder the page's tab order: "R" by rows, "C" by columns, anything else (the
	 *            structure order "S", or none) keeps the order of the page's annotations
	 * @param rotation the clockwise rotation the page is shown with (0, 90, 180, 270), which
	 *            decides what rows and columns are on screen
	 */
	public Vector<Annotation> arrangeWidgets(Vector<? extends Widget> widgets, String tabOrder, int rotation);
}
