/*
 * Holds an uncolored pattern paint with its colour. On each draw it sets the colour on the paint
 * object, then installs that paint as the fill.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.shading.PatternPaint;

import java.awt.Color;

/**
 * scn with an uncolored pattern: the pattern paints in the color given before its name.
 */
public class PatternFillOperator extends Operator {
	private PatternPaint paint;
	private Color color;

	public PatternFillOperator(PatternPaint paint, Color color) {
		this.paint = paint;
		this.color = color;
	}

	public void draw(GraphicsContext gc) {
		paint.setColor(color);
		gc.setFillPaint(paint);
	}
}
