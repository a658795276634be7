/*
 * Strokes a 270-degree arc and fills a triangular head at its top end. describe adds "CW" or
 * "CCW", so the two directions get different names.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;

/**
 * A three-quarter circle arrow turning clockwise, or counterclockwise, for rotating the pages.
 */
public class RotateIcon extends AbstractIcon {
	private final boolean clockwise;

	public RotateIcon(int size, boolean clockwise) {
		this.size = size;
		this.clockwise = clockwise;
	}

	@Override
	public String describe() {
		return super.describe() + (clockwise ? "CW" : "CCW");
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		// The translate followed by the scale maps each x to 1024 - x, so the head's tip at 720
		// lands at 304 and the arrow turns the other way.
		if (!clockwise) {
			// The counterclockwise arrow is the clockwise one mirrored about the vertical centre.
			g2.translate(1024, 0);
			g2.scale(-1, 1);
		}
		g2.setPaint(enabled ? fillColor : disabledColor);
		// Butt caps leave the arc's top end square under the head. The arc is centred at (512,
		// 544) with radius 320, so its top lies at (512, 224).
		g2.setStroke(new BasicStroke(112, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		// From the top, round by the left and the bottom to the right side of the circle.
		g2.draw(new Arc2D.Float(192, 224, 640, 640, 90, 270, Arc2D.OPEN));

		// The arrow head at the top of the circle, pointing right.
		GeneralPath head = new GeneralPath();
		// The head spans y 80..368, centred on the arc's top at 224, and is much taller than the
		// 112-wide stroke.
		head.moveTo(512, 80);
		head.lineTo(720, 224);
		head.lineTo(512, 368);
		head.closePath();
		g2.fill(head);
	}
}
