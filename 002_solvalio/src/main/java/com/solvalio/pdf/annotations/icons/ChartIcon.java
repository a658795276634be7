/*
 * Builds a fixed outline of three upright rectangles on an L-shaped frame and paints it into an
 * icon box through an AppearanceBuilder. The outline is drawn on a 10240-unit square grid whose y
 * axis grows downward. draw maps that grid into the box with one uniform scale and a vertical
 * flip. It then fills the shape with the color last given to setColor and outlines it in black, so
 * setColor belongs before draw.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class ChartIcon implements AnnotationIcon {
	private static final int REFERENCE_WIDTH = 10240; // Width of the grid the path is designed on
	private static final int REFERENCE_HEIGHT = 10240; // Height of the grid the path is designed on
	private static final float LINE_WIDTH = .75f;  // Outline width used for all icons
	
	private double width;
	private double height;
	/**
	 * Fill color used by draw; it stays null until setColor is called and is handed to the builder
	 * as it is.
	 */
	private Color color;

	public ChartIcon(double width, double height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public void setColor(Color clr) {
		color = clr;
	}
	
	@Override
	public void draw(AppearanceBuilder appearanceBuilder) {
		GeneralPath path = new GeneralPath();
		
		// Every rectangle's bottom edge sits at grid y 8960, which is also the top edge of the
		// frame's base strip built last, so the rectangles stand on that strip.
		path.moveTo(2240.0, 2292.481);
		path.lineTo(3840.0, 2292.481);
		path.lineTo(3840.0, 8960.0);
		path.lineTo(2240.0, 8960.0);
		path.closePath();
		path.moveTo(7360.0, 5240.0);
		path.lineTo(8960.0, 5240.0);
		path.lineTo(8960.0, 8960.0);
		path.lineTo(7360.0, 8960.0);
		path.closePath();
		path.moveTo(4800.0, 3948.3555);
		path.lineTo(6400.0, 3948.3555);
		path.lineTo(6400.0, 8960.0);
		path.lineTo(4800.0, 8960.0);
		path.closePath();
		path.moveTo(1280.0, 8960.0);
		path.lineTo(9650.0, 8960.0);
		path.lineTo(9650.0, 9650.0);
		path.lineTo(1280.0, 9650.0);
		path.lineTo(640.0, 9650.0);
		path.lineTo(640.0, 8960.0);
		path.lineTo(640.0, 1280.0);
		path.lineTo(1280.0, 1280.0);
		path.closePath();

		AffineTransform transform = new AffineTransform(1, 0, 0, -1, 0, height);
		double scale = Math.min(width / REFERENCE_WIDTH, height / REFERENCE_HEIGHT);
		transform.scale(scale, scale);
		Shape scaledPath = transform.createTransformedShape(path);
		
		appearanceBuilder.setLineWidth(LINE_WIDTH);
		appearanceBuilder.setFillColor(color);
		appearanceBuilder.setStrokeColor(Color.black);
		appearanceBuilder.paintShape(scaledPath);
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
