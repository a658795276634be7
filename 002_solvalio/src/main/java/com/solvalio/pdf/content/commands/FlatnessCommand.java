/*
 * Serves both as the i operator in a content list and as an ExtGState entry; it writes the
 * tolerance, then i.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the flatness tolerance (i).
 */
public class FlatnessCommand extends ContentCommand implements GraphicsStateParameter {
	private double flatness;

	public FlatnessCommand(double flatness) {
		this.flatness = flatness;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(flatness);
		out.appendOperator("i");
	}
}
