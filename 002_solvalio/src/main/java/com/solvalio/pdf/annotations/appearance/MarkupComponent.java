/*
 * Declares what a markup annotation component exposes about its text: editing pane, content,
 * color, font, alignment, editability and rich-text state.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.dialogs.FontInfo;

import java.awt.Color;

/**
 * Text properties of a markup annotation component.
 * 
 */
public interface MarkupComponent {
	public EditableTextPane getTextPane();

	public String getTextContent();

	public void updateText();

	public Color getTextColor();

	public FontInfo getFontInfo();

	public boolean isEditable();

	public boolean isRichText();

	public int getAlignment();
}
