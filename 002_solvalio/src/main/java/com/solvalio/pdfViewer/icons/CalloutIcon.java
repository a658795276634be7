/*
 * Strokes a box, a pointer line with a short foot, and three text lines, all in foregroundColor
 * with a 60-unit round stroke. Unlike CaretIcon, it never uses the annotation colour.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A text box with a pointer line: a callout annotation.
 */
public class CalloutIcon extends AnnotationIcon {

	public CalloutIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(60, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.draw(new Rectangle2D.Double(384, 128, 512, 448));
		g2.draw(new Line2D.Double(384, 448, 128, 864));
		g2.draw(new Line2D.Double(128, 864, 256, 864));
		// y takes 256, 352 and 448, so the three text lines fit inside the box, which runs from
		// 128 to 576.
		for (int y = 256; y <= 448; y += 96) {
			g2.draw(new Line2D.Double(480, y, 800, y));
		}
	}
}
