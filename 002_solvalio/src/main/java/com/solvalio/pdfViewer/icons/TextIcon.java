/*
 * Paints a page-shaped sheet with a folded corner and three polygons on it, each group under its
 * own transforms. The page is drawn through three nested transforms and the polygons through a
 * separate non-uniform scale. The pops and the extra push in the middle must stay paired: the
 * stack keeps the caller's original transform at the bottom, and the final two pops restore it.
 * bEnabled is never read, and all colours are fixed.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class TextIcon extends AnnotationIcon {

	public TextIcon(int iSize) {
		size = iSize;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> tLevels3 = new LinkedList<AffineTransform>();
		tLevels3.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.10f, 0.00f, 0.00f, 0.10f, 0.00f,
				0.00f));

		tLevels3.push(g2d.getTransform());
		// Combined with the 0.1 scale before it and the transform after it, a page point (x,y)
		// lands at (x-4697.44, y-4415.7). For example, (4890,4508) maps to (192.56,92.3) and
		// (5530,5348) maps to (832.56,932.3).
		g2d.transform(new AffineTransform(1.00f, 0.00f, 0.00f, 1.00f,
				-214.40f, 273.00f));
		tLevels3.push(g2d.getTransform());
		g2d.transform(new AffineTransform(10.00f, 0.00f, 0.00f, 10.00f,
				-46760.00f, -44430.00f));
		{
			// The lighter back layer of the page; the outline below is drawn over it with the same
			// corners.
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(4890.00, 4928.00);
			p0.lineTo(4890.00, 4508.00);
			p0.lineTo(5335.40, 4508.00);
			p0.lineTo(5432.71, 4605.68);
			p0.lineTo(5530.02, 4703.3604);
			p0.lineTo(5530.02, 5347.9604);
			p0.lineTo(4890.02, 5347.9604);
			p0.lineTo(4890.02, 4927.9604);
			p0.closePath();

			g2d.setPaint(new Color(14742257));
			g2d.fill(p0);
		}

		{
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(4890.00, 4928.00);
			p0.lineTo(4890.00, 4508.00);
			p0.lineTo(5337.60, 4508.00);
			p0.lineTo(5530.00, 4702.50);
			p0.lineTo(5530.00, 5348.00);
			p0.lineTo(4890.00, 5348.00);
			p0.closePath();
			// This triangle winds opposite to the page outline, so the non-zero fill rule cuts it
			// out and leaves the lighter back layer showing as the folded corner.
			p0.moveTo(5500.00, 4726.70);
			p0.lineTo(5310.00, 4533.4004);
			p0.lineTo(5310.00, 4726.70);
			p0.closePath();
			g2d.setPaint(new Color(5093036));
			g2d.fill(p0);
		}

		// These two pops return to the transform saved after the 0.1 scale. Pushing it again keeps
		// the caller's original at the bottom of the stack, so the final two pops still end on it.
		g2d.setTransform(tLevels3.pop());
		g2d.setTransform(tLevels3.pop());
		tLevels3.push(g2d.getTransform());
		// This is a non-uniform scale: x maps to 0.1*(6.431x-18290) and y to 0.1*(8.802y-34900).
		// So the first polygon's x range of 3175.9..3472 spans about 213.4..403.8, and its y range
		// of 4474.2..4765 spans about 448.2..704.2.
		g2d.transform(new AffineTransform(6.431f, 0.00f, 0.00f, 8.802f,
				-18290.00f, -34900.00f));
		{
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(3472.00, 4765.00);
			p0.lineTo(3385.28, 4765.00);
			p0.lineTo(3322.58, 4669.30);
			p0.lineTo(3258.71, 4765.00);
			p0.lineTo(3175.90, 4765.00);
			p0.lineTo(3279.00, 4618.50);
			p0.lineTo(3178.00, 4474.20);
			p0.lineTo(3264.52, 4474.20);
			p0.lineTo(3325.07, 4564.8203);
			p0.lineTo(3387.37, 4474.20);
			p0.lineTo(3470.3801, 4474.20);
			p0.lineTo(3368.78, 4615.60);
			p0.lineTo(3471.8801, 4765.00);
			p0.closePath();

			g2d.setPaint(new Color(26972));
			g2d.fill(p0);
		}

		{
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(3819.00, 4765.00);
			p0.lineTo(3744.39, 4765.00);
			p0.lineTo(3744.39, 4570.30);
			p0.lineTo(3690.48, 4696.6997);
			p0.lineTo(3638.72, 4696.6997);
			p0.lineTo(3584.81, 4570.30);
			p0.lineTo(3584.81, 4765.00);
			p0.lineTo(3514.11, 4765.00);
			p0.lineTo(3514.11, 4474.20);
			p0.lineTo(3601.2202, 4474.20);
			p0.lineTo(3666.6501, 4620.10);
			p0.lineTo(3731.8801, 4474.20);
			p0.lineTo(3818.9902, 4474.20);
			p0.lineTo(3818.9902, 4765.00);
			p0.closePath();

			// No setPaint here, so this polygon and the next reuse the colour set for the first
			// one.
			g2d.fill(p0);
		}

		{
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(4103.00, 4765.00);
			p0.lineTo(3893.20, 4765.00);
			p0.lineTo(3893.20, 4474.20);
			p0.lineTo(3968.20, 4474.20);
			p0.lineTo(3968.20, 4708.8003);
			p0.lineTo(4103.00, 4708.8003);
			p0.lineTo(4103.00, 4765.0503);
			p0.closePath();

			g2d.fill(p0);
		}

		// Leaves the stack empty and the Graphics2D on the caller's transform.
		g2d.setTransform(tLevels3.pop());
		g2d.setTransform(tLevels3.pop());
	}
}
