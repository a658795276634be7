/*
 * Draws two notes, the back one first so the front note's fill covers the overlap. Each note is
 * filled before it is outlined, so its outline stays visible over its own fill. When disabled the
 * fills turn white instead of disabledColor, so only the outlines carry the gray.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Two overlapping notes: a group of comments.
 */
public class GroupIcon extends AnnotationIcon {

	public GroupIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? new Color(0xFFE880) : Color.white);
		g2.fill(new Rectangle2D.Double(320, 128, 576, 512));
		g2.setStroke(new BasicStroke(50, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.draw(new Rectangle2D.Double(320, 128, 576, 512));
		g2.setPaint(enabled ? new Color(0xFFF4C0) : Color.white);
		g2.fill(new Rectangle2D.Double(128, 384, 576, 512));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.draw(new Rectangle2D.Double(128, 384, 576, 512));
	}
}
