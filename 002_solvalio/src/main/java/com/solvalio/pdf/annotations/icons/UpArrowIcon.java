/*
 * Paints an arrow pointing up as one filled, black-outlined polygon on a 10240 by 10240 grid,
 * scaled and flipped onto the icon's size before the AppearanceBuilder paints it.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

/**
 * An arrow pointing up on the 10240 grid: a shaft and a head, filled with the set color and
 * outlined in black.
 */
public class UpArrowIcon implements AnnotationIcon {
	private double width, height;
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;

	public UpArrowIcon(double w, double h) {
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
		// A shaft from x 4096 to 6144 rises from y 1024 to 5632, where the head widens to span
		// 2048 to 8192 and closes at the tip (5120, 9216).
		path.moveTo(4096, 1024);
		path.lineTo(6144, 1024);
		path.lineTo(6144, 5632);
		path.lineTo(8192, 5632);
		path.lineTo(5120, 9216);
		path.lineTo(2048, 5632);
		path.lineTo(4096, 5632);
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
