package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;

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
}
