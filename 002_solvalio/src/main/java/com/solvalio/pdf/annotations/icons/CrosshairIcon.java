/*
 * Paints a three-part vector figure from a 10240-unit grid into an AppearanceBuilder: an angled
 * arrow shape plus two concentric loops around the grid centre. All three subpaths share one
 * GeneralPath, which draw flips, scales by the smaller of width/10240 and height/10240, and paints
 * once with the setColor fill and a black outline.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class CrosshairIcon implements AnnotationIcon {
	private double width, height;
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;
	
	public CrosshairIcon(double w, double h) {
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
		// First subpath: an arrow-like shape with a square, rounded-corner head near (2896, 2896)
		// and a diagonal shaft reaching about (7383, 7383).
		path.moveTo(2896, 6251);
		path.lineTo(2896, 3216);
		path.curveTo(2896, 3040, 3040, 2896, 3216, 2896);
		path.lineTo(6251, 2896);
		path.curveTo(6428, 2896, 6579, 2959, 6704, 3084);
		path.lineTo(7523, 3903);
		path.curveTo(7570, 3950, 7583, 4016, 7558, 4077);
		path.curveTo(7533, 4138, 7476, 4176, 7410, 4176);
		path.lineTo(5081, 4176);
		path.lineTo(7383, 6478);
		path.curveTo(7507, 6602, 7507, 6806, 7383, 6930);
		path.lineTo(6930, 7383);
		path.curveTo(6806, 7507, 6602, 7507, 6478, 7383);
		path.lineTo(4176, 5081);
		path.lineTo(4176, 7410);
		path.curveTo(4176, 7476, 4138, 7533, 4077, 7558);
		path.curveTo(4016, 7583, 3950, 7570, 3903, 7523);
		path.lineTo(3084, 6704);
		path.curveTo(2959, 6579, 2896, 6428, 2896, 6251);
		path.closePath();
		// Outer loop through (8288, 1952), (8288, 8288), (1952, 8288) and (1952, 1952), each 3168
		// units off the centre on both axes, so its radius is about 4480.
		path.moveTo(8288, 1952);
		path.curveTo(10037, 3702, 10037, 6538, 8288, 8288);
		path.curveTo(6538, 10037, 3702, 10037, 1952, 8288);
		path.curveTo(203, 6538, 203, 3702, 1952, 1952);
		path.curveTo(3702, 203, 6538, 203, 8288, 1952);
		path.closePath();
		// The inner loop, radius about 3840, runs the opposite way to the outer one; under
		// GeneralPath's default non-zero winding rule the band between them is filled and the
		// space inside is empty except for the arrow.
		path.moveTo(7835, 7835);
		path.curveTo(9335, 6336, 9335, 3904, 7835, 2405);
		path.curveTo(6336, 905, 3904, 905, 2405, 2405);
		path.curveTo(905, 3904, 905, 6336, 2405, 7835);
		path.curveTo(3904, 9335, 6336, 9335, 7835, 7835);
		path.closePath();
		
		// Flip the y axis and scale the reference grid down to the icon size
		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
		double scaleX = width / REF_WIDTH;
		double scaleY = height / REF_HEIGHT;
		double scale = Math.min(scaleX, scaleY);
		at.scale(scale, scale);
		Shape transformed = at.createTransformedShape(path);
		// The stroke width is not multiplied by scale, so it stays 0.75 on small and large icons
		// alike.
		gBuilder.setLineWidth(LINE_WIDTH);
		gBuilder.setFillColor(color);
		gBuilder.setStrokeColor(Color.black);
		gBuilder.paintShape(transformed);
	}

}
