/*
 * Serves both as the w operator and as an ExtGState entry; it writes the width, then w. getWidth
 * and copy let code read or duplicate the width without touching this command.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the line width (w).
 */
public class LineWidthCommand extends ContentCommand implements GraphicsStateParameter {
	private float lineWidth;

	public LineWidthCommand(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getWidth() {
		return lineWidth;
	}

	public LineWidthCommand copy() {
		return new LineWidthCommand(lineWidth);
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(lineWidth);
		out.appendOperator("w");
	}
}
