package com.solvalio.pdf.annotations.actions;

/**
 * An editor component of a form field that can be told to commit the value being edited, as when
 * the page it is on is left.
 */
public interface CommitListener {
	/**
	 * Ends the edit and stores the edited value in the field.
	 */
	public void commitEdit();
}
