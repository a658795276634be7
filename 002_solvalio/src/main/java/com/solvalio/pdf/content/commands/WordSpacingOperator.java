/*
 * Lets word spacing be read and replaced in the same way on Tw and " commands.
 */
package com.solvalio.pdf.content.commands;

/**
 * A command that sets the word spacing: Tw, and the text-showing " that sets it before it shows
 * its string.
 */
public interface WordSpacingOperator {
	double getWordSpacing();

	void setWordSpacing(double wordSpacing);
}
