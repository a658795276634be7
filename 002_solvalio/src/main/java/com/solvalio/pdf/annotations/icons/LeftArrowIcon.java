/*
 * Paints a hooked arrow and three horizontal bars, all subpaths of one GeneralPath on a 10240-unit
 * grid, into an AppearanceBuilder. draw flips the y axis, scales the grid uniformly to the smaller
 * of width/10240 and height/10240, and paints everything at once: filled with the setColor colour,
 * stroked in black at a fixed width.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class LeftArrowIcon implements AnnotationIcon {
	private double width, height;
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;
	
	public LeftArrowIcon(double w, double h) {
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
		// The arrow runs right along the top, bends down, returns, and ends in a head pointing
		// toward small x; closePath supplies the last edge, straight from (3567, 9079) back to
		// (2880, 8392.988).
		path.moveTo(2880, 8392.988f);
		path.lineTo(7180, 8392.988f);
		path.curveTo(7709, 8392.988f, 8309, 8296, 8657, 7949);
		path.curveTo(9004, 7601.988f, 9100, 7001, 9100, 6472);
		path.lineTo(9100, 4912.988f);
		path.lineTo(7820, 4912.988f);
		path.lineTo(7820, 6472.988f);
		path.curveTo(7820, 6648.988f, 7748, 6808, 7632, 6924);
		path.curveTo(7516, 7040.988f, 7356, 7112, 7180, 7112);
		path.lineTo(2880, 7112.988f);
		path.lineTo(3567, 6425.988f);
		path.curveTo(3613, 6378.988f, 3627, 6312, 3601, 6251);
		path.curveTo(3576, 6190.988f, 3519, 6151, 3454, 6152);
		path.lineTo(2615, 6159.988f);
		path.curveTo(2439, 6160.988f, 2287, 6222, 2162, 6346);
		path.lineTo(976, 7533.988f);
		path.curveTo(852, 7657.988f, 852, 7861, 976, 7985);
		path.lineTo(2162, 9171.988f);
		path.curveTo(2287, 9296.988f, 2439, 9360, 2615, 9359);
		path.lineTo(3454, 9352.988f);
		path.curveTo(3520, 9351.988f, 3576, 9314, 3601, 9253);
		path.curveTo(3627, 9192.988f, 3613, 9126, 3567, 9079);
		path.closePath();
		// Three rectangles follow: two 8754 wide and 770 tall, one 3891 wide and 750 tall. Their y
		// bands (1046–1816, 2587–3357, 4000–4750) are disjoint and lie below the arrow's lowest
		// point near 4913, so the order they are added in does not change the filled area.
		path.moveTo(699, 1046);
		path.lineTo(9453, 1046);
		path.lineTo(9453, 1816);
		path.lineTo(699, 1816);
		path.closePath();
		path.moveTo(699, 4000);
		path.lineTo(4590, 4000);
		path.lineTo(4590, 4750);
		path.lineTo(699, 4750);
		path.closePath();
		path.moveTo(699, 2587);
		path.lineTo(9453, 2587);
		path.lineTo(9453, 3357);
		path.lineTo(699, 3357);
		path.closePath();
		// Flip the y axis and scale the reference grid down to the icon size
		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
		double scaleX = width / REF_WIDTH;
		double scaleY = height / REF_HEIGHT;
		// For a 24 by 12 icon the scale is 12/10240, so a long bar from x 699 to 9453 spans about
		// 0.82 to 11.08.
		double scale = Math.min(scaleX, scaleY);
		at.scale(scale, scale);
		Shape transformed = at.createTransformedShape(path);
		// Unscaled, unlike the path, so thin bars on a small icon still get a 0.75-wide outline.
		gBuilder.setLineWidth(LINE_WIDTH);
		gBuilder.setFillColor(color);
		gBuilder.setStrokeColor(Color.black);
		gBuilder.paintShape(transformed);
	}

}
