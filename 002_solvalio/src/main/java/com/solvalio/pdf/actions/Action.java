/*
 * Base of all action kinds: subclasses name their /S type and description, while the shared
 * nextAction field links actions into a chain that ends at null.
 */
package com.solvalio.pdf.actions;

/**
 * A PDF action (an /S action dictionary): its type name as written in /S, a description for
 * the user, and the optional action that follows it (/Next).
 */
public abstract class Action {
	private Action nextAction;

	/**
	 * @return the action type as written in the /S entry, e.g. "JavaScript"
	 */
	public abstract String getActionType();

	/**
	 * @return a description of the action type for display
	 */
	public abstract String getActionTypeDesc();

	public Action getNextAction() {
		return nextAction;
	}

	public void setNextAction(Action nextAction) {
		this.nextAction = nextAction;
	}
}
