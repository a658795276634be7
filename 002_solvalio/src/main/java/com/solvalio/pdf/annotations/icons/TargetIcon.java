/*
 * Builds a fixed set of concentric circles and paints them into an icon box through an
 * AppearanceBuilder. The circles are drawn on a 10240-unit grid whose y axis grows downward. draw
 * fits that grid into the box with the smaller of the two width and height ratios and flips it
 * vertically. It then fills the shape with the color stored by setColor and outlines it in black.
 * Width and height come only from the constructor, and setColor belongs before draw.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class TargetIcon implements AnnotationIcon {
	private static final int REFERENCE_WIDTH = 10240; // Width of the grid the path is designed on
	private static final int REFERENCE_HEIGHT = 10240; // Height of the grid the path is designed on
	private static final float LINE_WIDTH = .75f;  // Outline width used for all icons

	private double width;
	private double height;
	private Color color;

	public TargetIcon(double width, double height) {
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
		
		// Five circles around (5120,5120) with radii 4160, 3200, 2560, 1600 and 960, traced in
		// alternating directions. From the edge inward the winding counts are 1, 0, 1, 0, 1 under
		// non-zero, with odd and even counts alternating the same way under even-odd. Either rule
		// fills the outer band, the middle band and the centre disk and leaves two gaps.
		path.moveTo(5120.0, 960.0);
		path.curveTo(7418.0, 960.0, 9280.0, 2822.0, 9280.0, 5120.0);
		path.curveTo(9280.0, 7418.0, 7418.0, 9280.0, 5120.0, 9280.0);
		path.curveTo(2822.0, 9280.0, 960.0, 7418.0, 960.0, 5120.0);
		path.curveTo(960.0, 2822.0, 2822.0, 960.0, 5120.0, 960.0);
		path.closePath();
		path.moveTo(5120.0, 1920.0);
		path.curveTo(3353.0, 1920.0, 1920.0, 3353.0, 1920.0, 5120.0);
		path.curveTo(1920.0, 6887.0, 3353.0, 8320.0, 5120.0, 8320.0);
		path.curveTo(6887.0, 8320.0, 8320.0, 6887.0, 8320.0, 5120.0);
		path.curveTo(8320.0, 3353.0, 6887.0, 1920.0, 5120.0, 1920.0);
		path.closePath();
		path.moveTo(5120.0, 2560.0);
		path.curveTo(6534.0, 2560.0, 7680.0, 3706.0, 7680.0, 5120.0);
		path.curveTo(7680.0, 6534.0, 6534.0, 7680.0, 5120.0, 7680.0);
		path.curveTo(3706.0, 7680.0, 2560.0, 6534.0, 2560.0, 5120.0);
		path.curveTo(2560.0, 3706.0, 3706.0, 2560.0, 5120.0, 2560.0);
		path.closePath();
		path.moveTo(5120.0, 3520.0);
		path.curveTo(4236.0, 3520.0, 3520.0, 4236.0, 3520.0, 5120.0);
		path.curveTo(3520.0, 6004.0, 4236.0, 6720.0, 5120.0, 6720.0);
		path.curveTo(6004.0, 6720.0, 6720.0, 6004.0, 6720.0, 5120.0);
		path.curveTo(6720.0, 4236.0, 6004.0, 3520.0, 5120.0, 3520.0);
		path.closePath();
		path.moveTo(5120.0, 4160.0);
		path.curveTo(5650.0, 4160.0, 6080.0, 4590.0, 6080.0, 5120.0);
		path.curveTo(6080.0, 5650.0, 5650.0, 6080.0, 5120.0, 6080.0);
		path.curveTo(4590.0, 6080.0, 4160.0, 5650.0, 4160.0, 5120.0);
		path.curveTo(4160.0, 4590.0, 4590.0, 4160.0, 5120.0, 4160.0);
		path.closePath();

		AffineTransform transform = new AffineTransform(1, 0, 0, -1, 0, height);
		double scale = Math.min(width / REFERENCE_WIDTH, height / REFERENCE_HEIGHT);
		// scale() is concatenated after the flip, so a grid point is scaled first and flipped
		// second: in a 20 by 20 box the centre (5120,5120) lands at (10,10).
		transform.scale(scale, scale);
		Shape scaledPath = transform.createTransformedShape(path);
		
		appearanceBuilder.setLineWidth(LINE_WIDTH);
		appearanceBuilder.setFillColor(color);
		appearanceBuilder.setStrokeColor(Color.black);
		appearanceBuilder.paintShape(scaledPath);
	}
}
