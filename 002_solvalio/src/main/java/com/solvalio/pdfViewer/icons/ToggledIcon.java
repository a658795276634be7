/*
 * Paints a downward-pointing triangle, first laying a rounded square behind it when rollover is
 * set, so the triangle always lands on top of the highlight.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

/**
 * A small triangle that opens a panel of options; highlighted while the mouse is over it.
 */
public class ToggledIcon extends ScalableIcon {
	private final boolean rollover;

	/**
	 * @param rollover true for the look while the mouse is over it
	 */
	public ToggledIcon(int size, boolean rollover) {
		this.size = size;
		this.rollover = rollover;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		if (rollover) {
			// When disabled, the highlight takes a fixed colour rather than disabledColor.
			g2.setPaint(enabled ? new Color(0xC8D8F0) : new Color(0xE0E0E0));
			g2.fill(new RoundRectangle2D.Double(64, 64, 896, 896, 192, 192));
		}
		g2.setPaint(enabled ? fillColor : disabledColor);
		GeneralPath triangle = new GeneralPath();
		// The base runs from x 256 to 768 at y 384 and the apex is at (512, 704), so the triangle
		// is symmetric about the centre line.
		triangle.moveTo(256, 384);
		triangle.lineTo(768, 384);
		triangle.lineTo(512, 704);
		triangle.closePath();
		g2.fill(triangle);
	}
}
