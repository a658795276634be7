/*
 * Stores three vertical font measures and sums them into the height of the first line.
 */
package com.solvalio.pdf.annotations.appearance;

/**
 * The vertical measures of the lines of a text field's font, in points.
 */
public class TextLineMetrics {
	private final double ascent;
	private final double descent;
	private final double leading;

	public TextLineMetrics(double ascent, double descent, double leading) {
		this.ascent = ascent;
		// Kept positive whatever sign is passed: ascent 10, descent -3 and leading 1 give 14.
		this.descent = Math.abs(descent);
		this.leading = leading;
	}

	/** @return the height of the first line: ascent, descent and leading */
	public double getFirstLineHeight() {
		return ascent + descent + leading;
	}
}
