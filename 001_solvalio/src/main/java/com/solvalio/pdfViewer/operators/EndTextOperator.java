/*
 * Holds no state; each draw tells the graphics context to throw away collected glyph outlines.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

/**
 * ET of a text object that does not clip: glyph outlines collected for clipping are dropped.
 */
public class EndTextOperator extends Operator {
	public void draw(GraphicsContext gc) {
		gc.discardClip();
	}
}
