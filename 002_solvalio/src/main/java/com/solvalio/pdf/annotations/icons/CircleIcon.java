/*
 * Builds a ring on a fixed 10240-unit grid and maps it into the icon's size. It then hands the
 * ring to the appearance builder, with the line width and colors set first.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * A ring: the area between two circles on the 10240 grid, filled with the set color and outlined
 * in black.
 */
public class CircleIcon implements AnnotationIcon {
	private double width, height;
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;

	public CircleIcon(double w, double h) {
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
		// The outer circle spans 1024 to 9216 on both axes and is centred at 5120, like the hole.
		Area path = new Area(new Ellipse2D.Double(1024, 1024, 8192, 8192));
		// The hole leaves a ring 1536 units wide.
		path.subtract(new Area(new Ellipse2D.Double(2560, 2560, 5120, 5120)));
		// Flip the y axis and scale the reference grid down to the icon size
		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
		// The smaller ratio keeps the ring round: a 20 by 40 icon scales by 20/10240, making the
		// outer circle 16 across.
		double scale = Math.min(width / REF_WIDTH, height / REF_HEIGHT);
		at.scale(scale, scale);
		Shape transformed = at.createTransformedShape(path);
		gBuilder.setLineWidth(LINE_WIDTH);
		gBuilder.setFillColor(color);
		gBuilder.setStrokeColor(Color.black);
		gBuilder.paintShape(transformed);
	}
}
