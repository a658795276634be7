/*
 * Holds the name of one viewer command and exposes the fixed list of names the viewer carries out,
 * as a fresh Vector that choice lists can use.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.dialogs.Messages;

import java.util.Vector;

/**
 * A named action (/S /Named): a menu command of the viewer, such as NextPage or Print.
 */
public class NamedAction extends Action {
	public static final String ACTION_TYPE = "Named";
	public static final String ACTION_TYPE_DESCRIPTION = Messages.getString("NamedAction");

	/**
	 * The names the viewer carries out.
	 */
	private static final String[] NAMES = { "FirstPage", "PrevPage", "NextPage", "LastPage", "Print", "Open" };

	/**
	 * Kept as given: the constructor does not check it against NAMES, so any name can be stored.
	 */
	private String actionName;

	public NamedAction(String actionName) {
		this.actionName = actionName;
	}

	public String getActionName() {
		return actionName;
	}

	/**
	 * @return the names of the commands that a named action can run, for choosing one
	 */
	public static Vector<String> getNameList() {
		// A new Vector is built on each call, so a caller can change it without touching NAMES.
		Vector<String> names = new Vector<String>();
		for (int i = 0; i < NAMES.length; i++) {
			names.add(NAMES[i]);
		}
		return names;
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
		return ACTION_TYPE_DESCRIPTION + ": " + actionName;
	}
}
