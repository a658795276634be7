/*
 * Supplies Java2D line metrics for a PDF font from its size and from its ascent and descent, which
 * are scaled from thousandths of the size into the same units as the size. Leading and the
 * underline and strikethrough values are fixed fractions of the size.
 */
package com.solvalio.pdfViewer.font;

import java.awt.font.LineMetrics;

public class PDFFontLineMetrics extends LineMetrics {
	private float fontSize;
	private float height;
	private float ascent;
	private float descent;
	private float leading;

	public PDFFontLineMetrics(float size, float ascent, float descent, String fontName) {
		fontSize = size;
		// ascent and descent are given in thousandths of the font size
		this.ascent = size * ascent / 1000.0F;
		this.descent = size * descent / 1000.0F;
		// Leading is a fixed 20% of the size. With size 12, ascent 800 and descent 200, the
		// metrics are ascent 9.6, descent 2.4, leading 2.4 and height 14.4.
		leading = size * 0.2F;
		height = this.ascent + this.descent + leading;
	}

	@Override
	public float getHeight() {
		return height;
	}

	@Override
	public float getAscent() {
		return ascent;
	}

	@Override
	public float getDescent() {
		return descent;
	}

	@Override
	public float getLeading() {
		return leading;
	}

	@Override
	public float getUnderlineOffset() {
		return fontSize * -0.1F;
	}

	@Override
	public float getUnderlineThickness() {
		return fontSize * 0.05F;
	}

	@Override
	public float getStrikethroughOffset() {
		return fontSize * 0.26F;
	}

	@Override
	public float getStrikethroughThickness() {
		return fontSize * 0.05F;
	}

	@Override
	public int getNumChars() {
		return 0;
	}

	@Override
	public float[] getBaselineOffsets() {
		System.out.println("PDFFontLineMetrics.getBaselineOffsets() - not implemented (null)!");
		return null;
	}

	@Override
	public int getBaselineIndex() {
		System.out.println("PDFFontLineMetrics.getBaselineIndex() - not implemented (default value)!");
		return 0;
	}

}
