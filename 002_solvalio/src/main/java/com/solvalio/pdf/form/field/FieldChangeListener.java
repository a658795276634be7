package com.solvalio.pdf.form.field;

/**
 * Told by a text or choice field when what its editor shows must follow: the value, the options
 * or the flags changed. An editor overrides the changes it follows; the others leave it as it is.
 */
public interface FieldChangeListener {

	/**
	 * The value (or the text's length limit) changed.
	 */
	public default void onChange() {
	}

	/**
	 * The options of a choice field changed.
	 */
	public default void optionsChanged() {
	}

	/**
	 * The field flags (editable, multiple selection, spell check ...) changed.
	 */
	public default void flagsChanged() {
	}
}
