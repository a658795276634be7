package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;

import java.util.Vector;

/**
 * A group of radio buttons (a button field with the Radio flag).
 */
public interface RadioButtonGroupField extends FormField {

	/**
	 * @return the on value of the selected button, or "Off"
	 */
	public String getValue();

	public void setValue(String value) throws PDFException;

	/**
	 * @return the export values of the buttons
	 */
	public Vector<String> getOptions();
}
