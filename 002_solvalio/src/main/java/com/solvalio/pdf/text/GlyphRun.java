/*
 * Holds a glyph run as three parallel arrays, one entry per glyph, and measures positions by
 * summing advances from the run's start. The origin arguments of the measuring methods do not
 * enter these computations. charsBefore and charsUpTo turn an x into a glyph count using glyph
 * middles, and clip uses them to append the glyphs within a rectangle to a TextLine. concat and
 * subRun build new runs from copied array slots.
 */
package com.solvalio.pdf.text;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;

/**
 * A run of glyphs shown by one string of a font: the code of each glyph (its bytes), its text and
 * its advance, in text space units from the start of the run. The origin passed to the
 * measuring methods is the origin of the line the run belongs to; runs are measured along the
 * line, from their own start.
 */
public class GlyphRun {
	private final byte[][] codes;
	private final String[] texts;
	/**
	 * The arrays are kept as passed and must have the same length; codes alone gives the glyph
	 * count.
	 */
	private final double[] advances;

	/**
	 * An empty run.
	 */
	public GlyphRun() {
		this(new byte[0][], new String[0], new double[0]);
	}

	public GlyphRun(byte[][] codes, String[] texts, double[] advances) {
		this.codes = codes;
		this.texts = texts;
		this.advances = advances;
	}

	public boolean isEmpty() {
		return codes.length == 0;
	}

	public int getCharCount() {
		return codes.length;
	}

	/**
	 * The codes of the glyphs, as the string that shows them.
	 */
	public byte[] getEncoded() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < codes.length; i++)
			out.write(codes[i], 0, codes[i].length);
		return out.toByteArray();
	}

	public String getText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < texts.length; i++) {
			// Glyphs without text add nothing, so the text can be shorter than the glyph count.
			if (texts[i] != null)
				sb.append(texts[i]);
		}
		return sb.toString();
	}

	/**
	 * The text of one glyph, or null when it has none.
	 */
	public String getGlyphText(int index) {
		return texts[index];
	}

	/**
	 * The advance of one glyph, spacing included.
	 */
	public double getGlyphAdvance(int index) {
		return advances[index];
	}

	public double getAdvance(double originX, double originY) {
		double advance = 0;
		for (int i = 0; i < advances.length; i++)
			advance += advances[i];
		return advance;
	}

	/**
	 * The leftmost point a glyph starts or ends at (negative advances move back).
	 */
	public double getMinX(double originX, double originY) {
		double x = 0;
		// Starting at 0 counts the run's start: advances 10, -30, 5 reach 10, -20, -15, so the
		// minimum is -20 and getMaxX gives 10.
		double min = 0;
		for (int i = 0; i < advances.length; i++) {
			x += advances[i];
			min = Math.min(min, x);
		}
		return min;
	}

	public double getMaxX(double originX, double originY) {
		double x = 0;
		double max = 0;
		for (int i = 0; i < advances.length; i++) {
			x += advances[i];
			max = Math.max(max, x);
		}
		return max;
	}

	private double center(int index) {
		double x = 0;
		for (int i = 0; i < index; i++)
			x += advances[i];
		// Advances 10, 20, 10 give middles 5, 20 and 35.
		return x + advances[index] / 2;
	}

	/**
	 * The number of glyphs whose middle lies before x.
	 */
	public int charsBefore(double x, double originX, double originY) {
		int n = 0;
		// With middles 5, 20, 35 and x = 20 this gives 1, while charsUpTo gives 2, because a
		// middle exactly at x counts only there.
		while (n < advances.length && center(n) < x)
			n++;
		return n;
	}

	/**
	 * The number of glyphs whose middle lies before or at x.
	 */
	public int charsUpTo(double x, double originX, double originY) {
		int n = 0;
		while (n < advances.length && center(n) <= x)
			n++;
		return n;
	}

	/**
	 * This run followed by another.
	 */
	public GlyphRun concat(GlyphRun run) {
		int n = codes.length;
		int m = run.codes.length;
		byte[][] allCodes = new byte[n + m][];
		String[] allTexts = new String[n + m];
		double[] allAdvances = new double[n + m];
		// The inner code arrays are shared; only the outer arrays are new.
		System.arraycopy(codes, 0, allCodes, 0, n);
		System.arraycopy(run.codes, 0, allCodes, n, m);
		System.arraycopy(texts, 0, allTexts, 0, n);
		System.arraycopy(run.texts, 0, allTexts, n, m);
		System.arraycopy(advances, 0, allAdvances, 0, n);
		System.arraycopy(run.advances, 0, allAdvances, n, m);
		return new GlyphRun(allCodes, allTexts, allAdvances);
	}

	public GlyphRun subRun(int start, int count) {
		byte[][] subCodes = new byte[count][];
		String[] subTexts = new String[count];
		double[] subAdvances = new double[count];
		// start and count must lie inside the run, or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(codes, start, subCodes, 0, count);
		System.arraycopy(texts, start, subTexts, 0, count);
		System.arraycopy(advances, start, subAdvances, 0, count);
		return new GlyphRun(subCodes, subTexts, subAdvances);
	}

	/**
	 * Appends to the line the glyphs whose middle lies across the rectangle (x from the start of
	 * this run), moved by the advance of the glyphs left out before them.
	 */
	public TextLine clip(Rectangle2D rc, TextLine line) {
		int first = charsBefore(rc.getMinX(), 0, 0);
		int last = charsUpTo(rc.getMaxX(), 0, 0);
		// When no glyph middle falls inside the rectangle, the line comes back unchanged.
		if (last <= first)
			return line;
		double offset = 0;
		for (int i = 0; i < first; i++)
			offset += advances[i];
		// Example: with advances 10, 20, 10 and a rectangle from 20 to 35, first is 1 and last 3,
		// so glyphs 1 and 2 are appended at offset 10.
		return line.appendSegment(subRun(first, last - first), offset);
	}
}
