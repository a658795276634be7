/*
 * Holds no state; each draw asks the graphics context to close the current section.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

/**
 * EMC: closes the innermost open marked content section.
 */
public class EndMarkedContentOperator extends Operator {
	public void draw(GraphicsContext gc) {
		gc.endMarkedContent();
	}
}
