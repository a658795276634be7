/*
 * Fills a red disc, or disabledColor, then strokes a white cross over it that stays white when
 * disabled.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * A cross in a red disc: a comment rejected.
 */
public class RejectedIcon extends AnnotationIcon {

	public RejectedIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? new Color(0xC83232) : disabledColor);
		g2.fill(new Ellipse2D.Double(96, 96, 832, 832));
		g2.setPaint(Color.white);
		g2.setStroke(new BasicStroke(110, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// Both strokes run 160 each way from the centre (512, 512), well inside the disc's 416
		// radius.
		g2.draw(new Line2D.Double(352, 352, 672, 672));
		g2.draw(new Line2D.Double(672, 352, 352, 672));
	}
}
