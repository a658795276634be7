/*
 * Paints a rounded triangle with an exclamation mark inside, all in a 0.1-scaled copy of the
 * caller's transform. The triangle's interior can be cut away, and an X can be added in the
 * lower-right corner. Both flags are set only by the three-argument constructor, and they change
 * both what drawIcon paints and the string describe returns. The transform pushed at the start is
 * restored at the end.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class WarningIcon extends AbstractIcon {
	/**
	 * When false, an inner triangle is cut from the outer one, leaving only a rim.
	 */
	boolean filled = false;
	/**
	 * When true, two crossing bars are painted over the lower-right corner.
	 */
	boolean crossed = false;

	public WarningIcon(int iSize) {
		size = iSize;
	}

	public WarningIcon(int iSize, boolean bFilled, boolean bCrossed) {
		size = iSize;
		filled = bFilled;
		crossed = bCrossed;
	}

	@Override
	public String describe() {
		// Appends one suffix per flag, so each of the four combinations gives a different string.
		// Filled and crossed gives super.describe() plus "FillX"; with neither flag set the base
		// string is returned unchanged.
		return super.describe() + (filled ? "Fill" : "") + (crossed ? "X" : "");
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> tLevels = new LinkedList<AffineTransform>();
		tLevels.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.10f, 0.00f, 0.00f, 0.10f, 0.00f, 0.00f));

		// yellow triangle
		{
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(5680.00, 1282.00);
			p0.lineTo(9526.00, 7994.00);
			p0.curveTo(9643.00, 8199.00, 9643.00, 8433.00, 9526.00, 8638.00);
			p0.curveTo(9409.00, 8843.00, 9207.00, 8960.00, 8972.00, 8960.00);
			p0.lineTo(1281.00, 8960.00);
			p0.curveTo(1047.00, 8960.00, 845.00, 8843.00, 728.00, 8638.00);
			p0.curveTo(611.00, 8433.00, 611.00, 8199.00, 728.00, 7994.00);
			p0.lineTo(4574.00, 1282.00);
			p0.curveTo(4691.00, 1077.00, 4892.00, 960.00, 5127.00, 960.00);
			p0.curveTo(5362.00, 960.00, 5563.00, 1077.00, 5680.00, 1282.00);
			p0.closePath();
			if (!filled) {
				// The inner triangle winds opposite to the outer contour, so the non-zero fill
				// rule makes it a hole. Skipping it when filled leaves a solid shape.
				p0.moveTo(5120.00, 1600.00);
				p0.lineTo(1280.00, 8320.00);
				p0.lineTo(8960.00, 8320.00);
				p0.closePath();
			}

			g2d.setPaint(bEnabled ? new Color(15583358) : disabledColor);
			g2d.fill(p0);
		}

		// exclamation point
		{
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(5120.00, 6720.00);
			p0.curveTo(5473.00, 6720.00, 5760.00, 7007.00, 5760.00, 7360.00);
			p0.curveTo(5760.00, 7713.00, 5473.00, 8000.00, 5120.00, 8000.00);
			p0.curveTo(4767.00, 8000.00, 4480.00, 7713.00, 4480.00, 7360.00);
			p0.curveTo(4480.00, 7007.00, 4767.00, 6720.00, 5120.00, 6720.00);
			p0.closePath();
			p0.moveTo(4800.00, 3840.00);
			p0.lineTo(5440.00, 3840.00);
			p0.curveTo(5616.00, 3840.00, 5760.00, 3984.00, 5760.00, 4160.00);
			p0.lineTo(5760.00, 4962.00);
			p0.curveTo(5760.00, 5072.00, 5748.00, 5166.00, 5722.00, 5273.00);
			p0.lineTo(5470.00, 6279.00);
			p0.curveTo(5452.00, 6351.00, 5389.00, 6400.00, 5315.00, 6400.00);
			p0.lineTo(4925.00, 6400.00);
			p0.curveTo(4851.00, 6400.00, 4788.00, 6351.00, 4770.00, 6279.00);
			p0.lineTo(4518.00, 5273.00);
			p0.curveTo(4492.00, 5166.00, 4480.00, 5072.00, 4480.00, 4962.00);
			p0.lineTo(4480.00, 4160.00);
			p0.curveTo(4480.00, 3984.00, 4624.00, 3840.00, 4800.00, 3840.00);
			p0.closePath();

			// grayColor and disabledColor are inherited fields.
			g2d.setPaint(bEnabled ? grayColor : disabledColor);
			g2d.fill(p0);

		}

		// diagonal
		if (crossed) {
			{
				GeneralPath p0 = new GeneralPath();
				// The bar runs from 5760 to 10240 on each axis, which is 576..1024 after scaling.
				p0.moveTo(5760.00, 9780.00);
				p0.lineTo(9780.00, 5760.00);
				p0.lineTo(10240.00, 6220.00);
				p0.lineTo(6220.00, 10240.00);
				p0.closePath();

				g2d.setPaint(bEnabled ? new Color(14181188) : disabledColor);
				g2d.fill(p0);
			}

			{
				GeneralPath p0 = new GeneralPath();
				p0.moveTo(5760.00, 6220.00);
				p0.lineTo(6220.00, 5760.00);
				p0.lineTo(10240.00, 9780.00);
				p0.lineTo(9780.00, 10240.00);
				p0.closePath();

				// The second bar reuses the paint set for the first.
				g2d.fill(p0);
			}
		}

		g2d.setTransform(tLevels.pop());
	}

}
