/*
 * Holds the listed field names and flag bits of a reset-form action. Both start unset (a null list
 * and zero flags) and are filled by the setters after construction.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.dialogs.Messages;

import java.util.List;

/**
 * A reset-form action (/S /ResetForm): resets the fields it lists to their default values, or,
 * with flag bit 1 (Include/Exclude) set, every field but those listed; without a list, the whole
 * form.
 */
public class ResetForm extends Action {
	public static final String ACTION_TYPE = "ResetForm";
	public static final String ACTION_TYPE_DESCRIPTION = Messages.getString("ResetFormAction");

	private List<String> fields;
	/**
	 * Only bit 1 (value 1) has a meaning here: with flags & 1 set, the list names the fields to
	 * skip rather than the fields to reset.
	 */
	private int flags;

	public ResetForm() {
	}

	/**
	 * @return the full names of the listed fields, null when the action lists none
	 */
	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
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
		return ACTION_TYPE_DESCRIPTION;
	}
}
