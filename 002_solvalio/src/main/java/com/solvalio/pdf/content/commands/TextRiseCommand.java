/*
 * Writes its rise before Ts; SceneBase keeps it in the text state and passes it to the layout used
 * to measure shown text.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the text rise (Ts).
 */
public class TextRiseCommand extends ContentCommand {
	private double rise;

	public TextRiseCommand(double rise) {
		this.rise = rise;
	}

	public double getRise() {
		return rise;
	}

	public void setRise(double rise) {
		this.rise = rise;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(rise);
		out.appendOperator("Ts");
	}
}
