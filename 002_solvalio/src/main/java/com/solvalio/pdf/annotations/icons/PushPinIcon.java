/*
 * Paints a push pin as one filled, black-outlined shape: draw unites a round head and a thin
 * triangular needle on a 10240 by 10240 grid, maps the grid onto the icon's size and hands the
 * result to the AppearanceBuilder.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * A push pin on the 10240 grid: a round head above a needle that points to the lower left,
 * filled with the set color and outlined in black.
 */
public class PushPinIcon implements AnnotationIcon {
	private double width, height;
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;

	public PushPinIcon(double w, double h) {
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
		// The head spans 4608 to 9216 on both axes, a circle of radius 2304 around (6912, 6912);
		// the needle's two near corners lie inside it, so the union is one piece.
		Area path = new Area(new Ellipse2D.Double(4608, 4608, 4608, 4608));
		GeneralPath needle = new GeneralPath();
		needle.moveTo(5120, 5632);
		needle.lineTo(1024, 1024);
		needle.lineTo(5632, 5120);
		needle.closePath();
		path.add(new Area(needle));
		// Flip the y axis and scale the reference grid down to the icon size
		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
		double scale = Math.min(width / REF_WIDTH, height / REF_HEIGHT);
		at.scale(scale, scale);
		Shape transformed = at.createTransformedShape(path);
		// The line width is set apart from the transform, so the outline stays 0.75 wide at any
		// scale.
		gBuilder.setLineWidth(LINE_WIDTH);
		gBuilder.setFillColor(color);
		gBuilder.setStrokeColor(Color.black);
		gBuilder.paintShape(transformed);
	}
}
