/*
 * Holds a hide or show request in two stages: the constructors store field names, and a later
 * lookup stores the matching FormField objects through setFields, so getFields stays null until
 * that lookup has run.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.form.FormField;

import java.util.Vector;

/**
 * A hide action (/S /Hide): hides or shows the form fields it names (/T), once they are found
 * the fields themselves.
 */
public class HideShowAction extends Action {
	public static final String ACTION_TYPE = "Hide";
	public static final String ACTION_TYPE_DESCRIPTION = Messages.getString("HideShowAction");

	private Vector<String> fieldNames;
	private Vector<FormField> fields;
	private boolean hide;

	public HideShowAction(Vector<String> fieldNames, boolean hide) {
		// The given Vector is kept, not copied, so later changes to the caller's list change the
		// action.
		this.fieldNames = fieldNames;
		this.hide = hide;
	}

	/**
	 * @param fieldName the full name of the one field, may be null
	 */
	public HideShowAction(String fieldName, boolean hide) {
		this(new Vector<String>(), hide);
		// A null name gives an empty list, so getFieldName then returns null.
		if (fieldName != null) {
			fieldNames.add(fieldName);
		}
	}

	public Vector<String> getFieldNames() {
		return fieldNames;
	}

	/**
	 * @return the first field name, null when there is none
	 */
	public String getFieldName() {
		return fieldNames == null || fieldNames.isEmpty() ? null : fieldNames.get(0);
	}

	/**
	 * @return the fields found for the names, null while they have not been looked up
	 */
	public Vector<FormField> getFields() {
		return fields;
	}

	public void setFields(Vector<FormField> fields) {
		this.fields = fields;
	}

	public boolean isHide() {
		return hide;
	}

	@Override
	public String getActionType() {
		return ACTION_TYPE;
	}

	@Override
	public String getActionTypeDesc() {
		return ACTION_TYPE_DESCRIPTION;
	}

	@Override
	public String toString() {
		// A Vector prints as a bracketed list; e.g. the names a and b show as "…: [a, b]".
		return ACTION_TYPE_DESCRIPTION + ": " + fieldNames;
	}
}
