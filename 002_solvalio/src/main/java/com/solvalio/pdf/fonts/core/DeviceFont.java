/*
 * Measures text that is split into fragments, each drawn in its own font, at one size shared by
 * all of them. getStringBounds walks the fragments in order, keeping a running character offset.
 * It measures where the requested span overlaps each fragment with that fragment's FontMetrics.
 * Fragments without a font only move the offset. getAscent gives the tallest ascent over all
 * fragments.
 */
package com.solvalio.pdf.fonts.core;

import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * The fonts of a text view at the size it is drawn in: measures its text with the font of each
 * fragment, the text's characters counted from the start of the first fragment.
 */
public class DeviceFont {
	private final List<FontFragment> fragments;
	private final float size;

	public DeviceFont(List<FontFragment> fragments, float size) {
		this.fragments = fragments;
		this.size = size;
	}

	public float getSize2D() {
		return size;
	}

	public Rectangle2D getStringBounds(String text, FontRenderContext frc) {
		return getStringBounds(text, 0, text.length(), frc);
	}

	/**
	 * The bounds of the characters from begin to limit of the text, each measured with the
	 * metrics of the fragment it falls in (past the last fragment, with the last one's): the
	 * advance as width (the metrics' whole units), from the largest ascent above the baseline to the largest descent below.
	 * The render context is not used (null is allowed).
	 */
	public Rectangle2D getStringBounds(String text, int begin, int limit, FontRenderContext frc) {
		double width = 0;
		double ascent = 0;
		double descent = 0;
		int fragmentStart = 0;
		FontMetrics last = null;
		for (FontFragment fragment : fragments) {
			// Positions come from the fragments' own text lengths, so the text passed in has to
			// line up with their concatenation.
			int fragmentEnd = fragmentStart + fragment.getText().length();
			FontMetrics fm = getMetrics(fragment);
			if (fm != null)
				last = fm;
			int from = Math.max(begin, fragmentStart);
			int to = Math.min(limit, fragmentEnd);
			if (from < to && fm != null) {
				width += fm.stringWidth(text.substring(from, to));
				ascent = Math.max(ascent, fm.getAscent());
				descent = Math.max(descent, fm.getDescent());
			}
			fragmentStart = fragmentEnd;
		}
		// Characters past the fragments use the last font seen. With fragments "ab" and "cd" and
		// the span 1 to 5, "b" and "cd" use their own fragments' fonts, and the fifth character
		// uses the second one's.
		if (limit > Math.max(begin, fragmentStart) && last != null) {
			width += last.stringWidth(text.substring(Math.max(begin, fragmentStart), limit));
			ascent = Math.max(ascent, last.getAscent());
			descent = Math.max(descent, last.getDescent());
		}
		// The box starts at y = -ascent, so it rises above the baseline as in AWT coordinates.
		return new Rectangle2D.Double(0, -ascent, width, ascent + descent);
	}

	/**
	 * @return the largest ascent of the fragments' fonts
	 */
	public float getAscent() {
		float ascent = 0;
		for (FontFragment fragment : fragments) {
			FontMetrics fm = getMetrics(fragment);
			if (fm != null)
				ascent = Math.max(ascent, fm.getAscent());
		}
		return ascent;
	}

	private FontMetrics getMetrics(FontFragment fragment) {
		if (fragment.getFontSource() == null)
			return null;
		return fragment.getFontSource().getMetrics(size, new AffineTransform(), null);
	}
}
