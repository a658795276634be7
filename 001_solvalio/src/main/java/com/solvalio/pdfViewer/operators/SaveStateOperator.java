/*
 * Holds no state; each draw calls the graphics context's save for a later restore.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

/**
 * q: saves the paints, alphas and clip of the graphics.
 */
public class SaveStateOperator extends Operator {
	public void draw(GraphicsContext gc) {
		gc.save();
	}
}
