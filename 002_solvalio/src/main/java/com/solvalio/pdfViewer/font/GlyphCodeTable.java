/*
 * Finds widths for simple fonts in a /Widths array indexed from firstChar. For CID fonts it uses a
 * map from CID to width. Codes missing from either fall back to the missing or default width, or
 * to 0 when that width is negative.
 */
package com.solvalio.pdfViewer.font;

import java.util.Map;

/**
 * The widths a font dictionary gives its codes, in thousandths of text space: /Widths from
 * /FirstChar, and /MissingWidth for the codes outside.
 */
public class GlyphCodeTable {
	private final int firstChar;
	private final double[] widths;
	private final double missingWidth;
	private final boolean hasMissingWidth;
	private Map<Integer, Double> cidWidths;

	/**
	 * @param missingWidth the width of codes outside the table, or -1 when the font gives none
	 */
	public GlyphCodeTable(int firstChar, double[] widths, double missingWidth) {
		this.firstChar = firstChar;
		this.widths = widths;
		this.missingWidth = missingWidth;
		// A negative missingWidth marks that the font gives none, so getWidth falls back to 0 and
		// hasWidth is true only for codes in the table.
		this.hasMissingWidth = missingWidth >= 0;
	}

	/**
	 * The widths of a CID font: /W by CID, and /DW for the CIDs it leaves out.
	 */
	public GlyphCodeTable(Map<Integer, Double> cidWidths, double defaultWidth) {
		// Passing no array makes inTable rely on the map alone, and the default width becomes the
		// fallback for absent CIDs.
		this(0, null, defaultWidth);
		this.cidWidths = cidWidths;
	}

	/**
	 * Whether the font gives the width of this code.
	 */
	public boolean hasWidth(int code) {
		return inTable(code) || hasMissingWidth;
	}

	/**
	 * The width of a code, 0 where the font gives none.
	 */
	public double getWidth(int code) {
		if (cidWidths != null && inTable(code))
			return cidWidths.get(Integer.valueOf(code)).doubleValue();
		// With firstChar 32 and three widths, the table covers codes 32 to 34: code 33 reads
		// widths[1], and code 35 falls through to the fallback.
		if (inTable(code))
			return widths[code - firstChar];
		return hasMissingWidth ? missingWidth : 0;
	}

	private boolean inTable(int code) {
		if (cidWidths != null)
			return cidWidths.containsKey(Integer.valueOf(code));
		return widths != null && code >= firstChar && code - firstChar < widths.length;
	}
}
