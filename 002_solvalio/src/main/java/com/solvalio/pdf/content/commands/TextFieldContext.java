package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.util.List;

/**
 * Text shown in a text object. This class shows an array of strings and position adjustments
 * (TJ); its subclasses show one string with the other text-showing operators.
 */
public class TextFieldContext extends Element2 {
	private PdfArray textArray;

	public TextFieldContext(PdfArray textArray, List<VisibilityGroup> optionalContent) {
		super(optionalContent);
		this.textArray = textArray;
	}

	protected TextFieldContext(List<VisibilityGroup> optionalContent) {
		super(optionalContent);
	}

	/**
	 * The strings and adjustments shown (TJ), or null for the subclasses that show one string.
	 */
	public PdfArray getTextArray() {
		return textArray;
	}

	@Override
	public void write(ContentStream out) {
		out.appendObject(textArray);
		out.appendOperator("TJ");
	}
}
