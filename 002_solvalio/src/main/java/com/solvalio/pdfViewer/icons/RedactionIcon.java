/*
 * Same geometry as RedactIcon, but the four lines use the inherited foregroundColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A black bar over lines of text: an area marked for redaction.
 */
public class RedactionIcon extends AnnotationIcon {

	public RedactionIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(60, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		// The 213 step gives lines at 192, 405, 618 and 831; the black bar drawn next covers the
		// middle two.
		for (int y = 192; y <= 832; y += 213) {
			g2.draw(new Line2D.Double(128, y, 896, y));
		}
		g2.setPaint(enabled ? Color.black : disabledColor);
		g2.fill(new Rectangle2D.Double(224, 352, 576, 320));
	}
}
