/*
 * Strokes a box and three text lines inside it in foregroundColor. The loop runs y = 384, 544 and
 * 704 and stops because 864 exceeds 704; the lines span x 256 to 768, inside the box's 128 to 896.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A text box: a free text annotation.
 */
public class FreeTextIcon extends AnnotationIcon {

	public FreeTextIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(60, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.draw(new Rectangle2D.Double(128, 192, 768, 640));
		g2.setStroke(new BasicStroke(60, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int y = 384; y <= 704; y += 160) {
			g2.draw(new Line2D.Double(256, y, 768, y));
		}
	}
}
