/*
 * Adapts a viewer font of the document to java.awt.FontMetrics, so Swing layout measures text with
 * the glyph widths that will be written. Every width call goes through measure. measure encodes
 * the string to the font's codes, measures those codes and scales the result by the font
 * transform. Integer results are rounded. The viewer font is fetched once in the constructor, and
 * a read failure there surfaces as an IllegalArgumentException.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.font.FontBase;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The AWT metrics of a font of the document at a size: a string is encoded into the codes of the
 * font and measured with the glyphs the viewer draws, so text laid out with these metrics fits
 * the text written with the font. The font transform (of a derived font) is applied to the
 * advances.
 */
public class EmbeddedFontMetrics extends FontMetrics {
	private static final long serialVersionUID = -1;

	private final transient FontBase font;
	private final AffineTransform transform;

	/**
	 * @param descriptor
	 *            the font of the document
	 * @param size
	 *            the point size
	 * @param transform
	 *            the transform of the AWT font, or null
	 * @param awtFont
	 *            the AWT font these metrics answer for (getFont())
	 */
	public EmbeddedFontMetrics(EmbeddedFont descriptor, float size, AffineTransform transform, Font awtFont) {
		super(awtFont);
		this.transform = transform;
		try {
			font = descriptor.getMetrics(size);
		} catch (PDFException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * The advance of the text in the font, the font transform applied.
	 */
	public double measure(String text) {
		// A null encoding measures as zero width rather than failing.
		byte[] codes = font.encodeString(text, false);
		if (codes == null)
			return 0;
		// Each code byte is taken unsigned, so byte 0xE9 becomes char 233 and not a negative
		// value; measureChars receives one char per code byte.
		char[] chars = new char[codes.length];
		for (int i = 0; i < codes.length; i++)
			chars[i] = (char) (codes[i] & 0xFF);
		double width = font.measureChars(chars, null);
		if (transform != null)
			width = transform.deltaTransform(new Point2D.Double(width, 0), null).getX();
		return width;
	}

	@Override
	public int getAscent() {
		return (int) Math.round(font.getAscent());
	}

	@Override
	public int getDescent() {
		// Math.abs makes the descent positive, as AWT expects, whatever sign the font gives it.
		return (int) Math.round(Math.abs(font.getDescent()));
	}

	/**
	 * With a line height of 14, an ascent of 10 and a descent of 3 the leading is 1; a line height
	 * of 12 gives 0.
	 */
	@Override
	public int getLeading() {
		// the font's line height less ascent and descent, never below 0
		return Math.max(0, (int) Math.round(font.getLeading()) - getAscent() - getDescent());
	}

	@Override
	public int charWidth(char ch) {
		return (int) Math.round(measure(String.valueOf(ch)));
	}

	@Override
	public int charWidth(int codePoint) {
		// A supplementary code point becomes a surrogate pair before it is encoded.
		return (int) Math.round(measure(new String(Character.toChars(codePoint))));
	}

	@Override
	public int stringWidth(String str) {
		return (int) Math.round(measure(str));
	}

	@Override
	public int charsWidth(char[] data, int off, int len) {
		return stringWidth(new String(data, off, len));
	}

	/**
	 * The width is the unrounded advance, while the top and height come from the rounded ascent,
	 * descent and leading.
	 */
	@Override
	public Rectangle2D getStringBounds(String str, Graphics context) {
		// AWT's logical bounds: from the ascent above the baseline to the descent and leading
		// below it
		return new Rectangle2D.Double(0, -getAscent(), measure(str), getAscent() + getDescent() + getLeading());
	}

	@Override
	public Rectangle2D getStringBounds(String str, int beginIndex, int limit, Graphics context) {
		return getStringBounds(str.substring(beginIndex, limit), context);
	}

	@Override
	public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, Graphics context) {
		// limit is an end index, so the length passed on is limit - beginIndex.
		return getStringBounds(new String(chars, beginIndex, limit - beginIndex), context);
	}
}
