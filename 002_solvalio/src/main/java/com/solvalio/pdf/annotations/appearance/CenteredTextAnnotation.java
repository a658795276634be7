/*
 * Text annotation laid out as a single row: its fragments are PlainTextView documents given middle
 * vertical alignment, and PlainTextFactory supplies the views that render them.
 */
package com.solvalio.pdf.annotations.appearance;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.ViewFactory;

import com.solvalio.pdf.dom.IPDFDocument;

public class CenteredTextAnnotation extends TextAnnotationBase {
	public CenteredTextAnnotation(IPDFDocument inDocument, SimpleAttributeSet inAttributes) {
		super(inDocument, inAttributes);
	}

	@Override
	RichFontDocument createFragment() {
		return new PlainTextView(super.fontSource);
	}

	@Override
	Integer getRows(){
		// One row fits the fragment document, which strips line breaks from typed input.
		return new Integer(1);
	}
	
	@Override
	void applyStyle(RichFontDocument fragment) {
		fragment.putProperty("text-valign", "middle"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public ViewFactory getViewFactory() {
		return new PlainTextFactory();
	}
}
