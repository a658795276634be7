/*
 * Static helpers around Swing attribute sets. A private key holds the fractional font size next to
 * the rounded StyleConstants size, and getFontSize prefers the fractional one. parseStyle turns a
 * CSS style string into attributes through XfaContentHandler.
 */
package com.solvalio.pdf.annotations.appearance;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Reads and writes the text attributes of rich text that Swing's StyleConstants cannot hold as
 * the annotations need them: the font size in points with a fraction (StyleConstants keeps whole
 * points only).
 */
public class StyleHelper {
	/**
	 * The attribute key of the font size as a Float. StyleConstants.FontSize is set beside it,
	 * rounded, for the Swing views.
	 */
	public static final Object FONT_SIZE = new Object() {
		// A plain Object key matches only itself, so no other attribute can collide with it;
		// toString gives it a readable name when attributes are printed.
		@Override
		public String toString() {
			return "font-size"; //$NON-NLS-1$
		}
	};

	/** The CSS property names of the text state in the style of edited page text */
	public static final String CHAR_SPACING = "char-spacing"; //$NON-NLS-1$
	public static final String WORD_SPACING = "word-spacing"; //$NON-NLS-1$
	public static final String RISE = "text-rise"; //$NON-NLS-1$
	public static final String FILL_COLOR = "fill-color"; //$NON-NLS-1$
	public static final String SCALE = "font-scale"; //$NON-NLS-1$
	public static final String HORIZONTAL_SCALE = "horizontal-scale"; //$NON-NLS-1$
	public static final String RENDER_MODE = "text-render-mode"; //$NON-NLS-1$

	/**
	 * @return the font size of the attributes (or of the sets they resolve through); the whole
	 *         points of StyleConstants.FontSize when no fractional size is set, 12 when neither is
	 */
	public static float getFontSize(AttributeSet attrs) {
		Object size = attrs.getAttribute(FONT_SIZE);
		// Any Number is accepted, though setFontSize stores a Float. A size of 10.5 under
		// FONT_SIZE returns 10.5, while a set with only FontSize 11 returns 11.
		if (size instanceof Number) {
			return ((Number) size).floatValue();
		}
		return StyleConstants.getFontSize(attrs);
	}

	/**
	 * Sets the font size, keeping the fraction, and StyleConstants.FontSize rounded to whole
	 * points.
	 */
	public static void setFontSize(MutableAttributeSet attrs, float size) {
		// Both keys are written, so Swing views see a whole size and this class sees the exact
		// one: 10.5 stores 10.5 and 11.
		attrs.addAttribute(FONT_SIZE, Float.valueOf(size));
		StyleConstants.setFontSize(attrs, Math.round(size));
	}

	/**
	 * @return the text attributes of a CSS style ("name:value;..."), such as the default style
	 *         (/DS) of a free text annotation; none for a null style
	 */
	public static SimpleAttributeSet parseStyle(String style) {
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		// The style is applied to the new set; for a null style the set is returned empty.
		if (style != null)
			XfaContentHandler.applyStyle(attrs, style);
		return attrs;
	}
}
