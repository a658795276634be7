package com.solvalio.pdfNotes.editors;

import javax.swing.Icon;

/**
 *
 * Used for storing combo box elements with a specified label from which, when used
 * in a combo box, will have toString() as that label.
 *
 * LabeledItems are equal() iff they are LabeledItem's and their values are equal().
 **/
public class LabeledItem
{
	private Object value;
	private String label;
	private Icon icon;

	/**
	 * Construct a new LabeledItem with the passed value and label. The value
	 * may not be null.
	 * @param value		the value of the LabeledItem - Any object but null
	 * @param label		the label of the LabeledItem - Any String
	 * @param icon		an icon to be associated with the item
	 */
	public LabeledItem(Object value, String label, Icon icon) {
		if (value == null) {
			throw new IllegalArgumentException("null value not permitted");	// $NON-NLS-1$
		}

		this.value = value;
		this.label = label;
		this.icon = icon;
	}

	/**
	 * Get the icon associated with the labeled item
	 * @return an icon
	 */
	public Icon getIcon() {
		return icon ;
	}

	/**
	 * Get the value of the labeled item
	 * @return a value
	 */
	public Object getValue() {
		return value ;
	}

	/**
	 * Get the label of the labeled item
	 * @return a label
	 */
	public String getLabel() {
		return label ;
	}

	/**
	 * Equality uses the value only; label and icon are ignored.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof LabeledItem)
			return value.equals(((LabeledItem)other).value);
		else
			return false;
	}

	@Override
	public String toString() {
		// Combo boxes display an item's toString, so the label is what the user sees.
		return label;
	}
}
