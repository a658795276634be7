/*
 * Builds a fixed outline of a ring enclosing a curved stroke and a small rounded square, and
 * paints it into an icon box through an AppearanceBuilder. The points lie on a 10240-unit grid
 * with y growing downward. draw rebuilds the path on each call, fits it into the box with one
 * uniform scale and a vertical flip, then fills it with the setColor color and strokes it in
 * black. Only width, height and color are kept between calls.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class HelpIcon implements AnnotationIcon {
	private static final int REFERENCE_WIDTH = 10240; // Width of the grid the path is designed on
	private static final int REFERENCE_HEIGHT = 10240; // Height of the grid the path is designed on
	private static final float LINE_WIDTH = .75f;  // Outline width used for all icons
	
	private double width;
	private double height;
	private Color color;

	/**
	 * Size is fixed here; there is no setter, so a different size needs a new instance.
	 */
	public HelpIcon(double width, double height) {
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
		
		path.moveTo(2888.0, 3986.0);
		path.curveTo(2930.0, 3526.0, 3134.0, 3112.0, 3443.0, 2803.0);
		path.curveTo(3791.0, 2456.0, 4271.0, 2240.0, 4800.0, 2240.0);
		path.lineTo(5440.0, 2240.0);
		path.curveTo(5969.0, 2240.0, 6449.0, 2456.0, 6797.0, 2803.0);
		path.curveTo(7144.0, 3151.0, 7360.0, 3631.0, 7360.0, 4160.0);
		path.curveTo(7360.0, 4555.0, 7243.0, 4925.0, 7031.0, 5238.0);
		path.curveTo(6821.0, 5548.0, 6521.0, 5794.0, 6153.0, 5941.0);
		path.lineTo(5760.0, 6098.0);
		path.lineTo(5760.0, 6240.0);
		path.curveTo(5760.0, 6284.0, 5744.0, 6322.0, 5713.0, 6353.0);
		path.curveTo(5682.0, 6384.0, 5644.0, 6400.0, 5600.0, 6400.0);
		path.lineTo(4640.0, 6400.0);
		path.curveTo(4552.0, 6400.0, 4480.0, 6328.0, 4480.0, 6240.0);
		path.lineTo(4480.0, 6100.0);
		path.curveTo(4480.0, 5839.0, 4559.0, 5592.0, 4701.0, 5382.0);
		path.curveTo(4841.0, 5175.0, 5041.0, 5011.0, 5285.0, 4913.0);
		path.lineTo(5678.0, 4756.0);
		path.curveTo(5806.0, 4705.0, 5908.0, 4623.0, 5976.0, 4523.0);
		path.curveTo(6043.0, 4424.0, 6080.0, 4300.0, 6080.0, 4160.0);
		path.curveTo(6080.0, 3984.0, 6008.0, 3824.0, 5892.0, 3708.0);
		path.curveTo(5776.0, 3592.0, 5616.0, 3520.0, 5440.0, 3520.0);
		path.lineTo(4800.0, 3520.0);
		path.curveTo(4624.0, 3520.0, 4464.0, 3592.0, 4348.0, 3708.0);
		path.curveTo(4261.0, 3795.0, 4199.0, 3907.0, 4173.0, 4032.0);
		path.curveTo(4158.0, 4107.0, 4093.0, 4160.0, 4016.0, 4160.0);
		path.lineTo(3047.0, 4160.0);
		path.curveTo(3001.0, 4160.0, 2961.0, 4142.0, 2929.0, 4108.0);
		path.curveTo(2898.0, 4074.0, 2884.0, 4032.0, 2888.0, 3986.0);
		path.closePath();
		// Rounded square spanning grid x 4480 to 5760 and y 6720 to 8000, with corners of radius
		// 160; after the flip it lands below the curved stroke.
		path.moveTo(4640.0, 6720.0);
		path.lineTo(5600.0, 6720.0);
		path.curveTo(5688.0, 6720.0, 5760.0, 6792.0, 5760.0, 6880.0);
		path.lineTo(5760.0, 7840.0);
		path.curveTo(5760.0, 7928.0, 5688.0, 8000.0, 5600.0, 8000.0);
		path.lineTo(4640.0, 8000.0);
		path.curveTo(4552.0, 8000.0, 4480.0, 7928.0, 4480.0, 7840.0);
		path.lineTo(4480.0, 6880.0);
		path.curveTo(4480.0, 6792.0, 4552.0, 6720.0, 4640.0, 6720.0);
		path.closePath();
		// Outer circle around (5120,5120), traced in the opposite direction to the smaller circle
		// that follows. The band between the two circles therefore fills as a ring under both
		// even-odd and non-zero winding, and the two shapes inside the ring still fill under both
		// rules.
		path.moveTo(8288.0, 1952.0);
		path.curveTo(10037.0, 3702.0, 10037.0, 6538.0, 8288.0, 8288.0);
		path.curveTo(6538.0, 10037.0, 3702.0, 10037.0, 1952.0, 8288.0);
		path.curveTo(203.0, 6538.0, 203.0, 3702.0, 1952.0, 1952.0);
		path.curveTo(3702.0, 203.0, 6538.0, 203.0, 8288.0, 1952.0);
		path.closePath();
		path.moveTo(7835.0, 7835.0);
		path.curveTo(9335.0, 6336.0, 9335.0, 3904.0, 7835.0, 2405.0);
		path.curveTo(6336.0, 905.0, 3904.0, 905.0, 2405.0, 2405.0);
		path.curveTo(905.0, 3904.0, 905.0, 6336.0, 2405.0, 7835.0);
		path.curveTo(3904.0, 9335.0, 6336.0, 9335.0, 7835.0, 7835.0);
		path.closePath();

		// The flip maps grid y to height minus y, turning the downward grid into upward page
		// space, so grid y 0 lands on the box's top edge.
		AffineTransform transform = new AffineTransform(1, 0, 0, -1, 0, height);
		// The smaller ratio keeps the shape undistorted: for width 40 and height 20 the scale is
		// 20/10240, so the icon occupies a 20 by 20 area at the left of the box and the rest stays
		// empty.
		double scale = Math.min(width / REFERENCE_WIDTH, height / REFERENCE_HEIGHT);
		transform.scale(scale, scale);
		Shape scaledPath = transform.createTransformedShape(path);
		
		appearanceBuilder.setLineWidth(LINE_WIDTH);
		appearanceBuilder.setFillColor(color);
		appearanceBuilder.setStrokeColor(Color.black);
		appearanceBuilder.paintShape(scaledPath);
	}
}
