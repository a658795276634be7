/*
 * Keeps the bytes of one string plus the word and character spacing of a " operator, and writes
 * them as its three operands followed by the operator. Through WordSpacingOperator and
 * CharSpacingOperator its spacings can be read and changed like those of Tw and Tc. SceneBase
 * copies the spacings into its text state and moves to the next line before handing it on. expand
 * replaces it with Tw, Tc, T* and a moving TJ.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.ObjectBuffer;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.util.List;

/**
 * Sets the word and the character spacing, moves to the next line and shows a string ("). The
 * chars hold the string's bytes.
 */
public class ShowTextAdjustedCommand extends TextFieldContext implements WordSpacingOperator, CharSpacingOperator {
	private char[] chars;
	private double wordSpacing;
	private double charSpacing;

	public ShowTextAdjustedCommand(char[] chars, List<VisibilityGroup> optionalContent, double wordSpacing, double charSpacing) {
		super(optionalContent);
		this.chars = chars;
		this.wordSpacing = wordSpacing;
		this.charSpacing = charSpacing;
	}

	public char[] getChars() {
		return chars;
	}

	public double getWordSpacing() {
		return wordSpacing;
	}

	public double getCharSpacing() {
		return charSpacing;
	}

	public void setWordSpacing(double wordSpacing) {
		this.wordSpacing = wordSpacing;
	}

	public void setCharSpacing(double charSpacing) {
		this.charSpacing = charSpacing;
	}

	@Override
	protected PdfArray getShownArray() {
		return toArray(chars);
	}

	@Override
	public void setChars(char[] chars) {
		this.chars = chars;
	}

	@Override
	public void showAs(TextFieldContext other) {
		// other must be a ShowTextAdjustedCommand. Only its chars are taken, and they are shared;
		// this command's spacings stay as they were.
		chars = ((ShowTextAdjustedCommand) other).chars;
	}

	@Override
	public TextFieldContext copy() {
		return new ShowTextAdjustedCommand(chars.clone(), optionalContent, wordSpacing, charSpacing);
	}

	/**
	 * " sets the word spacing (Tw) and the character spacing (Tc) and moves to the next line (T*)
	 * before it shows its string.
	 */
	@Override
	public void collectOperators(List<ContentCommand> ops) {
		ops.add(new WordSpacingCommand(wordSpacing));
		ops.add(new CharSpacingCommand(charSpacing));
		ops.add(new NextLineCommand());
	}

	@Override
	public void write(ContentStream out) {
		// The operands go in this order: word spacing, then character spacing, then the string.
		out.appendNumber(wordSpacing);
		out.appendNumber(charSpacing);
		ObjectBuffer string = new ObjectBuffer();
		PDFString.writeChars(string, chars);
		out.appendText(string.toString());
		out.appendChar(' ');
		out.appendOperator("\"");
	}
}
