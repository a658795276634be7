/*
 * Pairs a run of text with the FontRef it is drawn in; DeviceFont uses the text's length to place
 * the run and skips runs whose font is null.
 */
package com.solvalio.pdf.fonts.core;

import com.solvalio.pdf.font.FontRef;

/**
 * A piece of a text view's text that one font draws: its characters, and the font they are
 * drawn with (null for a piece made only of line breaks).
 */
public class FontFragment {
	private final String text;
	private final FontRef fontSource;

	public FontFragment(String text, FontRef fontSource) {
		this.text = text;
		this.fontSource = fontSource;
	}

	public String getText() {
		return text;
	}

	public FontRef getFontSource() {
		return fontSource;
	}
}
