/*
 * Holds the script text of a JavaScript action and reports the fixed type name and the description
 * shared by every instance. Its label is that description alone, without the script.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.dialogs.Messages;

/**
 * A JavaScript action: the script text of its /JS entry.
 */
public class JSAction extends Action {
	public static final String ACTION_TYPE = "JavaScript";
	public static final String ACTION_TYPE_DESCRIPTION = Messages.getString("JavaScriptAction");

	/**
	 * Can be replaced through setJavascript after construction, and is stored as given, null
	 * included.
	 */
	private String javascript;

	public JSAction(String javascript) {
		this.javascript = javascript;
	}

	public String getJavascript() {
		return javascript;
	}

	public void setJavascript(String javascript) {
		this.javascript = javascript;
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
		return getActionTypeDesc();
	}
}
