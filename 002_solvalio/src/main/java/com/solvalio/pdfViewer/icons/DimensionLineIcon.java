/*
 * Strokes a horizontal line with vertical ticks at x 128 and 896, then fills a triangle at each
 * end. Each triangle's tip touches a tick and its 192-unit base sits 192 units inward, so the
 * arrows point outward. Fill ignores the 70-unit stroke, so the heads keep their exact outline.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * A line with measure ticks at both ends: a measured distance.
 */
public class DimensionLineIcon extends AnnotationIcon {

	public DimensionLineIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(70, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.draw(new Line2D.Double(128, 512, 896, 512));
		g2.draw(new Line2D.Double(128, 320, 128, 704));
		g2.draw(new Line2D.Double(896, 320, 896, 704));
		GeneralPath left = new GeneralPath();
		left.moveTo(128, 512);
		left.lineTo(320, 416);
		left.lineTo(320, 608);
		left.closePath();
		g2.fill(left);
		GeneralPath right = new GeneralPath();
		right.moveTo(896, 512);
		right.lineTo(704, 416);
		right.lineTo(704, 608);
		right.closePath();
		g2.fill(right);
	}
}
