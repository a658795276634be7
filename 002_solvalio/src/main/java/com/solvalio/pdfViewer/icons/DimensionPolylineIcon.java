/*
 * Strokes an open three-segment path and fills a 160-unit dot on each of its four vertices. Each
 * ellipse starts 80 units above and left of its vertex, so (48, 752) centres the first dot on
 * (128, 832); moving a vertex means moving its dot's corner by the same amount.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * An open line of three segments with its vertices marked: a measured path.
 */
public class DimensionPolylineIcon extends AnnotationIcon {

	public DimensionPolylineIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(70, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		GeneralPath path = new GeneralPath();
		path.moveTo(128, 832);
		path.lineTo(320, 256);
		path.lineTo(608, 608);
		path.lineTo(896, 192);
		g2.draw(path);
		g2.fill(new Ellipse2D.Double(48, 752, 160, 160));
		g2.fill(new Ellipse2D.Double(240, 176, 160, 160));
		g2.fill(new Ellipse2D.Double(528, 528, 160, 160));
		g2.fill(new Ellipse2D.Double(816, 112, 160, 160));
	}
}
