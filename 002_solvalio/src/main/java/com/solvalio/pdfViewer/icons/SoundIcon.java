/*
 * Fills a speaker body, then strokes two arcs to its right as sound waves, all in foregroundColor
 * or disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * A loudspeaker: a sound annotation.
 */
public class SoundIcon extends AnnotationIcon {

	public SoundIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		GeneralPath speaker = new GeneralPath();
		speaker.moveTo(128, 384);
		speaker.lineTo(320, 384);
		speaker.lineTo(576, 160);
		speaker.lineTo(576, 864);
		speaker.lineTo(320, 640);
		speaker.lineTo(128, 640);
		speaker.closePath();
		g2.fill(speaker);
		g2.setStroke(new BasicStroke(60, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// Each arc runs from -60 to +60 degrees, the right side of its ellipse: the first is
		// centred at (640, 512) and the second, larger one at (688, 512), so it lies further out.
		g2.draw(new java.awt.geom.Arc2D.Double(512, 320, 256, 384, -60, 120, java.awt.geom.Arc2D.OPEN));
		g2.draw(new java.awt.geom.Arc2D.Double(480, 192, 416, 640, -60, 120, java.awt.geom.Arc2D.OPEN));
	}
}
