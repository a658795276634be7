/*
 * Strokes a 768 by 640 rectangle 90 wide in the inherited cachedColor, or in disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A rectangle: a square annotation, in the annotation's colour.
 */
public class SquareIcon extends AnnotationIcon {

	/**
	 * @param color the colour of the annotation, or null for the default
	 */
	public SquareIcon(int size, Color color) {
		this.size = size;
		setAnnotationColor(color);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(90, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? cachedColor : disabledColor);
		// The stroke is centred on the edges, so the drawn frame reaches from 83 to 941 across and
		// from 147 to 877 down.
		g2.draw(new Rectangle2D.Double(128, 192, 768, 640));
	}
}
