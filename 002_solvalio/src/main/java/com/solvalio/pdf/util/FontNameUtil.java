/*
 * Guesses a font's numeric weight from the style words in its name, testing them in an order where
 * longer words come before the shorter words they contain.
 */
package com.solvalio.pdf.util;

import java.util.Locale;

/**
 * Reads what a font's name tells about it.
 */
public class FontNameUtil {

	/**
	 * The weight (100 to 900, 400 normal, 700 bold) that the style words of a font name tell, e.g.
	 * 700 for "Arial-BoldMT", 300 for "Helvetica-Light"; 400 when the name has none or is null.
	 */
	public static int guessWeight(String fontName) {
		if (fontName == null)
			return 400;
		String name = fontName.toLowerCase(Locale.ENGLISH);
		// a subset prefix ("ABCDEF+") is not part of the name
		int plus = name.indexOf('+');
		// Only a '+' at position 6 counts as a subset tag, e.g. "abcdef+arial-boldmt" becomes
		// "arial-boldmt"; a '+' anywhere else stays in the name.
		if (plus == 6)
			name = name.substring(plus + 1);
		if (name.contains("thin") || name.contains("hairline")) //$NON-NLS-1$ //$NON-NLS-2$
			return 100;
		if (name.contains("extralight") || name.contains("ultralight")) //$NON-NLS-1$ //$NON-NLS-2$
			return 200;
		// Must follow the extralight test, since "extralight" also contains "light".
		if (name.contains("light")) //$NON-NLS-1$
			return 300;
		if (name.contains("medium")) //$NON-NLS-1$
			return 500;
		if (name.contains("semibold") || name.contains("demibold") || name.contains("demi")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return 600;
		if (name.contains("extrabold") || name.contains("ultrabold")) //$NON-NLS-1$ //$NON-NLS-2$
			return 800;
		if (name.contains("black") || name.contains("heavy")) //$NON-NLS-1$ //$NON-NLS-2$
			return 900;
		// Tested last, because "semibold" and "extrabold" also contain "bold".
		if (name.contains("bold")) //$NON-NLS-1$
			return 700;
		return 400;
	}
}
