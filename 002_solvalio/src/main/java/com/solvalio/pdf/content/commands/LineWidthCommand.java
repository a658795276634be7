package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the line width (w).
 */
public class LineWidthCommand extends ContentCommand implements GraphicsStateParameter {
	private double lineWidth;

	public LineWidthCommand(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(lineWidth);
		out.appendOperator("w");
	}
}
