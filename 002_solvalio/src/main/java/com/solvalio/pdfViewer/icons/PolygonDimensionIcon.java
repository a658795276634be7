/*
 * Strokes a closed pentagon 70 wide, then fills a dot on each corner, all in foregroundColor or
 * disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * A pentagon with its corners marked: a measured area.
 */
public class PolygonDimensionIcon extends AnnotationIcon {

	public PolygonDimensionIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(70, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		GeneralPath path = new GeneralPath();
		path.moveTo(192, 832);
		path.lineTo(128, 384);
		path.lineTo(512, 128);
		path.lineTo(896, 384);
		path.lineTo(832, 832);
		path.closePath();
		g2.draw(path);
		// Each dot is 160 across and centred on a vertex: (112, 752) plus 80 gives (192, 832).
		// Filling them after the outline keeps the dots on top.
		g2.fill(new Ellipse2D.Double(112, 752, 160, 160));
		g2.fill(new Ellipse2D.Double(48, 304, 160, 160));
		g2.fill(new Ellipse2D.Double(432, 48, 160, 160));
		g2.fill(new Ellipse2D.Double(816, 304, 160, 160));
		g2.fill(new Ellipse2D.Double(752, 752, 160, 160));
	}
}
