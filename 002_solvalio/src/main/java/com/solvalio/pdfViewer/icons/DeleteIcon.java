/*
 * Strokes a red cross of two diagonals 140 units wide. The round caps extend 70 units past each
 * end, so the cross covers about 186 to 838 on both axes. The red is fixed, and disabledColor
 * replaces it when disabled.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

/**
 * A red cross: delete the selected items.
 */
public class DeleteIcon extends ScalableIcon {

	public DeleteIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(140, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? new Color(0xC83232) : disabledColor);
		g2.draw(new Line2D.Double(256, 256, 768, 768));
		g2.draw(new Line2D.Double(768, 256, 256, 768));
	}
}
