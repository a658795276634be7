/*
 * Keeps the opacity from parsing and sets it on the graphics context each time it is drawn; the
 * value is not clamped here.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

/**
 * The ca entry of an ExtGState: the opacity of later fills, 0 (clear) to 1.
 */
public class FillAlphaOperator extends Operator {
	private float alpha;

	public FillAlphaOperator(float alpha) {
		this.alpha = alpha;
	}

	public void draw(GraphicsContext gc) {
		gc.setFillAlpha(alpha);
	}
}
