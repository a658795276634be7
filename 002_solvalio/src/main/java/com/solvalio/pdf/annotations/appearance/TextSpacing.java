/*
 * Wraps two optional spacing settings, with null meaning unset. Each is applied to a measured
 * value, which comes back untouched when its setting is absent.
 */
package com.solvalio.pdf.annotations.appearance;

/**
 * The line spacing a text field sets for its text: a factor on the leading of its lines, and a
 * fixed height of its lines (the XFA para lineHeight), each where the field has one.
 */
public class TextSpacing {
	/** The factor on the leading, null when the field sets none */
	private final Double leading;
	/** The fixed height of a line in points, null when the field sets none */
	private final Double lineHeight;

	public TextSpacing(Double leading, Double lineHeight) {
		this.leading = leading;
		this.lineHeight = lineHeight;
	}

	/** @return the factor on the leading, or null */
	public Double getLeading() {
		return leading;
	}

	/** @return the leading as the field's factor makes it (unchanged without a factor) */
	public double adjustLeading(double naturalLeading) {
		// Multiplies rather than adds: a natural leading of 2 with a factor of 1.5 gives 3.
		return leading == null ? naturalLeading : naturalLeading * leading.doubleValue();
	}

	public boolean hasLineHeight() {
		return lineHeight != null;
	}

	/** @return the fixed line height of the field in place of the measured one, which is kept without one */
	public double applyLineHeight(double measuredHeight) {
		// Replaces rather than scales: a set height of 14 turns a measured 11.2 into 14.
		return lineHeight == null ? measuredHeight : lineHeight.doubleValue();
	}
}
