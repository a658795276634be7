/*
 * Exposes a loaded OpenTypeFont's metrics to the line-metrics code. Vertical line metrics are
 * divided by 1000 to give fractions of an em, which FontLineMetrics then multiplies by a size. The
 * box, advances and widths pass through unchanged in the font's 1000-per-em units.
 */
package com.solvalio.pdf.font.local;

import com.solvalio.pdf.font.opentype.OpenTypeFont;

import java.awt.geom.Rectangle2D;

/**
 * The metrics of a font program, read from its own tables: line metrics as fractions of the em
 * (the size of a one point font), the bounding box, advances and widths in 1/1000 em.
 */
public class FontProgram {
	private final OpenTypeFont font;

	/**
	 * @param font
	 *            the program, loaded
	 */
	public FontProgram(OpenTypeFont font) {
		this.font = font;
	}

	public float getAscent() {
		return font.getAscent() / 1000f;
	}

	/**
	 * The descent below the baseline, positive.
	 */
	public float getDescent() {
		// The absolute value makes a stored descent of -200 read as 0.2, whichever sign the font
		// uses.
		return Math.abs(font.getDescent()) / 1000f;
	}

	public float getLeading() {
		return font.getLineGap() / 1000f;
	}

	/**
	 * Ascent, descent and leading together.
	 */
	public float getHeight() {
		// This is taken from the font's line height as it stands, not summed here from the three
		// parts.
		return font.getLineHeight() / 1000f;
	}

	/**
	 * The units of the bounding box and the advances: the program's are scaled to 1000 a em.
	 */
	public int getUnitsPerEm() {
		return 1000;
	}

	public Rectangle2D getBBox() {
		return font.getBounds();
	}

	public int getMaxAdvance() {
		return font.getMaxAdvance();
	}

	/**
	 * The advance of a character (a Unicode code), in 1/1000 em.
	 */
	public int getCharWidth(int charCode) {
		return font.getCharWidth(charCode);
	}

	public float getUnderlinePosition() {
		return font.getUnderlinePosition();
	}

	public float getUnderlineThickness() {
		return font.getUnderlineThickness();
	}

	public float getStrikeoutPosition() {
		return font.getStrikeoutPosition();
	}

	public float getStrikeoutSize() {
		return font.getStrikeoutSize();
	}
}
