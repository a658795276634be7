/*
 * Declares a radio group whose value is the on state of the selected button, or Off.
 * getValueFromOptions and setValueFromOptions translate between that state and the export values
 * of getOptions when the state is an option index.
 */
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

	/**
	 * @return the on states of the buttons' widgets, in widget order
	 */
	public Vector<String> getOnValues();

	/**
	 * @return the value as option text: an option index is turned into its option
	 */
	public String getValueFromOptions();

	/**
	 * Selects by option text.
	 */
	public void setValueFromOptions(String value) throws PDFException;
}
