/*
 * Paints a tag outline with a round hole, made from two subpaths on a 10240-unit grid, into an
 * AppearanceBuilder. draw flips the y axis, scales the grid uniformly to fit the constructor's
 * width and height, and paints the result once, filled with the setColor colour and stroked in
 * black.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class TagIcon implements AnnotationIcon {
	private double width, height;
	/**
	 * Null until setColor is called; draw passes it through to setFillColor unchanged.
	 */
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;
	
	public TagIcon(double w, double h) {
		this.width = w;
		this.height = h;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void draw(AppearanceBuilder gBuilder) {
		GeneralPath path = new GeneralPath();

		// Outer outline: a square corner at (1280, 1280) rounded with radius 640, two long edges,
		// and a blunted point toward (9100, 9100).
		path.moveTo(1280, 4635);
        path.lineTo(1280, 1920);
        path.curveTo(1280, 1568, 1568, 1280, 1920, 1280);
        path.lineTo(4635, 1280);
        path.curveTo(4812, 1280, 4963, 1343, 5088, 1467);
        path.lineTo(8973, 5353);
        path.curveTo(9223, 5602, 9223, 6009, 8973, 6258);
        path.lineTo(6258, 8973);
        path.curveTo(6009, 9223, 5602, 9223, 5353, 8973);
        path.lineTo(1467, 5088);
        path.curveTo(1343, 4963, 1280, 4812, 1280, 4635);
        path.closePath();
        // The hole is a circle of radius 640 centred on (2560, 2560), traced the opposite way to
        // the outer outline, so GeneralPath's default non-zero winding rule leaves it unfilled.
        path.moveTo(2560, 1920);
        path.curveTo(2207, 1920, 1920, 2207, 1920, 2560);
        path.curveTo(1920, 2913, 2207, 3200, 2560, 3200);
        path.curveTo(2913, 3200, 3200, 2913, 3200, 2560);
        path.curveTo(3200, 2207, 2913, 1920, 2560, 1920);
        path.closePath();
        
   		// Flip the y axis and scale the reference grid down to the icon size
   		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
   		double scaleX = width / REF_WIDTH;
   		double scaleY = height / REF_HEIGHT;
   		// A 32 by 48 icon gives scale 32/10240, so the hole's centre maps to (8, 48 − 8 = 40).
   		double scale = Math.min(scaleX, scaleY);
   		at.scale(scale, scale);
   		Shape transformed = at.createTransformedShape(path);
   		gBuilder.setLineWidth(LINE_WIDTH);
   		gBuilder.setFillColor(color);
   		gBuilder.setStrokeColor(Color.black);
		gBuilder.paintShape(transformed);	
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public double getHeight() {
		return height;
	}

}
