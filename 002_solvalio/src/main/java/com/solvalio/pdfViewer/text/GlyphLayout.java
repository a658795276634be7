/*
 * Records one text-showing operator as parallel arrays of codes, the TJ number before each code,
 * and advances. From these it derives each glyph's start, the text's bounds, and new layouts cut
 * by index (range) or by area (subset) that keep the remaining glyphs where they stood. toArray
 * turns any layout back into a TJ array, so a subset can be written in place of the whole. Every
 * method relies on positions(), which walks the arrays in order and applies each number before its
 * glyph and the trailing number at the end.
 */
package com.solvalio.pdfViewer.text;

import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdfViewer.font.FontBase;

import java.awt.geom.Rectangle2D;

/**
 * Where the glyphs of one text-showing operator stand on its line (PDF 9.4.4), measured from the
 * text matrix the operator starts at: each glyph's code (one char per byte), the TJ number moving
 * it (thousandths of a text space unit, subtracted) and its advance. Lengths are in unscaled text
 * space (the horizontal scaling and the rise are left to the text transform) multiplied by unit (1
 * for text space; 1 / font size for glyph space).
 */
public class GlyphLayout {
	private FontBase font;
	/**
	 * The font size, or 0 without a font; shift and toNumber scale TJ numbers by it.
	 */
	private double size;
	private double unit;

	private char[] codes;
	/**
	 * The TJ number before each glyph.
	 */
	private double[] adjustments;
	/**
	 * The advance of each glyph, spacing applied, in text space.
	 */
	private double[] advances;
	/**
	 * The TJ number after the last glyph.
	 */
	private double trailing;

	private GlyphLayout(FontBase font, double unit, char[] codes, double[] adjustments, double[] advances, double trailing) {
		this.font = font;
		this.size = font != null ? font.getSize() : 0;
		this.unit = unit;
		this.codes = codes;
		this.adjustments = adjustments;
		this.advances = advances;
		this.trailing = trailing;
	}

	/**
	 * Lays out the strings and numbers of a TJ array (a string alone is an array of one) shown
	 * with the font and the spacings given.
	 */
	public static GlyphLayout create(PdfArray array, FontBase font, double charSpacing, double wordSpacing, double unit) {
		// A first pass sizes the arrays by the total number of codes; numbers take no slot.
		int count = 0;
		for (int i = 0; i < array.size(); i++) {
			if (array.getEntry(i) instanceof PDFString)
				count += ((PDFString) array.getEntry(i)).getChars().length;
		}

		char[] codes = new char[count];
		double[] adjustments = new double[count];
		double[] advances = new double[count];
		double pending = 0;
		int n = 0;

		for (int i = 0; i < array.size(); i++) {
			if (array.getEntry(i) instanceof PdfNumber) {
				// Consecutive numbers add up and attach to the next glyph, e.g. [(A) 100 50 (B)]
				// gives B the number 150; numbers after the last string become the trailing
				// number.
				pending += ((PdfNumber) array.getEntry(i)).doubleValue();
			} else if (array.getEntry(i) instanceof PDFString) {
				for (char code : ((PDFString) array.getEntry(i)).getChars()) {
					codes[n] = code;
					adjustments[n] = pending;
					pending = 0;

					// Word spacing applies to the single-byte code 32 only.
					double width = font != null ? font.getCharWidth(code) : 0;
					// Char spacing is built into every advance, so subset keeps it when it turns a
					// dropped glyph into a number.
					advances[n] = width + charSpacing + (code == 32 ? wordSpacing : 0);
					n++;
				}
			}
		}

		return new GlyphLayout(font, unit, codes, adjustments, advances, pending);
	}

	public static GlyphLayout create(char[] chars, FontBase font, double charSpacing, double wordSpacing, double unit) {
		PdfArray array = new PdfArray();
		// toBytes keeps only the low byte of each char, which create then reads back as one code
		// per byte.
		array.add(new PDFString(toBytes(chars)));
		return create(array, font, charSpacing, wordSpacing, unit);
	}

