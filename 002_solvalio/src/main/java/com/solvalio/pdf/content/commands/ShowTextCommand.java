/*
 * Keeps the bytes of one string shown with Tj and writes them as a PDF string, a space and Tj. It
 * gives TextFieldContext a one-string TJ array, so layout, glyph checks and expand work as they do
 * for TJ.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.ObjectBuffer;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.util.List;

/**
 * Shows a string (Tj). The chars hold the string's bytes.
 */
public class ShowTextCommand extends TextFieldContext {
	private char[] chars;

	public ShowTextCommand(char[] chars, List<VisibilityGroup> optionalContent) {
		super(optionalContent);
		this.chars = chars;
	}

	public char[] getChars() {
		return chars;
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
		// other must be a ShowTextCommand or the cast throws; afterwards both commands share one
		// char array.
		chars = ((ShowTextCommand) other).chars;
	}

	@Override
	public TextFieldContext copy() {
		// Clones the chars so that edits to the copy's array leave this command alone.
		return new ShowTextCommand(chars.clone(), optionalContent);
	}

	@Override
	public void write(ContentStream out) {
		ObjectBuffer string = new ObjectBuffer();
		PDFString.writeChars(string, chars);
		out.appendText(string.toString());
		out.appendChar(' ');
		out.appendOperator("Tj");
	}
}
