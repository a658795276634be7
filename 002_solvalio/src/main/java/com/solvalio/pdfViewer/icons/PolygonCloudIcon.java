package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * A pentagon with a scalloped (cloudy) border, in the annotation's colour.
 */
public class PolygonCloudIcon extends AnnotationIcon {

	/**
	 * @param color the colour of the annotation, or null for the default
	 */
	public PolygonCloudIcon(int size, Color color) {
		this.size = size;
		setAnnotationColor(color);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(60, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? cachedColor : disabledColor);
		java.awt.geom.Area cloud = new java.awt.geom.Area();
		double[] xs = { 192, 128, 512, 896, 832 };
		double[] ys = { 832, 384, 128, 384, 832 };
		GeneralPath inner = new GeneralPath();
		inner.moveTo(xs[0], ys[0]);
		for (int i = 0; i < xs.length; i++) {
			double x0 = xs[i], y0 = ys[i];
			double x1 = xs[(i + 1) % xs.length], y1 = ys[(i + 1) % xs.length];
			inner.lineTo(x1, y1);
			// three scallops on each side
			for (int k = 0; k < 3; k++) {
				double cx = x0 + (x1 - x0) * (k + 0.5) / 3;
				double cy = y0 + (y1 - y0) * (k + 0.5) / 3;
				cloud.add(new java.awt.geom.Area(new Ellipse2D.Double(cx - 88, cy - 88, 176, 176)));
			}
		}
		inner.closePath();
		cloud.add(new java.awt.geom.Area(inner));
		g2.draw(cloud);
	}
}
