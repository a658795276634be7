/*
 * Keeps one process-wide, mutable list of fallback font family names in a static field.
 * getSubFontFamilyList hands out the list itself, so any caller that adds, removes or reorders
 * entries changes the order that every later lookup sees.
 */
package com.solvalio.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Font settings of the library: the font families that stand in, in this order, for a requested
 * family that lacks characters of the text (the rich text of annotations and fields picks the
 * first of them that has them). The list can be changed in place.
 */
public class FontSettings {
	/** The standard families first (they need no embedding), then common system families */
	private static final List<String> subFontFamilyList = new ArrayList<String>(Arrays.asList("Helvetica", "Times", //$NON-NLS-1$ //$NON-NLS-2$
			"Courier", "Arial", "Times New Roman", "Courier New", "DejaVu Sans", "Lucida Sans")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/**
	 * @return the substitution families, in the order they are tried
	 */
	public static List<String> getSubFontFamilyList() {
		// No copy is made and nothing is synchronised, so concurrent changes to this ArrayList
		// need locking outside this class.
		return subFontFamilyList;
	}
}
