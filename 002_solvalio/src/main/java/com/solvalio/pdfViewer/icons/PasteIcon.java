/*
 * Fills a brown board and a clip, then a white page over the board's lower right, and strokes the
 * page's border.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A clipboard with a page: paste.
 */
public class PasteIcon extends ScalableIcon {

	public PasteIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? new Color(0xB08040) : disabledColor);
		g2.fill(new RoundRectangle2D.Double(160, 160, 576, 736, 64, 64));
		g2.setPaint(enabled ? fillColor : disabledColor);
		// The clip spans 320..576 across and sits on the board's top edge at 160, reaching above
		// it to 96.
		g2.fill(new Rectangle2D.Double(320, 96, 256, 128));
		// The page stays white when disabled; only the board, the clip and the border dim.
		g2.setPaint(Color.white);
		g2.fill(new Rectangle2D.Double(448, 384, 448, 544));
		g2.setStroke(new BasicStroke(50));
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.draw(new Rectangle2D.Double(448, 384, 448, 544));
	}
}
