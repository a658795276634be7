/*
 * Records a stroke paint and, when drawn, installs it on the graphics context so that later
 * strokes and stroked text use it.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

import java.awt.Paint;

/**
 * Sets the paint of later strokes and stroked text.
 */
public class StrokePaintOperator extends Operator {
	private Paint paint;

	public StrokePaintOperator(Paint paint) {
		this.paint = paint;
	}

	public void draw(GraphicsContext gc) {
		gc.setStrokePaint(paint);
	}
}
