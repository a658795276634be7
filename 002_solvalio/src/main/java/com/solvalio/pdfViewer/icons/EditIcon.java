/*
 * Fills a pencil body as one five-point polygon, then strokes a 40-unit white line from (224, 640)
 * to (384, 800), which marks off the triangle ending at (160, 864) as the tip. The line must come
 * after the fill, or the fill would cover it.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * A pencil: edit the selected item.
 */
public class EditIcon extends ScalableIcon {

	public EditIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? fillColor : disabledColor);
		GeneralPath pencil = new GeneralPath();
		pencil.moveTo(160, 864);
		pencil.lineTo(224, 640);
		pencil.lineTo(704, 160);
		pencil.lineTo(864, 320);
		pencil.lineTo(384, 800);
		pencil.closePath();
		g2.fill(pencil);
		g2.setPaint(Color.white);
		g2.setStroke(new BasicStroke(40));
		g2.draw(new Line2D.Double(224, 640, 384, 800));
	}
}
