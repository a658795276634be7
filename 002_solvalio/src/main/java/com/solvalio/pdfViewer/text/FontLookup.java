/*
 * Finds installed fonts by a loosely written name. On first use it builds and caches a map from
 * normalized family, font and PostScript names to AWT fonts. findFont normalizes the query the
 * same way and returns a size-1 copy of the match.
 */
package com.solvalio.pdfViewer.text;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the fonts installed on the system by name: a font name (such as "Arial Bold") or a family
 * name (such as "Arial"), compared ignoring case, spaces, hyphens and commas, so that
 * "Arial,Bold", "Arial-Bold" and "ArialBold" find the same font.
 */
public class FontLookup {
	private static Map<String, Font> installed;

	/**
	 * The installed font of that name at size 1, or null when none is installed.
	 */
	public static Font findFont(String name) {
		if (name == null)
			return null;
		Font font = getInstalled().get(normalize(name));
		return font != null ? font.deriveFont(1f) : null;
	}

	private static synchronized Map<String, Font> getInstalled() {
		// The map is built once, on the first call; because the method is synchronized, only one
		// thread builds and publishes it.
		if (installed == null) {
			Map<String, Font> fonts = new HashMap<String, Font>();
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			// families first, so that a font whose name is also a family name wins
			for (String family : ge.getAvailableFontFamilyNames(Locale.ENGLISH))
				fonts.put(normalize(family), new Font(family, Font.PLAIN, 1));
			for (Font font : ge.getAllFonts()) {
				// Font and PostScript names overwrite family entries with the same key, so a face
				// whose name equals a family name is the one returned.
				fonts.put(normalize(font.getFontName(Locale.ENGLISH)), font);
				if (font.getPSName() != null)
					fonts.put(normalize(font.getPSName()), font);
			}
			installed = fonts;
		}
		return installed;
	}

	private static String normalize(String name) {
		StringBuilder key = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Underscores are dropped as well and letters are lowercased, so "Arial_Bold" and
			// "arial bold" both become "arialbold".
			if (c != ' ' && c != '-' && c != ',' && c != '_')
				key.append(Character.toLowerCase(c));
		}
		return key.toString();
	}
}
