/*
 * Builds a fixed outline of an angled body with a stepped edge, next to a large disk with a small
 * hole, and paints it into an icon box through an AppearanceBuilder. The points lie on a
 * 10240-unit grid with y growing downward. draw scales them uniformly into the box and flips them
 * vertically, then fills with the color from setColor and strokes in black. The size comes only
 * from the constructor.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class PencilIcon implements AnnotationIcon {
	private static final int REFERENCE_WIDTH = 10240; // Width of the grid the path is designed on
	private static final int REFERENCE_HEIGHT = 10240; // Height of the grid the path is designed on
	private static final float LINE_WIDTH = .75f;  // Outline width used for all icons
	
	private double width;
	private double height;
	private Color color;

	public PencilIcon(double width, double height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public void setColor(Color clr) {
		color = clr;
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
	public void draw(AppearanceBuilder appearanceBuilder) {
		GeneralPath path = new GeneralPath();
		
		path.moveTo(4441.0, 4442.0);
		path.lineTo(1377.0, 7505.0);
		path.curveTo(1315.0, 7567.0, 1284.0, 7643.0, 1284.0, 7731.0);
		path.lineTo(1284.0, 8273.0);
		path.curveTo(1284.0, 8413.0, 1369.0, 8532.0, 1502.0, 8577.0);
		path.lineTo(2454.0, 8894.0);
		path.curveTo(2571.0, 8933.0, 2693.0, 8904.0, 2781.0, 8817.0);
		path.lineTo(2781.0, 8817.0);
		path.lineTo(2781.0, 8231.0);
		path.curveTo(2781.0, 8055.0, 2925.0, 7911.0, 3101.0, 7911.0);
		path.lineTo(3686.0, 7911.0);
		path.lineTo(3686.0, 7326.0);
		path.curveTo(3686.0, 7150.0, 3830.0, 7006.0, 4006.0, 7006.0);
		path.lineTo(4591.0, 7006.0);
		path.lineTo(4591.0, 6421.0);
		path.curveTo(4591.0, 6245.0, 4735.0, 6101.0, 4911.0, 6101.0);
		path.lineTo(5496.0, 6101.0);
		path.lineTo(5798.0, 5799.0);
		path.curveTo(5404.0, 5611.0, 5060.0, 5335.0, 4790.0, 4998.0);
		path.lineTo(1962.0, 7825.0);
		path.lineTo(2026.0, 7309.0);
		path.lineTo(4602.0, 4733.0);
		path.curveTo(4543.0, 4640.0, 4489.0, 4542.0, 4441.0, 4442.0);
		path.closePath();
		// The ring is a second subpath; its fill inside or outside the inner circle depends on the
		// winding rule paintShape applies.
		path.moveTo(7040.0, 640.0);
		path.curveTo(8454.0, 640.0, 9600.0, 1786.0, 9600.0, 3200.0);
		path.curveTo(9600.0, 4614.0, 8454.0, 5760.0, 7040.0, 5760.0);
		path.curveTo(5626.0, 5760.0, 4480.0, 4614.0, 4480.0, 3200.0);
		path.curveTo(4480.0, 1786.0, 5626.0, 640.0, 7040.0, 640.0);
		path.closePath();
		// Small circle around (7680,2560) with radius 640, traced top, left, bottom, right. The
		// large circle is traced top, right, bottom, left, so the two run in opposite directions.
		// The small disk is left unfilled under even-odd and, because of that opposite direction,
		// under non-zero winding too.
		path.moveTo(7680.0, 1920.0);
		path.curveTo(7327.0, 1920.0, 7040.0, 2207.0, 7040.0, 2560.0);
		path.curveTo(7040.0, 2913.0, 7327.0, 3200.0, 7680.0, 3200.0);
		path.curveTo(8033.0, 3200.0, 8320.0, 2913.0, 8320.0, 2560.0);
		path.curveTo(8320.0, 2207.0, 8033.0, 1920.0, 7680.0, 1920.0);
		path.closePath();
		
		AffineTransform transform = new AffineTransform(1, 0, 0, -1, 0, height);
		// A zero width or height makes the scale 0, collapsing every point to (0, height), so the
		// painted shape has no extent.
		double scale = Math.min(width / REFERENCE_WIDTH, height / REFERENCE_HEIGHT);
		transform.scale(scale, scale);
		Shape scaledPath = transform.createTransformedShape(path);
		
		// The line width is set after scaling and is not multiplied by the scale, so the outline
		// keeps the same thickness at every icon size.
		appearanceBuilder.setLineWidth(LINE_WIDTH);
		appearanceBuilder.setFillColor(color);
		appearanceBuilder.setStrokeColor(Color.black);
		appearanceBuilder.paintShape(scaledPath);
	}
}
