/*
 * Declares what a field's editor drives on this component: the text in and out, selecting all
 * text, the selection colors, the alignment and the highlighter. forwardMouseEvent lets a click
 * made before the editor appeared still take effect in it.
 */
package com.solvalio.pdf.annotations.actions;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.text.Highlighter;

/**
 * The component that edits the text of a text field on the page: the field's editor hands it the
 * text, the look of the selection and the alignment, and forwards it the mouse clicks made on
 * the field before the editor was shown.
 */
public interface FieldEditorComponent {
	public void setEditorText(String text);

	public String getEditorText();

	public void selectAllText();

	/**
	 * Passes on a mouse event made on the field, in the coordinates of this component.
	 */
	public void forwardMouseEvent(MouseEvent e);

	public void applySelectionColor(Color color);

	public void applySelectedTextColor(Color color);

	/**
	 * @param alignment the quadding of the field: 0 left, 1 centered, 2 right
	 */
	public void applyAlignment(int alignment);

	/**
	 * The highlighter that marks the selected text, painted over the field.
	 */
	public Highlighter getEditorHighlighter();
}
