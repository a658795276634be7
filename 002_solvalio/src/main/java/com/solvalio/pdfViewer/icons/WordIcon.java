/*
 * Strokes a rounded frame, then fills a dark bar inside it that stands for the word.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A word with a frame around it: a whole word.
 */
public class WordIcon extends ScalableIcon {

	public WordIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(50, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.draw(new RoundRectangle2D.Double(64, 288, 896, 448, 96, 96));
		g2.setPaint(enabled ? new Color(0x404040) : disabledColor);
		// The bar is centred in the frame: 192 to 832 across and 448 to 576 down, both with a
		// mid-point of 512.
		g2.fill(new Rectangle2D.Double(192, 448, 640, 128));
	}
}
