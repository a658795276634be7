package com.solvalio.pdf.form;

/**
 * A check box button field.
 */
public interface CheckBoxField extends FormField {

	/**
	 * @return the field's value: the name of the on state when checked, "Off" otherwise
	 */
	public String getValue();
}
