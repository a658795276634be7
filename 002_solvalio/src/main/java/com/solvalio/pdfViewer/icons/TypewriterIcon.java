/*
 * Fills a T from two bars, then strokes a cursor line beside it, all in one colour.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A letter T with a cursor: typewriter text written on the page.
 */
public class TypewriterIcon extends AnnotationIcon {

	public TypewriterIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.fill(new Rectangle2D.Double(192, 160, 576, 128));
		g2.fill(new Rectangle2D.Double(416, 160, 128, 704));
		g2.setStroke(new BasicStroke(60));
		g2.draw(new Line2D.Double(800, 544, 800, 864));
	}
}
