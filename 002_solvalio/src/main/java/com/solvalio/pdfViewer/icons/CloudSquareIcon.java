/*
 * Strokes the outline of the union of a 576-unit square and sixteen 192-unit circles in
 * foregroundColor, giving a scalloped square that does not follow the annotation colour.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * A rectangle with a scalloped (cloudy) border.
 */
public class CloudSquareIcon extends AnnotationIcon {

	public CloudSquareIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(60, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		java.awt.geom.Area cloud = new java.awt.geom.Area();
		for (int i = 0; i < 4; i++) {
			// For i = 0 to 3 the circles start at 128, 320, 512 and 704, so their centres fall at
			// 224, 416, 608 and 800: the square's corners and two points between them.
			cloud.add(new java.awt.geom.Area(new Ellipse2D.Double(128 + i * 192, 128, 192, 192)));
			cloud.add(new java.awt.geom.Area(new Ellipse2D.Double(128 + i * 192, 704, 192, 192)));
			cloud.add(new java.awt.geom.Area(new Ellipse2D.Double(128, 128 + i * 192, 192, 192)));
			cloud.add(new java.awt.geom.Area(new Ellipse2D.Double(704, 128 + i * 192, 192, 192)));
		}
		cloud.add(new java.awt.geom.Area(new Rectangle2D.Double(224, 224, 576, 576)));
		g2.draw(cloud);
	}
}
