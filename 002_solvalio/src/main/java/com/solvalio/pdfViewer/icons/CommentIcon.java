/*
 * Fills a speech bubble in fillColor and draws two white text lines over it. The rounded body and
 * the triangular tail are merged into one Area first, so they fill as a single shape; the tail's
 * top edge at y 640 lies inside the body, which reaches y 704. The white lines come after the fill
 * so they show on top.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.BasicStroke;

/**
 * A speech bubble with lines of text in it: the comments of a document.
 */
public class CommentIcon extends AbstractIcon {

	public CommentIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		Area bubble = new Area(new RoundRectangle2D.Float(96, 128, 832, 576, 160, 160));
		GeneralPath tail = new GeneralPath();
		tail.moveTo(256, 640);
		tail.lineTo(256, 928);
		tail.lineTo(512, 640);
		tail.closePath();
		bubble.add(new Area(tail));
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(bubble);

		g2.setPaint(Color.WHITE);
		g2.setStroke(new BasicStroke(80, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(new Line2D.Float(256, 320, 768, 320));
		g2.draw(new Line2D.Float(256, 512, 640, 512));
	}
}
