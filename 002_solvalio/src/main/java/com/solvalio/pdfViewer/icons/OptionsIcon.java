/*
 * Fills three wide bars and a downward triangle below them; the bars use fillColor and the
 * triangle grayColor when enabled, and both use disabledColor otherwise.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Three bars above a small arrow pointing down: a button that opens a menu of options.
 */
public class OptionsIcon extends AbstractIcon {

	public OptionsIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? fillColor : disabledColor);
		// Bars start at y 128, 336 and 544 and are 112 tall, leaving 96-unit gaps; the last ends
		// at 656.
		for (int i = 0; i < 3; i++)
			g2.fill(new Rectangle2D.Float(128, 128 + i * 208, 768, 112));

		GeneralPath arrow = new GeneralPath();
		arrow.moveTo(352, 760);
		arrow.lineTo(672, 760);
		arrow.lineTo(512, 920);
		arrow.closePath();
		g2.setPaint(enabled ? grayColor : disabledColor);
		g2.fill(arrow);
	}
}
