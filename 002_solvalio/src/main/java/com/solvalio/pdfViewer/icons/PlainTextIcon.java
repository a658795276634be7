/*
 * Fills four dark grey text bars, each 80 tall, in disabledColor when disabled.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Lines of plain text: copy or extract as plain text.
 */
public class PlainTextIcon extends ScalableIcon {

	public PlainTextIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? new Color(0x404040) : disabledColor);
		// y takes 192, 384, 576 and 768; the last bar is 448 wide instead of 768, like the short
		// final line of a paragraph.
		for (int y = 192; y <= 768; y += 192) {
			g2.fill(new Rectangle2D.Double(128, y, y == 768 ? 448 : 768, 80));
		}
	}
}
