package com.solvalio.pdfNotes.icons;

import com.solvalio.pdfViewer.icons.ScalableIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * The "cannot place here" cursor: a red circle crossed by a slash, on a white halo so that it
 * shows on any page, drawn in the 1024-unit space.
 */
public class CircleCursorImage extends ScalableIcon {

	public CircleCursorImage(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		Ellipse2D circle = new Ellipse2D.Double(192, 192, 640, 640);
		// The slash runs from upper left to lower right at 45 degrees, inside the circle.
		Line2D slash = new Line2D.Double(286, 286, 738, 738);

		g2.setPaint(Color.white);
		g2.setStroke(new BasicStroke(192));
		g2.draw(circle);
		g2.draw(slash);

		g2.setPaint(enabled ? new Color(0xcc0000) : disabledColor);
		g2.setStroke(new BasicStroke(96));
		g2.draw(circle);
		g2.draw(slash);
	}
}
