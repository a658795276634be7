/*
 * Paints a five-pointed star as one filled, black-outlined shape: draw computes its ten corners on
 * a 10240 by 10240 grid, then scales and flips them onto the icon's size for the
 * AppearanceBuilder.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

/**
 * A five-pointed star on the 10240 grid, its top point up, filled with the set color and outlined in
 * black.
 */
public class StarIcon implements AnnotationIcon {
	private double width, height;
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;

	public StarIcon(double w, double h) {
		this.width = w;
		this.height = h;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public void draw(AppearanceBuilder gBuilder) {
		GeneralPath path = new GeneralPath();
		// Points alternate between the outer radius 4608 and the inner radius 1843 around the
		// centre (5120, 5120), starting at the top.
		for (int i = 0; i < 10; i++) {
			// Even steps are the five tips and odd steps the notches between them; the inner
			// radius is about 0.4 of the outer.
			double r = (i % 2 == 0) ? 4608 : 1843;
			// Each step turns 36 degrees from the top: i = 0 gives (5120, 9728), the top tip, and
			// i = 1 the notch at about (4037, 6611), so the outline runs counterclockwise on the
			// grid.
			double a = Math.PI / 2 + i * Math.PI / 5;
			float x = (float) (5120 + r * Math.cos(a));
			float y = (float) (5120 + r * Math.sin(a));
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		path.closePath();
		// Flip the y axis and scale the reference grid down to the icon size
		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
		double scale = Math.min(width / REF_WIDTH, height / REF_HEIGHT);
		at.scale(scale, scale);
		Shape transformed = at.createTransformedShape(path);
		gBuilder.setLineWidth(LINE_WIDTH);
		gBuilder.setFillColor(color);
		gBuilder.setStrokeColor(Color.black);
		gBuilder.paintShape(transformed);
	}
}
