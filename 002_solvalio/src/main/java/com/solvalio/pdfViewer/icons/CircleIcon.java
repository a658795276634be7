/*
 * Strokes one ellipse outline in cachedColor, or in disabledColor when disabled. The 800 by 640
 * ellipse at (112, 192) is centred on (512, 512), and the 90-unit stroke reaches 45 units past it
 * on each side, to x 67 and 957.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 * An ellipse: a circle annotation, in the annotation's colour.
 */
public class CircleIcon extends AnnotationIcon {

	public CircleIcon(int size) {
		this.size = size;
	}

	/**
	 * @param color the colour of the annotation, or null for the default
	 */
	public CircleIcon(int size, Color color) {
		this.size = size;
		setAnnotationColor(color);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(90, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? cachedColor : disabledColor);
		g2.draw(new Ellipse2D.Double(112, 192, 800, 640));
	}
}
