/*
 * Draws a note sheet as one path holding the outline, the fold and three text lines on a fixed
 * 10240-unit grid. The path is then mapped into the icon's size and handed to the appearance
 * builder after the line width and colors are set.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * The note icon: a sheet with its top right corner folded over and three lines of text, on the
 * 10240 grid, filled with the set color and outlined in black.
 */
public class DefaultIcon implements AnnotationIcon {
	private double width, height;
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;

	public DefaultIcon(double w, double h) {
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
		// The outline runs from 1536 to 8704 across and from 512 to 9728 up, with the top right
		// corner cut off diagonally.
		path.moveTo(1536, 512);
		path.lineTo(8704, 512);
		path.lineTo(8704, 7680);
		path.lineTo(6656, 9728);
		path.lineTo(1536, 9728);
		path.closePath();
		// the folded corner
		path.moveTo(6656, 9728);
		path.lineTo(6656, 7680);
		path.lineTo(8704, 7680);
		// the lines of text
		path.append(new Line2D.Double(3072, 6656, 7168, 6656), false);
		path.append(new Line2D.Double(3072, 4608, 7168, 4608), false);
		path.append(new Line2D.Double(3072, 2560, 7168, 2560), false);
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
