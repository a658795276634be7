/*
 * Keeps the bytes of one string shown with the ' operator and writes them as a PDF string ahead of
 * the operator. It also hands them to TextFieldContext as a one-string TJ array for layout and
 * glyph checks. SceneBase moves its text line before handing this command on, and expand turns it
 * into T* plus a moving TJ.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.ObjectBuffer;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.util.List;

/**
 * Moves to the next line and shows a string ('). The chars hold the string's bytes.
 */
public class NextLineShowTextCommand extends TextFieldContext {
	private char[] chars;

	public NextLineShowTextCommand(char[] chars, List<VisibilityGroup> optionalContent) {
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
		// other must be a NextLineShowTextCommand or the cast throws; after this the two commands
		// share one char array.
		chars = ((NextLineShowTextCommand) other).chars;
	}

	@Override
	public TextFieldContext copy() {
		return new NextLineShowTextCommand(chars.clone(), optionalContent);
	}

	/**
	 * ' moves to the next line (T*) before it shows its string.
	 */
	@Override
	public void collectOperators(List<ContentCommand> ops) {
		ops.add(new NextLineCommand());
	}

	@Override
	public void write(ContentStream out) {
		ObjectBuffer string = new ObjectBuffer();
		PDFString.writeChars(string, chars);
		out.appendText(string.toString());
		out.appendChar(' ');
		out.appendOperator("'");
	}
}
