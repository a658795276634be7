/*
 * Carries a Type 3 glyph's advance width and optional box for callers to read; drawing only clips
 * to the box.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

import java.awt.geom.Rectangle2D;

/**
 * d0 or d1 of a Type 3 glyph: the glyph's advance width, and for d1 its bounding box, in glyph
 * space. A d1 glyph is painted without color of its own, so its box clips what follows.
 */
public class GlyphWidthOperator extends Operator {
	private double width;
	private Rectangle2D bounds;

	public GlyphWidthOperator(double width) {
		this.width = width;
	}

	public GlyphWidthOperator(double width, Rectangle2D bounds) {
		this.width = width;
		this.bounds = bounds;
	}

	public double getWidth() {
		return width;
	}

	/**
	 * The d1 box, or null for d0.
	 */
	public Rectangle2D getBounds() {
		return bounds;
	}

	/**
	 * A d1 box limits the glyph's painting to it.
	 */
	public void draw(GraphicsContext gc) {
		// The box is in glyph space, and clip maps it through the graphics' current transform; a
		// d0 glyph leaves the clip as it is.
		if (bounds != null)
			gc.graphics.clip(bounds);
	}
}
