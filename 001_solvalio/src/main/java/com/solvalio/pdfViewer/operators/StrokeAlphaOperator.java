/*
 * Keeps the stroke opacity from parsing and sets it on the graphics context each time it is drawn.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

/**
 * The CA entry of an ExtGState: the opacity of later strokes, 0 (clear) to 1.
 */
public class StrokeAlphaOperator extends Operator {
	private float alpha;

	public StrokeAlphaOperator(float alpha) {
		this.alpha = alpha;
	}

	public void draw(GraphicsContext gc) {
		gc.setStrokeAlpha(alpha);
	}
}
