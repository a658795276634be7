/*
 * Paints a paragraph mark as one filled, black-outlined shape: draw unites a circle and three
 * rectangles on a 10240 by 10240 grid, maps the grid onto the icon's size and hands the result to
 * the AppearanceBuilder.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * A paragraph mark on the 10240 grid: a round bowl on the upper left, a bar along the top and two
 * stems down to the bottom, filled with the set color and outlined in black.
 */
public class ParagraphIcon implements AnnotationIcon {
	private double width, height;
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;

	public ParagraphIcon(double w, double h) {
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
		// the bowl, the bar along the top and the two stems down to the bottom
		Area path = new Area(new Ellipse2D.Double(1536, 5120, 4096, 4096));
		// Area.add merges the parts, so the outline traces only the union, with no edges where the
		// bar crosses the bowl and the stems.
		path.add(new Area(new Rectangle2D.Double(3584, 8192, 5120, 1024)));
		path.add(new Area(new Rectangle2D.Double(4608, 1024, 1024, 8192)));
		path.add(new Area(new Rectangle2D.Double(7168, 1024, 1024, 8192)));
		// Flip the y axis and scale the reference grid down to the icon size
		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
		// The smaller ratio keeps the shape square: for a 40 by 20 icon scale is 20/10240, the
		// grid fills 20 by 20 at the left, and grid point (x, y) lands at (x*scale, 20 - y*scale).
		double scale = Math.min(width / REF_WIDTH, height / REF_HEIGHT);
		at.scale(scale, scale);
		Shape transformed = at.createTransformedShape(path);
		gBuilder.setLineWidth(LINE_WIDTH);
		gBuilder.setFillColor(color);
		gBuilder.setStrokeColor(Color.black);
		gBuilder.paintShape(transformed);
	}
}
