/*
 * Draws two page outlines, the second offset 256 right and 128 down. Each page is filled white
 * before its outline is stroked, so the front page's fill hides the back page's outline where they
 * overlap; swapping the two pages' order would put the back page on top.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Two overlapping pages: copy.
 */
public class CopyIcon extends ScalableIcon {

	public CopyIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(60, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(Color.white);
		g2.fill(new Rectangle2D.Double(128, 128, 512, 640));
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.draw(new Rectangle2D.Double(128, 128, 512, 640));
		g2.setPaint(Color.white);
		g2.fill(new Rectangle2D.Double(384, 256, 512, 640));
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.draw(new Rectangle2D.Double(384, 256, 512, 640));
	}
}
