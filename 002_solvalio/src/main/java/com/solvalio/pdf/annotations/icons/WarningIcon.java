/*
 * Builds one closed outline of a triangle with curved sides and rounded corners and paints it into
 * an icon box through an AppearanceBuilder. draw scales the 10240-unit grid uniformly into the box
 * and flips its downward y axis. It then fills the outline with the color from setColor and
 * strokes it in black.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class WarningIcon implements AnnotationIcon {
	private static final int REFERENCE_WIDTH = 10240; // Width of the grid the path is designed on
	private static final int REFERENCE_HEIGHT = 10240; // Height of the grid the path is designed on
	private static final float LINE_WIDTH = .75f;  // Outline width used for all icons
	
	private double width;
	private double height;
	private Color color;

	public WarningIcon(double width, double height) {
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
		
		// Single subpath with the apex near grid y 1595 and a flat base at y 8960 running from x
		// 1197 to 9043; short curves round off each corner.
		path.moveTo(5396.0, 1754.0);
		path.curveTo(6000.0, 4440.0, 6800.0, 6240.0, 9319.0, 8479.0);
		path.curveTo(9379.0, 8580.0, 9379.0, 8697.0, 9320.0, 8799.0);
		path.curveTo(9262.0, 8901.0, 9161.0, 8960.0, 9043.0, 8960.0);
		path.lineTo(1197.0, 8960.0);
		path.curveTo(1079.0, 8960.0, 978.0, 8901.0, 920.0, 8799.0);
		path.curveTo(861.0, 8697.0, 861.0, 8580.0, 921.0, 8479.0);
		path.curveTo(3400.0, 6240.0, 4200.0, 4440.0, 4844.0, 1754.0);
		path.curveTo(4903.0, 1653.0, 5003.0, 1595.0, 5120.0, 1595.0);
		path.curveTo(5237.0, 1595.0, 5337.0, 1653.0, 5396.0, 1754.0);
		path.closePath();

		AffineTransform transform = new AffineTransform(1, 0, 0, -1, 0, height);
		// For a 24 by 24 box the scale is 24/10240, so the base at grid y 8960 lands at 24 - 21 =
		// 3 and the apex at about 20.3.
		double scale = Math.min(width / REFERENCE_WIDTH, height / REFERENCE_HEIGHT);
		transform.scale(scale, scale);
		Shape scaledPath = transform.createTransformedShape(path);
		
		appearanceBuilder.setLineWidth(LINE_WIDTH);
		appearanceBuilder.setFillColor(color);
		appearanceBuilder.setStrokeColor(Color.black);
		appearanceBuilder.paintShape(scaledPath);
	}
}
