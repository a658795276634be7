/*
 * Strokes the pentagon of PolygonDimensionIcon, 90 wide and without corner dots, in the inherited
 * cachedColor when enabled.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * A pentagon: a polygon annotation, in the annotation's colour.
 */
public class PolygonIcon extends AnnotationIcon {

	/**
	 * @param color the colour of the annotation, or null for the default
	 */
	public PolygonIcon(int size, Color color) {
		this.size = size;
		// The colour goes through the inherited setAnnotationColor; drawIcon reads only
		// cachedColor, never the color argument itself.
		setAnnotationColor(color);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(90, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? cachedColor : disabledColor);
		GeneralPath path = new GeneralPath();
		path.moveTo(192, 832);
		path.lineTo(128, 384);
		path.lineTo(512, 128);
		path.lineTo(896, 384);
		path.lineTo(832, 832);
		path.closePath();
		g2.draw(path);
	}
}
