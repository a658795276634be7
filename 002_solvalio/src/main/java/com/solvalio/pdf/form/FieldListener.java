/*
 * Receives a form field's focus changes and its value changes, the latter with the old and new
 * values.
 */
package com.solvalio.pdf.form;

/**
 * Told when a field gains or loses the focus and when its value changes.
 */
public interface FieldListener {

	public void focusGained(FormField field);

	public void focusLost(FormField field);

	public void valueChanged(FormField field, Object oldValue, Object newValue);
}
