/*
 * Paints a disc with an X-shaped cross cut out of it, drawn through a 0.1-scaled copy of the
 * caller's transform. The size field and disabledColor are inherited, not declared here. The
 * caller's transform is saved before scaling and set back at the end, so the Graphics2D transform
 * is left as drawIcon found it.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class CancelIcon extends AbstractIcon {

	public CancelIcon(int iSize) {
		size = iSize;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> tLevels = new LinkedList<AffineTransform>();
		tLevels.push(g2d.getTransform());
		// Path coordinates reach 9600, so the 0.1 scale maps the disc's bounds 640..9600 to
		// 64..960 and its centre 5120 to 512.
		g2d.transform(new AffineTransform(0.10f, 0.00f, 0.00f, 0.10f, 0.00f, 0.00f));
		{
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(5120.00, 640.00);
			p0.curveTo(7594.00, 640.00, 9600.00, 2646.00, 9600.00, 5120.00);
			p0.curveTo(9600.00, 7594.00, 7594.00, 9600.00, 5120.00, 9600.00);
			p0.curveTo(2646.00, 9600.00, 640.00, 7594.00, 640.00, 5120.00);
			p0.curveTo(640.00, 2646.00, 2646.00, 640.00, 5120.00, 640.00);
			p0.closePath();
			// The cross subpath winds opposite to the circle, so GeneralPath's default non-zero
			// rule leaves it unfilled and whatever lies beneath shows through the X.
			p0.moveTo(6949.00, 2789.00);
			p0.curveTo(6823.00, 2663.00, 6618.00, 2664.00, 6494.00, 2792.00);
			p0.lineTo(5072.00, 4250.00);
			p0.lineTo(3651.00, 2792.00);
			p0.curveTo(3526.00, 2664.00, 3322.00, 2663.00, 3196.00, 2789.00);
			p0.lineTo(2688.00, 3297.00);
			p0.curveTo(2564.00, 3420.00, 2563.00, 3621.00, 2685.00, 3746.00);
			p0.lineTo(4124.00, 5223.00);
			p0.lineTo(2685.00, 6699.00);
			p0.curveTo(2563.00, 6824.00, 2564.00, 7025.00, 2688.00, 7149.00);
			p0.lineTo(3196.00, 7656.00);
			p0.curveTo(3322.00, 7782.00, 3526.00, 7781.00, 3651.00, 7653.00);
			p0.lineTo(5072.00, 6195.00);
			p0.lineTo(6494.00, 7653.00);
			p0.curveTo(6618.00, 7781.00, 6823.00, 7782.00, 6949.00, 7656.00);
			p0.lineTo(7457.00, 7149.00);
			p0.curveTo(7580.00, 7025.00, 7582.00, 6824.00, 7459.00, 6699.00);
			p0.lineTo(6020.00, 5223.00);
			p0.lineTo(7459.00, 3746.00);
			p0.curveTo(7582.00, 3621.00, 7580.00, 3420.00, 7457.00, 3297.00);
			p0.lineTo(6949.00, 2789.00);
			p0.closePath();

			// The enabled colour is a fixed literal; when disabled, the inherited disabledColor is
			// used instead.
			g2d.setPaint(bEnabled ? new Color(14181188) : disabledColor);
			g2d.fill(p0);
		}
		g2d.setTransform(tLevels.pop());
	}



}
