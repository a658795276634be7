package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;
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
	public void write(ContentStream out) {
		ObjectBuffer string = new ObjectBuffer();
		PDFString.writeChars(string, chars);
		out.appendText(string.toString());
		out.appendChar(' ');
		out.appendOperator("'");
	}
}
