/*
 * Declares a text field: its text value, whether it takes several lines, and the character limit
 * from /MaxLen, where 0 means none.
 */
package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;

/**
 * A text field (/FT /Tx).
 */
public interface TextField extends FormField {

	public String getValue();

	public void setValue(String value) throws PDFException;

	public boolean isMultiLine();

	/**
	 * @return the maximum number of characters (/MaxLen), 0 for no limit
	 */
	public int getMaxLength();

	public void setMaxLen(int len);
}
