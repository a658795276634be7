package com.solvalio.pdfNotes.icons;

import com.solvalio.pdfViewer.icons.AbstractIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Base of the icons of the commands that arrange selected annotations (align, distribute, same
 * size, stacking order): boxes standing for the annotations, in the fill colour, and guide lines
 * and arrows in the foreground colour, drawn in the 1024-unit space.
 */
abstract class ArrangeIcon extends AbstractIcon {
	protected static final Color guideColor = new Color(0x404040);

	protected ArrangeIcon(int size) {
		this.size = size;
	}

	/**
	 * A box standing for an annotation, filled and outlined.
	 */
	protected void box(Graphics2D g2, boolean enabled, double x, double y, double w, double h) {
		Rectangle2D r = new Rectangle2D.Double(x, y, w, h);
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(r);
		g2.setPaint(enabled ? guideColor : disabledColor);
		g2.setStroke(new BasicStroke(24));
		g2.draw(r);
	}

	/**
	 * A guide line from (x1, y1) to (x2, y2).
	 */
	protected void guide(Graphics2D g2, boolean enabled, double x1, double y1, double x2, double y2) {
		g2.setPaint(enabled ? guideColor : disabledColor);
		g2.setStroke(new BasicStroke(48, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(new java.awt.geom.Line2D.Double(x1, y1, x2, y2));
	}

	/**
	 * A double-headed arrow from (x1, y1) to (x2, y2), along one axis.
	 */
	protected void arrow(Graphics2D g2, boolean enabled, double x1, double y1, double x2, double y2) {
		guide(g2, enabled, x1, y1, x2, y2);
		double head = 96;
		if (y1 == y2) {
			guide(g2, enabled, x1, y1, x1 + head, y1 - head);
			guide(g2, enabled, x1, y1, x1 + head, y1 + head);
			guide(g2, enabled, x2, y2, x2 - head, y2 - head);
			guide(g2, enabled, x2, y2, x2 - head, y2 + head);
		} else {
			guide(g2, enabled, x1, y1, x1 - head, y1 + head);
			guide(g2, enabled, x1, y1, x1 + head, y1 + head);
			guide(g2, enabled, x2, y2, x2 - head, y2 - head);
			guide(g2, enabled, x2, y2, x2 + head, y2 - head);
		}
	}
}
