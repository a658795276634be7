/*
 * Writes x, y, width and height, then re W n, so the rectangle only clips and is never filled or
 * stroked. For example, a rectangle at (0, 0) of 100 by 50 gives 0 0 100 50 re W n.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.Rectangle2D;

/**
 * Intersects the clipping path with a rectangle (re W n).
 */
public class ClipRectCommand extends ContentCommand {
	private Rectangle2D rectangle;

	public ClipRectCommand(Rectangle2D rectangle) {
		this.rectangle = rectangle;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(rectangle.getX());
		out.appendNumber(rectangle.getY());
		out.appendNumber(rectangle.getWidth());
		out.appendNumber(rectangle.getHeight());
		out.appendOperator("re");
		out.appendOperator("W");
		out.appendOperator("n");
	}
}
