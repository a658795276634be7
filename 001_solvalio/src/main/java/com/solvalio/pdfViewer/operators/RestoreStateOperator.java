/*
 * Holds no state; each draw calls the graphics context's restore, undoing its latest save.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

/**
 * Q: goes back to the paints, alphas and clip of the matching q.
 */
public class RestoreStateOperator extends Operator {
	public void draw(GraphicsContext gc) {
		gc.restore();
	}
}
