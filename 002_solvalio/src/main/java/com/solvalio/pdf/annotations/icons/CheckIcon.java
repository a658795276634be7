/*
 * Builds a fixed vector outline on a 10240 by 10240 reference grid and paints it into an
 * AppearanceBuilder at the width and height given to the constructor. draw maps the outline into
 * icon space, sets line width, fill and stroke on the builder, then paints it; the fill follows
 * setColor and the stroke is always black.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class CheckIcon implements AnnotationIcon {
	private double width, height;
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;
	
	/**
	 * Sizes are stored unchecked; a zero width or height makes scale 0 in draw, collapsing the
	 * outline to the point (0, height).
	 */
	public CheckIcon(double w, double h) {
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
		
		// One closed outline of straight edges joined by short curves at rounded corners; it
		// starts and ends at (3840, 5760), where its two arms meet.
		path.moveTo(3840, 5760);
        path.lineTo(7774, 1826);
        path.curveTo(7898, 1702, 8102, 1702, 8226, 1826);
        path.lineTo(9374, 2974);
        path.curveTo(9498, 3098, 9498, 3302, 9374, 3426);
        path.lineTo(4066, 8734);
        path.curveTo(3942, 8858, 3738, 8858, 3614, 8734);
        path.lineTo(866, 5986);
        path.curveTo(742, 5862, 742, 5658, 866, 5534);
        path.lineTo(2014, 4386);
        path.curveTo(2138, 4262, 2342, 4262, 2466, 4386);
        path.lineTo(3840, 5760);
        path.closePath();
		// Flip the y axis and scale the reference grid down to the icon size
		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
		double scaleX = width / REF_WIDTH;
		double scaleY = height / REF_HEIGHT;
		// The smaller ratio keeps proportions: a 20 by 10 icon gives scale 10/10240, so the grid
		// corner (10240, 10240) lands at (10, 0) and the outline uses only the left half.
		double scale = Math.min(scaleX, scaleY);
		at.scale(scale, scale);
		Shape transformed = at.createTransformedShape(path);
		gBuilder.setLineWidth(LINE_WIDTH);
		gBuilder.setFillColor(color);
		gBuilder.setStrokeColor(Color.black);
		gBuilder.paintShape(transformed);
	}

}
