/*
 * Paints a white lens ringed in black, a thick handle and a minus bar, adding a vertical bar for
 * zoom in. The colours are fixed and enabled is never consulted, so both states look alike.
 * describe gives each direction a name of its own.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * A magnifying glass with a plus or a minus sign: the cursor of the zoom tool. Its lens is centred at 9/24 of its size, the cursor's hot spot.
 */
public class ZoomCursorIcon extends ScalableIcon {
	private final boolean zoomIn;

	/**
	 * @param zoomIn true for the plus sign (zoom in), false for the minus sign (zoom out)
	 */
	public ZoomCursorIcon(int size, boolean zoomIn) {
		this.size = size;
		this.zoomIn = zoomIn;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		// lens centred at (384, 384)
		g2.setPaint(Color.white);
		// The circle runs from 96 to 672, so its centre is 96 + 288 = 384, which is 9/24 of 1024.
		g2.fill(new Ellipse2D.Double(96, 96, 576, 576));
		g2.setPaint(Color.black);
		g2.setStroke(new BasicStroke(64));
		g2.draw(new Ellipse2D.Double(96, 96, 576, 576));
		g2.setStroke(new BasicStroke(128, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(new Line2D.Double(640, 640, 896, 896));
		g2.setStroke(new BasicStroke(64));
		// Both sign bars reach 128 units either side of (384, 384), so the plus crosses at the
		// lens centre.
		g2.draw(new Line2D.Double(256, 384, 512, 384));
		if (zoomIn) {
			g2.draw(new Line2D.Double(384, 256, 384, 512));
		}
	}

	/**
	 * Cursors are cached under this name, so zooming in and out have names of their own.
	 */
	@Override
	public String describe() {
		// With zoomIn true, "In" is added to the name from super.describe; with false, "Out" is
		// added.
		return super.describe() + (zoomIn ? "In" : "Out"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
