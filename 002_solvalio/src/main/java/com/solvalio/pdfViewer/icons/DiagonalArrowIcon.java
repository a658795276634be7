/*
 * Strokes a shaft from lower left to upper right and fills a triangular head at its end, both in
 * cachedColor. The shaft stops at (800, 224), inside the head triangle, whose tip at (880, 144)
 * lies beyond it. The one-argument constructor leaves the annotation colour as inherited.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * An arrow pointing up and right: an arrow line annotation, in the annotation's colour.
 */
public class DiagonalArrowIcon extends AnnotationIcon {

	public DiagonalArrowIcon(int size) {
		this.size = size;
	}

	/**
	 * @param color the colour of the annotation, or null for the default
	 */
	public DiagonalArrowIcon(int size, Color color) {
		this.size = size;
		setAnnotationColor(color);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(100, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? cachedColor : disabledColor);
		g2.draw(new Line2D.Double(192, 832, 800, 224));
		GeneralPath head = new GeneralPath();
		head.moveTo(880, 144);
		head.lineTo(832, 480);
		head.lineTo(544, 192);
		head.closePath();
		g2.fill(head);
	}
}
