/*
 * Paints two curved hook pieces joined by a rounded bar, all in Color.GRAY whatever bEnabled is.
 * The drawing is scaled by 0.1 and then rotated, each change pushed onto a local stack; the two
 * pops at the end run in reverse so the caller's transform is back in place when the method
 * returns.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class LinkIcon extends AbstractIcon {

	public LinkIcon(int iSize) {
		size = iSize;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();

		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		transforms.push(g2d.getTransform());
		// Rotates 45 degrees, turning a +x step into one up and to the right on screen, and
		// offsets so that grid point (5120, 5120) lands at about (5079, 5103), close to the
		// center.
		g2d.transform(new AffineTransform(0.70710677f, -0.70710677f, 0.70710677f, 0.70710677f, -2161.6484f, 5103.069f));

		GeneralPath p = new GeneralPath();
		p.moveTo(6097.0000f, 1427.0000f);
		p.lineTo(5192.0000f, 2332.0000f);
		p.curveTo(4730.0000f, 2795.0000f, 4611.0000f, 3474.0000f, 4835.0000f, 4048.0000f);
		p.lineTo(6776.0000f, 2106.0000f);
		p.curveTo(7025.0000f, 1858.0000f, 7433.0000f, 1858.0000f, 7681.0000f, 2106.0000f);
		p.lineTo(8134.0000f, 2559.0000f);
		p.curveTo(8382.0000f, 2807.0000f, 8382.0000f, 3215.0000f, 8134.0000f, 3464.0000f);
		p.lineTo(6192.0000f, 5405.0000f);
		p.curveTo(6766.0000f, 5629.0000f, 7445.0000f, 5510.0000f, 7908.0000f, 5048.0000f);
		p.lineTo(8813.0000f, 4143.0000f);
		p.curveTo(9436.0000f, 3519.0000f, 9436.0000f, 2503.0000f, 8813.0000f, 1880.0000f);
		p.lineTo(8360.0000f, 1427.0000f);
		p.curveTo(7737.0000f, 804.0000f, 6720.0000f, 804.0000f, 6097.0000f, 1427.0000f);
		p.closePath();
		g2d.setPaint(Color.GRAY);
		g2d.fill(p);

		// Capsule bar from about (3382, 5953) to (6790, 4356) along a diagonal; it and the next
		// piece reuse the Color.GRAY set above.
		p = new GeneralPath();
		p.moveTo(3382.0000f, 5953.0000f);
		p.lineTo(5884.0000f, 3450.0000f);
		p.curveTo(6126.0000f, 3209.0000f, 6527.0000f, 3215.0000f, 6776.0000f, 3464.0000f);
		p.lineTo(6776.0000f, 3464.0000f);
		p.curveTo(7025.0000f, 3713.0000f, 7031.0000f, 4114.0000f, 6790.0000f, 4356.0000f);
		p.lineTo(4287.0000f, 6858.0000f);
		p.curveTo(4045.0000f, 7100.0000f, 3645.0000f, 7094.0000f, 3395.0000f, 6845.0000f);
		p.lineTo(3395.0000f, 6845.0000f);
		p.curveTo(3146.0000f, 6595.0000f, 3140.0000f, 6195.0000f, 3382.0000f, 5953.0000f);
		p.closePath();
		g2d.fill(p);

		p = new GeneralPath();
		// Lower-left hook, the first piece mirrored through the point (5079, 5160.5): for example
		// (6097, 1427) there pairs with (4061, 8894) here.
		p.moveTo(2251.0000f, 5274.0000f);
		p.lineTo(1346.0000f, 6179.0000f);
		p.curveTo(722.0000f, 6802.0000f, 722.0000f, 7819.0000f, 1346.0000f, 8442.0000f);
		p.lineTo(1798.0000f, 8894.0000f);
		p.curveTo(2421.0000f, 9518.0000f, 3438.0000f, 9518.0000f, 4061.0000f, 8894.0000f);
		p.lineTo(4966.0000f, 7989.0000f);
		p.curveTo(5428.0000f, 7527.0000f, 5548.0000f, 6848.0000f, 5324.0000f, 6274.0000f);
		p.lineTo(3382.0000f, 8216.0000f);
		p.curveTo(3134.0000f, 8464.0000f, 2725.0000f, 8464.0000f, 2477.0000f, 8216.0000f);
		p.lineTo(2024.0000f, 7763.0000f);
		p.curveTo(1776.0000f, 7515.0000f, 1776.0000f, 7106.0000f, 2024.0000f, 6858.0000f);
		p.lineTo(3966.0000f, 4916.0000f);
		p.curveTo(3392.0000f, 4692.0000f, 2713.0000f, 4812.0000f, 2251.0000f, 5274.0000f);
		p.closePath();
		g2d.fill(p);

		g2d.setTransform(transforms.pop());
		g2d.setTransform(transforms.pop());
	}

}
