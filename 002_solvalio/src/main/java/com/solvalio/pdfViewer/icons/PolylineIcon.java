/*
 * Strokes the zigzag of PolylineDimensionIcon, 90 wide and with no dots, in the inherited
 * cachedColor when enabled.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * An open line of three segments: a polyline annotation, in the annotation's colour.
 */
public class PolylineIcon extends AnnotationIcon {

	/**
	 * Skips setAnnotationColor, so cachedColor keeps whatever value AnnotationIcon gives it.
	 */
	public PolylineIcon(int size) {
		this.size = size;
	}

	/**
	 * @param color the colour of the annotation, or null for the default
	 */
	public PolylineIcon(int size, Color color) {
		this.size = size;
		setAnnotationColor(color);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(90, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? cachedColor : disabledColor);
		GeneralPath path = new GeneralPath();
		// Left open, so only the three segments are drawn.
		path.moveTo(128, 832);
		path.lineTo(320, 256);
		path.lineTo(608, 608);
		path.lineTo(896, 192);
		g2.draw(path);
	}
}
