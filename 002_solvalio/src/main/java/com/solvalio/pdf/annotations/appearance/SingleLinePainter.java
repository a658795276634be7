package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.dom.IPDFDocument;

import javax.swing.text.SimpleAttributeSet;

/**
 * Text painter that creates centered text annotations.
 *
 */
public class SingleLinePainter extends TextPainter {

	/**
	 * Creates a new single line painter for the give style of text.
	 * 
	 * @param attributeSet style of text.
	 */
	public SingleLinePainter(SimpleAttributeSet attributeSet) {
		super(attributeSet);
	}

	/**
	 * Creates a new text annotation based annotation.
	 * 
	 * @param pageRenderer The document of the host page where the annotation is drawn.
	 * @param attributeSet The map of original set of attributes to the annotation.
	 * 
	 * @return TextAnnotationBase that can be drawn using attributes received.
	 */
	@Override
	TextAnnotationBase createTextAnnotation(IPDFDocument pageRenderer, SimpleAttributeSet attributeSet) {
		// Each call returns a new CenteredTextAnnotation built from the page renderer and
		// attributes passed in, not from the constructor's attribute set.
		return new CenteredTextAnnotation(pageRenderer, attributeSet);
	}
}
