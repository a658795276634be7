/*
 * Picks how to refresh an annotation's appearance by its runtime type: a text field gets its own
 * refresh call, and every other annotation gets the generic createAppearance.
 */
package com.solvalio.graphics.dither;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.TextFieldWidget;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.writer.ObjectWriter;

/**
 * Brings the normal appearance of an annotation of an editor's page up to date before the page
 * draws it into its content or hands it to another page: a text field is laid out again from its
 * value (its font size fitted when automatic), any other annotation builds its appearance again
 * (buttons their N, D and R; widgets of other kinds keep theirs). The appearance is written into
 * the annotation's /AP through the document its dictionary belongs to.
 */
public class WidgetHelper {
	private WidgetHelper() {
	}

	public static void updateWidget(ObjectWriter writer, BaseAnnotation annotation, IPDFDocument document)
			throws PDFException {
		// TextFieldWidget is tested first; anything else, other widgets included, falls to
		// createAppearance, and a PDFException from either call goes to the caller.
		if (annotation instanceof TextFieldWidget) {
			((TextFieldWidget) annotation).refreshAppearance(true);
		} else {
			annotation.createAppearance();
		}
	}
}
