/*
 * Maps text elements to views: the section becomes one vertical RotatedBoxView, and each paragraph
 * becomes a PaddedView.
 */
package com.solvalio.pdf.annotations.appearance;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The views of single-line text: one rotated box holding paragraphs that do not wrap.
 */
public class PlainTextFactory implements ViewFactory {

	@Override
	public View create(Element elem) {
		String kind = elem.getName();
		if (AbstractDocument.SectionElementName.equals(kind)) {
			return new RotatedBoxView(elem, View.Y_AXIS);
		} else if (AbstractDocument.ParagraphElementName.equals(kind)) {
			return new PaddedView(elem);
		}
		// Any element that is neither a section nor a paragraph is drawn as a TextRunElement.
		return new TextRunElement(elem);
	}
}
