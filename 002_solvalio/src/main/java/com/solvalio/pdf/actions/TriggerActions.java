/*
 * Maps each /AA trigger key to its list of actions on top of Hashtable. Every put or remove sets a
 * modified flag, which isModified reports and setModified resets. The typed getters all go through
 * getActions, which casts the stored wildcard Vector and returns null for a trigger that has no
 * entry.
 */
package com.solvalio.pdf.actions;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The additional actions (/AA) of an annotation, a form field, a page or the document: for each
 * trigger key of the /AA dictionary, the list of actions it runs. Changing the table marks it
 * modified, so that it is written back.
 */
public class TriggerActions extends Hashtable<String, Vector<? extends Action>> {
	private static final long serialVersionUID = 1L;

	// Annotation and widget triggers
	public static final String MOUSE_ENTERED = "E";
	public static final String MOUSE_EXITED = "X";
	public static final String MOUSE_DOWN = "D";
	public static final String MOUSE_UP = "U";
	public static final String FOCUS = "Fo";
	public static final String BLUR = "Bl";

	// Form field triggers
	public static final String KEYSTROKE = "K";
	public static final String FORMAT = "F";
	public static final String VALIDATE = "V";
	public static final String CALCULATE = "C";

	// Page triggers
	public static final String PAGE_OPEN = "O";
	/**
	 * Same key "C" as CALCULATE. Field tables and page tables share it, so its meaning depends on
	 * which object owns the table.
	 */
	public static final String PAGE_CLOSE = "C";

	// Document triggers
	public static final String DOC_CLOSE = "WC";
	public static final String DOC_WILL_SAVE = "WS";
	public static final String DOC_DID_SAVE = "DS";
	public static final String DOC_WILL_PRINT = "WP";
	public static final String DOC_DID_PRINT = "DP";

	/**
	 * Starts false, but the first put sets it, so a freshly filled table reads as modified until
	 * setModified(false) is called.
	 */
	private boolean modified = false;

	public TriggerActions() {
	}

	@Override
	public synchronized Vector<? extends Action> put(String key, Vector<? extends Action> value) {
		// The flag is set before the call, even when Hashtable then throws on a null key or value,
		// or the new value equals the old one.
		modified = true;
		return super.put(key, value);
	}

	@Override
	public synchronized Vector<? extends Action> remove(Object key) {
		// Set even when the key was absent and nothing is removed.
		modified = true;
		return super.remove(key);
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	@SuppressWarnings("unchecked")
	private Vector<Action> getActions(String key) {
		return (Vector<Action>) get(key);
	}

	public Vector<Action> getMouseEnteredActions() {
		return getActions(MOUSE_ENTERED);
	}

	public Vector<Action> getMouseExitedActions() {
		return getActions(MOUSE_EXITED);
	}

	public Vector<Action> getMouseDownActions() {
		return getActions(MOUSE_DOWN);
	}

	public Vector<Action> getMouseUpActions() {
		return getActions(MOUSE_UP);
	}

	public Vector<Action> getFocusActions() {
		return getActions(FOCUS);
	}

	public Vector<Action> getBlurActions() {
		return getActions(BLUR);
	}

	public Vector<Action> getKeystrokeActions() {
		return getActions(KEYSTROKE);
	}

	public Vector<Action> getFormatActions() {
		return getActions(FORMAT);
	}

	public Vector<Action> getValidateActions() {
		return getActions(VALIDATE);
	}

	public Vector<Action> getCalculateActions() {
		return getActions(CALCULATE);
	}

	public Vector<Action> getPageOpenActions() {
		return getActions(PAGE_OPEN);
	}

	/**
	 * Reads key "C", so on a form field's table it returns the calculate actions.
	 */
	public Vector<Action> getPageCloseActions() {
		return getActions(PAGE_CLOSE);
	}

	public Vector<Action> getDocWillPrintActions() {
		return getActions(DOC_WILL_PRINT);
	}

	public Vector<Action> getDocDidPrintActions() {
		return getActions(DOC_DID_PRINT);
	}
}
