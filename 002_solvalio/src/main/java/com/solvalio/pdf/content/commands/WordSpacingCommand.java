/*
 * Writes its word spacing before Tw and, as a WordSpacingOperator, lets the spacing be read and
 * replaced. SceneBase copies it into the text state's word spacing.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the word spacing (Tw).
 */
public class WordSpacingCommand extends ContentCommand implements WordSpacingOperator {
	private double wordSpacing;

	public WordSpacingCommand(double wordSpacing) {
		this.wordSpacing = wordSpacing;
	}

	public double getWordSpacing() {
		return wordSpacing;
	}

	public void setWordSpacing(double wordSpacing) {
		this.wordSpacing = wordSpacing;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(wordSpacing);
		out.appendOperator("Tw");
	}
}