	private static byte[] toBytes(char[] chars) {
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++)
			bytes[i] = (byte) chars[i];
		return bytes;
	}

	/**
	 * The font the text is shown with.
	 */
	public FontBase getFontInfo() {
		return font;
	}

	/**
	 * How far a TJ number moves the text, in text space.
	 */
	private double shift(double number) {
		// A positive number moves the text left: at size 10, a number of 200 shifts it by -2.
		return -number / 1000 * size;
	}

	/**
	 * The TJ number that moves the text by a length of text space; 0 when nothing can move it.
	 */
	private double toNumber(double length) {
		// The inverse of shift, e.g. a length of 6 at size 12 gives -500.
		return size == 0 ? 0 : -length / size * 1000;
	}

	/**
	 * The start of each glyph, and at the end the advance of the whole text, in text space.
	 */
	private double[] positions() {
		double[] x = new double[codes.length + 1];
		double pos = 0;
		for (int i = 0; i < codes.length; i++) {
			// Example at size 10: A (advance 6, number 0) and B (advance 5, number 200) start at 0
			// and 4, and the whole text advances 9.
			pos += shift(adjustments[i]);
			x[i] = pos;
			pos += advances[i];
		}
		x[codes.length] = pos + shift(trailing);
		return x;
	}

	/**
	 * The advance of the whole text as one TJ number: a TJ holding only it moves the text matrix as
	 * showing the text does.
	 */
	public double getAdvanceNumber() {
		// In the example above, an advance of 9 at size 10 gives -900.
		return toNumber(positions()[codes.length]);
	}

	/**
	 * The box of the glyphs: from the start of the first to the end of the last, from the
	 * descent to the ascent about the baseline. Empty for no glyphs.
	 */
	public Rectangle2D getBounds() {
		if (codes.length == 0)
			return new Rectangle2D.Double();

		double[] x = positions();
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		for (int i = 0; i < codes.length; i++) {
			// Each span is taken in both directions because an advance can be negative, e.g. with
			// negative char spacing.
			minX = Math.min(minX, Math.min(x[i], x[i] + advances[i]));
			maxX = Math.max(maxX, Math.max(x[i], x[i] + advances[i]));
		}

		double top = getAscent();
		double bottom = -getDescent();
		// Lengths are multiplied by unit only at this point, so the box is in the caller's units.
		return new Rectangle2D.Double(minX * unit, bottom * unit, (maxX - minX) * unit, (top - bottom) * unit);
	}

	private double getAscent() {
		return font != null ? Math.abs(font.getAscent()) : 0;
	}

	private double getDescent() {
		return font != null ? Math.abs(font.getDescent()) : 0;
	}

	/**
	 * The box of one glyph, as in getBounds.
	 */
	private Rectangle2D getGlyphBounds(int i, double[] x) {
		double left = Math.min(x[i], x[i] + advances[i]);
		double top = getAscent();
		double bottom = -getDescent();
		return new Rectangle2D.Double(left * unit, bottom * unit, Math.abs(advances[i]) * unit, (top - bottom) * unit);
	}

	/**
	 * The number of glyphs.
	 */
	public int length() {
		return codes.length;
	}

	public boolean isEmpty() {
		return codes.length == 0;
	}

	/**
	 * The first glyph whose box meets the area, and one after the last: {0, 0} when none does.
	 */
	public int[] getIndexRange(Rectangle2D area) {
		double[] x = positions();
		int first = -1;
		int last = -1;
		for (int i = 0; i < codes.length; i++) {
			// The area is compared with unit-scaled boxes, so it must be in the same units. Glyphs
			// between the first and the last match are inside the range even if they miss the
			// area.
			if (getGlyphBounds(i, x).intersects(area)) {
				if (first < 0)
					first = i;
				last = i;
			}
		}
		if (first < 0)
			return new int[] { 0, 0 };
		return new int[] { first, last + 1 };
	}

	/**
	 * The glyphs from start on, count of them. Shown one after the other, the ranges 0..a, a..b,
	 * b..end stand where the whole did: each range keeps the number before its first glyph, and
	 * the last one the number after the end.
	 */
	public GlyphLayout range(int start, int count) {
		char[] c = new char[count];
		double[] a = new double[count];
		double[] w = new double[count];
		// start and count must lie within the glyphs, or arraycopy throws.
		System.arraycopy(codes, start, c, 0, count);
		System.arraycopy(adjustments, start, a, 0, count);
		System.arraycopy(advances, start, w, 0, count);
		// Only the range ending at the last glyph carries the trailing number, so joined ranges
		// apply it once.
		double t = start + count == codes.length ? trailing : 0;
		return new GlyphLayout(font, unit, c, a, w, t);
	}

	/**
	 * The glyphs whose boxes meet the area, each where it stood: the glyphs left out become
	 * numbers that move the text by their advance, so the text after them keeps its place.
	 */
	public GlyphLayout subset(Rectangle2D area) {
		double[] x = positions();
		int count = 0;
		boolean[] keep = new boolean[codes.length];
		for (int i = 0; i < codes.length; i++) {
			keep[i] = getGlyphBounds(i, x).intersects(area);
			if (keep[i])
				count++;
		}

		char[] c = new char[count];
		double[] a = new double[count];
		double[] w = new double[count];
		double pending = 0;
		int n = 0;
		for (int i = 0; i < codes.length; i++) {
			// The numbers of dropped glyphs, plus their advances turned into numbers, carry into
			// the next kept glyph or into the trailing number. At size 0 toNumber gives 0, so
			// dropped advances are then lost.
			pending += adjustments[i];
			if (keep[i]) {
				c[n] = codes[i];
				a[n] = pending;
				w[n] = advances[i];
				pending = 0;
				n++;
			} else {
				pending += toNumber(advances[i]);
			}
		}
		return new GlyphLayout(font, unit, c, a, w, pending + trailing);
	}

	/**
	 * The TJ array that shows the glyphs: runs of codes as strings, with the numbers between them.
	 */
	public PdfArray toArray() {
		PdfArray array = new PdfArray();
		StringBuilder run = new StringBuilder();
		for (int i = 0; i < codes.length; i++) {
			// A nonzero number closes the current run as one string and goes before the next code.
			// Zero numbers are left out, so neighbouring glyphs merge into a single string.
			if (adjustments[i] != 0) {
				if (run.length() > 0) {
					array.add(new PDFString(toBytes(run.toString().toCharArray())));
					run.setLength(0);
				}
				array.add(new PdfNumber(adjustments[i]));
			}
			run.append(codes[i]);
		}
		if (run.length() > 0)
			array.add(new PDFString(toBytes(run.toString().toCharArray())));
		if (trailing != 0)
			array.add(new PdfNumber(trailing));
		return array;
	}
}
