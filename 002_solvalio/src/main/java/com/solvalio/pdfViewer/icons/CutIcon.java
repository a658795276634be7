/*
 * Strokes two crossing blades and two rings for scissors. The blades mirror each other about x 512
 * and cross there at about y 469, two thirds of the way down each. Each blade ends at y 640, level
 * with the rings' tops, over the ring on the opposite side; the ring centres are (288, 768) and
 * (736, 768).
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * Scissors: cut.
 */
public class CutIcon extends ScalableIcon {

	public CutIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(70, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.draw(new Line2D.Double(256, 128, 640, 640));
		g2.draw(new Line2D.Double(768, 128, 384, 640));
		g2.draw(new Ellipse2D.Double(160, 640, 256, 256));
		g2.draw(new Ellipse2D.Double(608, 640, 256, 256));
	}
}
