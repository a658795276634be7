/*
 * Fills a disc in fillColor, then a white dot and a rounded stem. Both are centred on x 512: the
 * dot starts at 432 with width 160, and the stem starts at 442 with width 140.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Information sign: a filled circle with a white letter i, the dot over a rounded stem.
 */
public class InfoIcon extends AbstractIcon {

	public InfoIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(new Ellipse2D.Float(32, 32, 960, 960));

		g2.setPaint(Color.WHITE);
		g2.fill(new Ellipse2D.Float(432, 192, 160, 160));
		g2.fill(new RoundRectangle2D.Float(442, 416, 140, 416, 60, 60));
	}
}
