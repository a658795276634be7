/*
 * Strokes a text line in this class's own dark gray constant, then a caret in fillColor below it.
 * The caret is an open path, so only its two sides show; its apex at (512, 512) points up at the
 * line at y 384, 128 units above.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * A caret under a line of text: insert text at a point.
 */
public class InsertTextIcon extends ScalableIcon {
	private static final Color foregroundColor = new Color(0x404040);

	public InsertTextIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(70, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.draw(new Line2D.Double(128, 384, 896, 384));
		g2.setPaint(enabled ? fillColor : disabledColor);
		GeneralPath caret = new GeneralPath();
		caret.moveTo(320, 896);
		caret.lineTo(512, 512);
		caret.lineTo(704, 896);
		g2.draw(caret);
	}
}
