/*
 * Draws a plus from two overlapping rectangles, either in fillColor alone or in white over a disc.
 * The two modes differ only in the paint set before the bars.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * A plus sign: add an item. Filled, it stands on a green disc.
 */
public class AddIcon extends ScalableIcon {
	private boolean filled = false;

	public AddIcon(int size) {
		this.size = size;
	}

	/**
	 * @param filled true to draw the sign white on a green disc
	 */
	public AddIcon(int size, boolean filled) {
		this.size = size;
		this.filled = filled;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		// In filled mode the bars stay white when disabled; only the disc turns to disabledColor.
		if (filled) {
			g2.setPaint(enabled ? new Color(0x3A9A3A) : disabledColor);
			g2.fill(new Ellipse2D.Double(96, 96, 832, 832));
			g2.setPaint(Color.white);
		} else {
			g2.setPaint(enabled ? fillColor : disabledColor);
		}
		// Both bars are 128 units thick and centred on 512 (448 to 576), so they cross in the
		// middle.
		g2.fill(new Rectangle2D.Double(448, 256, 128, 512));
		g2.fill(new Rectangle2D.Double(256, 448, 512, 128));
	}
}
