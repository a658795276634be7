/*
 * Builds the outline of two crossing bars with rounded ends on a 10240-unit square grid and paints
 * it into an AppearanceBuilder at the constructor's size. draw flips the y axis and scales
 * uniformly so the shape keeps its proportions, then fills it with the setColor colour and strokes
 * it in black.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class CrossIcon implements AnnotationIcon {
	private double width, height;
	/**
	 * Null until setColor is called; draw hands whatever is stored to setFillColor.
	 */
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;
	
	public CrossIcon(double w, double h) {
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
		// Symmetric about the grid centre (5120, 5120): the four inner corners sit 1280 units from
		// it, at (6400, 5120), (5120, 6400), (3840, 5120) and (5120, 3840).
		path.moveTo(7906, 1506);
		path.lineTo(8734, 2334);
		path.curveTo(8858, 2458, 8858, 2662, 8734, 2786);
		path.lineTo(6400, 5120);
		path.lineTo(8734, 7454);
		path.curveTo(8858, 7578, 8858, 7782, 8734, 7906);
		path.lineTo(7906, 8734);
		path.curveTo(7782, 8858, 7578, 8858, 7454, 8734);
		path.lineTo(5120, 6400);
		path.lineTo(2786, 8734);
		path.curveTo(2662, 8858, 2458, 8858, 2334, 8734);
		path.lineTo(1506, 7906);
		path.curveTo(1382, 7782, 1382, 7578, 1506, 7454);
		path.lineTo(3840, 5120);
		path.lineTo(1506, 2786);
		path.curveTo(1382, 2662, 1382, 2458, 1506, 2334);
		path.lineTo(2334, 1506);
		path.curveTo(2458, 1382, 2662, 1382, 2786, 1506);
		path.lineTo(5120, 3840);
		path.lineTo(7454, 1506);
		path.curveTo(7578, 1382, 7782, 1382, 7906, 1506);
		path.closePath();

		// Flip the y axis and scale the reference grid down to the icon size
		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
		double scaleX = width / REF_WIDTH;
		double scaleY = height / REF_HEIGHT;
		double scale = Math.min(scaleX, scaleY);
		// The combined mapping is x' = scale·x and y' = height − scale·y; a 16 by 16 icon gives
		// scale 16/10240, so the centre (5120, 5120) lands at (8, 8).
		at.scale(scale, scale);
		Shape transformed = at.createTransformedShape(path);
		// LINE_WIDTH is passed unscaled, so the stroke is 0.75 in output units whatever the icon
		// size.
		gBuilder.setLineWidth(LINE_WIDTH);
		gBuilder.setFillColor(color);
		gBuilder.setStrokeColor(Color.black);
		gBuilder.paintShape(transformed);
	}

}
