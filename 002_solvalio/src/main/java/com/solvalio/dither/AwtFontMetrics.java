package com.solvalio.dither;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * An implementation of FontMetrics that uses a java.awt.Font and
 * java.awt.font.FontRenderContext.
 */
public class AwtFontMetrics extends FontMetrics {

	/**
	 * The font object
	 */
	private Font font;

	/**
	 * The rendering context for this FontMetrics
	 */
	private FontRenderContext renderContext;

	/**
	 * Ascent of the font.
	 */
	private int ascent;

	/**
	 * Descent of the font.
	 */
	private int descent;

	/**
	 * Leading of the font.
	 */
	private int leading;

	/**
	 * A static cache of all characters, so we don't have to continually create
	 * them. These are used when initializing this class.
	 */
	private static final char[] allChars;
	static {
		// These are the 256 code points from 0 to 255, used so line metrics reflect a broad
		// character range.
		allChars = new char[256];
		for (int c = 0; c < 256; ++c) {
			allChars[c] = (char) c;
		}
	}

	/**
	 * Constructs a new FontMetrics with the given font and font render context.
	 * The font and render context are required
	 * 
	 * @param inFont
	 *            The font, required.
	 * @param inRenderContext
	 *            The frc context, required.
	 */
	public AwtFontMetrics(Font inFont, FontRenderContext inRenderContext) {
		super(inFont);
		font = inFont;
		renderContext = inRenderContext;

		// Get line metrics for the font.
		LineMetrics lm = font.getLineMetrics(allChars, 0, allChars.length, renderContext);
		// Casting truncates fractional ascent, descent and leading toward zero.
		ascent = (int) lm.getAscent();
		descent = (int) lm.getDescent();
		leading = (int) lm.getLeading();

	}

	@Override
	public int stringWidth(String str) {
		// This is the only method that guards against a null font. The constructor already
		// dereferences the font.
		if (font == null) {
			return 0;
		}

		// Generate bounds for the current font and string
		Rectangle2D bounds = font.getStringBounds(str, renderContext);

		// Grab the width from the bounds
		return (int) Math.round(bounds.getWidth());
	}

	@Override
	public int getAscent() {
		return ascent;
	}

	/**
	 * The maximum ascent and descent simply repeat the line metrics. No separate maximum is
	 * computed.
	 */
	@Override
	public int getMaxAscent() {
		return ascent;
	}

	@Override
	public int charWidth(char ch) {
		// Generate bounds for the current font and string (by converting to a
		// string first)
		Rectangle2D bounds = font.getStringBounds(new Character(ch).toString(), renderContext);

		// Grab the width from the bounds
		return (int) bounds.getWidth();
	}

	@Override
	public int charsWidth(char[] data, int off, int len) {
		// Generate bounds for the current font and string offset and length
		Rectangle2D bounds = font.getStringBounds(data, off, off + len, renderContext);

		// Grab the width from the bounds
		return (int) bounds.getWidth();
	}

	@Override
	public int getDescent() {
		return descent;
	}

	@Override
	public int getMaxDescent() {
		return descent;
	}

	@Override
	public int getLeading() {
		return leading;
	}

	@Override
	public int getMaxAdvance() {
		return (int) font.getMaxCharBounds(renderContext).getWidth();
	}

}
