/*
 * Adapts a FontProgram to AWT LineMetrics by multiplying its per-em values by the point size, so
 * the same metrics serve any text in that font and size.
 */
package com.solvalio.pdf.font.local;

import java.awt.font.LineMetrics;

/**
 * The line metrics of a font program at a size, the same for any text.
 */
public class FontLineMetrics extends LineMetrics {
	private final FontProgram program;
	private final float size;

	public FontLineMetrics(FontProgram program, float size) {
		this.program = program;
		this.size = size;
	}

	@Override
	public int getNumChars() {
		// No text is measured, so the character count is always 0.
		return 0;
	}

	@Override
	public float getAscent() {
		// A program ascent of 0.9 em at size 12 gives 10.8.
		return program.getAscent() * size;
	}

	@Override
	public float getDescent() {
		return program.getDescent() * size;
	}

	@Override
	public float getLeading() {
		return program.getLeading() * size;
	}

	@Override
	public float getHeight() {
		return program.getHeight() * size;
	}

	/**
	 * Roman baseline only.
	 */
	@Override
	public int getBaselineIndex() {
		return java.awt.Font.ROMAN_BASELINE;
	}

	@Override
	public float[] getBaselineOffsets() {
		// All three baseline offsets are 0, so the roman, center and hanging baselines are
		// reported as one line.
		return new float[] { 0, 0, 0 };
	}

	/**
	 * Offsets are from the baseline, downwards positive: the program's positions are upwards.
	 */
	@Override
	public float getStrikethroughOffset() {
		return -program.getStrikeoutPosition() * size;
	}

	@Override
	public float getStrikethroughThickness() {
		return program.getStrikeoutSize() * size;
	}

	@Override
	public float getUnderlineOffset() {
		return -program.getUnderlinePosition() * size;
	}

	@Override
	public float getUnderlineThickness() {
		return program.getUnderlineThickness() * size;
	}
}
