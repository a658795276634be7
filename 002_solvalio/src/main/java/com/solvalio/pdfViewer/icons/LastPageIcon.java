/*
 * Reuses ChevronBarIcon's drawing under a horizontal mirror: the transform maps x to 1024 - x, so
 * a point at x 192 lands at 832. The saved transform is restored afterwards, so the caller's
 * graphics are unchanged.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * ChevronBarIcon mirrored: a right-pointing chevron against a bar, for going to the last page.
 */
public class LastPageIcon extends ChevronBarIcon {

	public LastPageIcon(int width) {
		super(width);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		AffineTransform saved = g2.getTransform();
		// Mirrors the 1024-unit design space about its vertical centre line.
		g2.transform(new AffineTransform(-1, 0, 0, 1, 1024, 0));
		super.drawIcon(g2, enabled);
		g2.setTransform(saved);
	}
}
