/*
 * Strokes an open chevron whose apex at (512, 672) points down, in fillColor when enabled and
 * disabledColor otherwise.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * An arrow head pointing down: go to the next match.
 */
public class NextOccurrenceIcon extends ScalableIcon {

	public NextOccurrenceIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(120, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? fillColor : disabledColor);
		// Without closePath only the two arms are drawn. It is PreviousOccurrenceIcon's chevron
		// flipped about y 512, with 352 and 672 swapped.
		GeneralPath arrow = new GeneralPath();
		arrow.moveTo(224, 352);
		arrow.lineTo(512, 672);
		arrow.lineTo(800, 352);
		g2.draw(arrow);
	}
}
