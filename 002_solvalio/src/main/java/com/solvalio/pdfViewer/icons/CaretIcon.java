/*
 * Strokes a text line in foregroundColor and an open caret below it in the annotation colour, both
 * with a 70-unit round stroke.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * A caret under a line of text: text to insert.
 */
public class CaretIcon extends AnnotationIcon {

	public CaretIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(70, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.draw(new Line2D.Double(128, 384, 896, 384));
		// Only the caret takes cachedColor, so setAnnotationColor changes this part alone.
		g2.setPaint(enabled ? cachedColor : disabledColor);
		GeneralPath caret = new GeneralPath();
		caret.moveTo(320, 896);
		caret.lineTo(512, 512);
		caret.lineTo(704, 896);
		g2.draw(caret);
	}
}
