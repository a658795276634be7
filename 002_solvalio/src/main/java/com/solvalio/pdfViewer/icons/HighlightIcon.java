/*
 * Fills a band, then two text bars over it. When disabled the band becomes a fixed light gray
 * rather than disabledColor, while the bars take disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A line of text on a yellow band: highlighted text.
 */
public class HighlightIcon extends AnnotationIcon {

	public HighlightIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? new Color(0xFFE200) : new Color(0xD0D0D0));
		g2.fill(new Rectangle2D.Double(96, 256, 832, 512));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.fill(new Rectangle2D.Double(192, 416, 640, 96));
		g2.fill(new Rectangle2D.Double(192, 576, 448, 96));
	}
}
