/*
 * Paints a handle, then a lens over it, then a sign in the lens: a minus bar, with a vertical bar
 * added when zoomIn is set. describe tells the two variants apart by name.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * Magnifying glass with a plus (zoom in) or a minus (zoom out) in its lens.
 */
public class ZoomIcon extends AbstractIcon {
	private final boolean zoomIn;

	public ZoomIcon(int size, boolean zoomIn) {
		this.size = size;
		this.zoomIn = zoomIn;
	}

	@Override
	public String describe() {
		// Appending "In" or "Out" gives the two variants different names.
		return super.describe() + (zoomIn ? "In" : "Out");
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		// Handle, from the lower right of the lens to the corner.
		g2.setPaint(enabled ? grayColor : disabledColor);
		g2.setStroke(new BasicStroke(150, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The handle is drawn before the lens, so the lens fill covers its inner end.
		g2.draw(new Line2D.Float(640, 640, 920, 920));

		// Lens: a white glass in a ring of the fill colour.
		Ellipse2D lens = new Ellipse2D.Float(96, 96, 576, 576);
		g2.setPaint(Color.WHITE);
		g2.fill(lens);
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.setStroke(new BasicStroke(96));
		g2.draw(lens);

		// Butt caps keep each bar at exactly 240 to 528, which is 144 units either side of the
		// lens centre at 384.
		g2.setStroke(new BasicStroke(96, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		g2.draw(new Line2D.Float(240, 384, 528, 384));
		if (zoomIn)
			g2.draw(new Line2D.Float(384, 240, 384, 528));
	}
}
