/*
 * Adds nothing to LabelView: it measures and paints as one, and only its type marks run views.
 */
package com.solvalio.pdf.annotations.appearance;

import javax.swing.text.Element;
import javax.swing.text.LabelView;

/**
 * The view of one run of rich text (a content element of a RichFontDocument), which the
 * appearance painters write into a content stream run by run.
 */
public class TextRunElement extends LabelView {

	public TextRunElement(Element elem) {
		super(elem);
	}
}
