package com.solvalio.pdf.form.field;

/**
 * Told by a text or choice field when what its editor shows must follow: the value, the options
 * or the flags changed.
 */
public interface FieldListener2 {

	/**
	 * The value (or the text's length limit) changed.
	 */
	public void onChange();

	/**
	 * The options of a choice field changed.
	 */
	public void optionsChanged();

	/**
	 * The field flags (editable, multiple selection, spell check ...) changed.
	 */
	public void flagsChanged();
}
