/*
 * Strokes one diagonal from (160, 864) to (864, 160), 100 units wide with round caps, in
 * cachedColor. The caps reach 50 units past each end, so the line covers 110 to 914 on each axis.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

/**
 * A slanted line: a line annotation, in the annotation's colour.
 */
public class LineIcon extends AnnotationIcon {

	/**
	 * @param color the colour of the annotation, or null for the default
	 */
	public LineIcon(int size, Color color) {
		this.size = size;
		setAnnotationColor(color);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(100, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? cachedColor : disabledColor);
		g2.draw(new Line2D.Double(160, 864, 864, 160));
	}
}
