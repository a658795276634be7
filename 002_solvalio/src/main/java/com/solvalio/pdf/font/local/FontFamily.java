/*
 * Groups the fonts that share one family name, keyed by their style flags.
 */
package com.solvalio.pdf.font.local;

import com.solvalio.pdf.font.FontRef;

import java.util.HashMap;
import java.util.Map;

/**
 * The fonts of the machine that share a family name, one for each style (FontUtil.styleFlags).
 */
public class FontFamily {
	private final String name;
	private final Map<Integer, FontRef> fonts = new HashMap<Integer, FontRef>();

	public FontFamily(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Enters the font of a style.
	 */
	public void addFont(int styleFlags, FontRef font) {
		// A second font with the same flags replaces the first, so each style keeps one font.
		fonts.put(styleFlags, font);
	}
}
