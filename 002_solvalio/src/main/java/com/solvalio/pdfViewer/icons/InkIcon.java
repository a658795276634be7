/*
 * Strokes one wavy curve of three cubic segments in cachedColor. The highlighter flag picks the
 * stroke: 220 units at half opacity, or 90 units fully opaque.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * A free hand stroke: an ink annotation, in the annotation's colour. As a highlighter it is a wide, light stroke.
 */
public class InkIcon extends AnnotationIcon {
	/**
	 * Stays false with the one-argument constructor, which also leaves the annotation colour as
	 * inherited.
	 */
	private boolean highlighter = false;

	public InkIcon(int size) {
		this.size = size;
	}

	/**
	 * @param color the colour of the annotation, or null for the default
	 * @param highlighter true for a highlighter's wide, light stroke
	 */
	public InkIcon(int size, Color color, boolean highlighter) {
		this.size = size;
		setAnnotationColor(color);
		this.highlighter = highlighter;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		if (highlighter) {
			g2.setStroke(new BasicStroke(220, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// SRC_OVER at alpha 0.5 blends the stroke half into what lies under it. The path is
			// drawn in one call, so parts of the curve that cross are not blended twice.
			g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.5f));
		} else {
			g2.setStroke(new BasicStroke(90, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		}
		g2.setPaint(enabled ? cachedColor : disabledColor);
		GeneralPath path = new GeneralPath();
		path.moveTo(128, 768);
		path.curveTo(256, 256, 384, 256, 448, 512);
		path.curveTo(512, 768, 640, 768, 704, 448);
		path.curveTo(752, 224, 832, 224, 896, 320);
		g2.draw(path);
	}
}
