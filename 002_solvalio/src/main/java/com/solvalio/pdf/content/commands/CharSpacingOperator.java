/*
 * Lets code read or change a command's spacing without knowing whether the command is Tc or the
 * quote operator.
 */
package com.solvalio.pdf.content.commands;

/**
 * A command that sets the character spacing: Tc, and the text-showing " that sets it before it
 * shows its string.
 */
public interface CharSpacingOperator {
	double getCharSpacing();

	void setCharSpacing(double charSpacing);
}
