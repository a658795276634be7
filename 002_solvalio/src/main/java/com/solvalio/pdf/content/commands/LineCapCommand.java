/*
 * Serves both as the J operator in a content list and as an ExtGState entry; it writes the style
 * number, then J, so round caps are written 1 J.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the line cap style: 0 butt, 1 round, 2 projecting square (the values of BasicStroke's CAP_ constants) (J).
 */
public class LineCapCommand extends ContentCommand implements GraphicsStateParameter {
	private int lineCap;

	public LineCapCommand(int lineCap) {
		this.lineCap = lineCap;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(lineCap);
		out.appendOperator("J");
	}
}
