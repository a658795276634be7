/*
 * Holds the spacing in text space units and writes it before Tc. It is settable through
 * CharSpacingOperator, so code can treat it like the spacing of a quote command.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the character spacing (Tc).
 */
public class CharSpacingCommand extends ContentCommand implements CharSpacingOperator {
	private double charSpacing;

	public CharSpacingCommand(double charSpacing) {
		this.charSpacing = charSpacing;
	}

	public double getCharSpacing() {
		return charSpacing;
	}

	public void setCharSpacing(double charSpacing) {
		this.charSpacing = charSpacing;
	}

	@Override
	public void write(ContentStream out) {
		// The operand comes before the operator; for example, a spacing of 0.5 is written as 0.5
		// then Tc.
		out.appendNumber(charSpacing);
		out.appendOperator("Tc");
	}
}
