/*
 * Placeholder action of type Null. Its description is looked up on every call rather than held in
 * a constant as the other action types do.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.dialogs.Messages;

/**
 * An action that does nothing: it stands for an action dictionary without a type, of a type that
 * is not supported, or whose target cannot be resolved.
 */
public class NullAction extends Action {
	public static final String ACTION_TYPE = "Null";

	@Override
	public String getActionType() {
		return ACTION_TYPE;
	}

	@Override
	public String getActionTypeDesc() {
		return Messages.getString("NullAction");
	}

	@Override
	public String toString() {
		return getActionTypeDesc();
	}
}
