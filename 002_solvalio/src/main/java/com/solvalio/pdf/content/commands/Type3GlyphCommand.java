/*
 * Writes the d0 or d1 operator that opens a Type 3 glyph procedure, chosen by whether a bounding
 * box was given.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.Rectangle2D;

/**
 * The glyph width of a Type 3 glyph procedure (d0), or its width and bounding box (d1), for
 * glyphs that take the fill colour of the text they draw.
 */
public class Type3GlyphCommand extends ContentCommand {
	private double width;
	private Rectangle2D bounds;

	public Type3GlyphCommand(double width) {
		this.width = width;
	}

	public Type3GlyphCommand(double width, Rectangle2D bounds) {
		this.width = width;
		this.bounds = bounds;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(width);
		// The vertical width operand is always 0. With bounds, their min and max corners follow as
		// llx lly urx ury.
		out.appendNumber(0);
		if (bounds == null) {
			out.appendOperator("d0");
		} else {
			out.appendNumber(bounds.getMinX());
			out.appendNumber(bounds.getMinY());
			out.appendNumber(bounds.getMaxX());
			out.appendNumber(bounds.getMaxY());
			out.appendOperator("d1");
		}
	}
}
