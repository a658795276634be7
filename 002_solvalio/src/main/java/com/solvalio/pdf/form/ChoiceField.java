/*
 * Declares a choice field's options, given as separate lists of export values and display texts,
 * and its selection, which is read or written as one value or as a list.
 */
package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;

import java.util.Vector;

/**
 * A choice field (/FT /Ch): a list box or a combo box, with its options (/Opt) as display
 * texts and export values.
 */
public interface ChoiceField extends FormField {

	public Vector<String> getDisplayOptions();

	public Vector<String> getExportOptions();

	/**
	 * Export values and display texts are replaced together in one call.
	 */
	public void setOptions(Vector<String> exportOptions, Vector<String> displayOptions);

	/**
	 * @return the selected values
	 */
	public Vector<String> getValues();

	public String getValue();

	public void setValue(String value) throws PDFException;

	/**
	 * Selects these values (several only in a multiple selection list).
	 */
	public void setValues(Vector<String> values) throws PDFException;

	/**
	 * @return the display text of the option with this export value
	 */
	public String getDisplayValue(String exportValue);

	/**
	 * @return the export value of the option with this display text
	 */
	public String getExportValue(String displayValue);

	/**
	 * @return true for a combo box, false for a list box
	 */
	public boolean isCombo();

	/**
	 * Whether the user may type a value of their own rather than only pick an option.
	 */
	public boolean isEditable();

	public boolean isMultiSelect();

	public boolean isSpellCheck();
}
