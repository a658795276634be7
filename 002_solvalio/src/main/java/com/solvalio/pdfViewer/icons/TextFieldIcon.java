/*
 * Paints a white box, strokes its border, then draws a vertical cursor line inside it.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * An entry box with a cursor: a text field.
 */
public class TextFieldIcon extends ScalableIcon {

	public TextFieldIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(Color.white);
		g2.fill(new Rectangle2D.Double(96, 288, 832, 448));
		g2.setStroke(new BasicStroke(50, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.draw(new Rectangle2D.Double(96, 288, 832, 448));
		// The cursor spans 384 to 640, centred on the middle of the box at 512 (288 + 448 / 2).
		g2.draw(new Line2D.Double(256, 384, 256, 640));
	}
}
