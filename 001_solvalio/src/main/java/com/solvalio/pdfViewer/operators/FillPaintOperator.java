/*
 * Keeps a Paint from parsing and installs it as the fill paint of the graphics context on every
 * draw.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

import java.awt.Paint;

/**
 * Sets the paint of later fills and filled text.
 */
public class FillPaintOperator extends Operator {
	private Paint paint;

	public FillPaintOperator(Paint paint) {
		this.paint = paint;
	}

	public void draw(GraphicsContext gc) {
		gc.setFillPaint(paint);
	}
}
