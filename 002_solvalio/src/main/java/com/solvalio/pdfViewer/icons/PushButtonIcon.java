/*
 * Fills a rounded slab 832 by 448, then a white bar centred on it.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A raised button: a push button.
 */
public class PushButtonIcon extends ScalableIcon {

	public PushButtonIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(new RoundRectangle2D.Double(96, 288, 832, 448, 160, 160));
		g2.setPaint(Color.white);
		// The bar spans 320..704 across and 480..544 down, centred on (512, 512), and it stays
		// white when disabled.
		g2.fill(new Rectangle2D.Double(320, 480, 384, 64));
	}
}
