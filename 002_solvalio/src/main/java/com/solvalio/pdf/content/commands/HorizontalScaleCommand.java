/*
 * Keeps the scaling as a fraction and writes it as a percent.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the horizontal text scaling (Tz), held as a fraction (1 = 100 percent).
 */
public class HorizontalScaleCommand extends ContentCommand {
	private double scale;

	public HorizontalScaleCommand(double scale) {
		this.scale = scale;
	}

	public double getHorizontalScale() {
		return scale;
	}

	public void setHorizontalScale(double scale) {
		this.scale = scale;
	}

	@Override
	public void write(ContentStream out) {
		// The fraction is turned back into a percent for Tz; for example, 0.8 is written 80 then
		// Tz.
		out.appendNumber(scale * 100);
		out.appendOperator("Tz");
	}
}
