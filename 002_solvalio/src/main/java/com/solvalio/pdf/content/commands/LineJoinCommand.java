/*
 * Serves both as the j operator in a content list and as an ExtGState entry; it writes the style
 * number, then j, so bevel joins are written 2 j.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the line join style: 0 miter, 1 round, 2 bevel (the values of BasicStroke's JOIN_ constants) (j).
 */
public class LineJoinCommand extends ContentCommand implements GraphicsStateParameter {
	private int lineJoin;

	public LineJoinCommand(int lineJoin) {
		this.lineJoin = lineJoin;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(lineJoin);
		out.appendOperator("j");
	}
}
