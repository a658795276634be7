/*
 * Paints a grid of four rows and three columns: a white sheet, then the top headerRows rows
 * shaded, then the border and grid lines stroked over both.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A grid of cells with the header rows shaded: a table.
 */
public class TableIcon extends ScalableIcon {
	private final int headerRows;

	/**
	 * @param headerRows the number of header rows shaded, of four
	 */
	public TableIcon(int size, int headerRows) {
		this.size = size;
		this.headerRows = headerRows;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(Color.white);
		g2.fill(new Rectangle2D.Double(96, 160, 832, 704));
		// 704 / 4 gives 176 units per row; with headerRows 1, the shade covers y 160 to 336.
		int rowHeight = 704 / 4;
		g2.setPaint(enabled ? new Color(0xC8D8F0) : new Color(0xE0E0E0));
		// Math.min caps the shade at the four rows drawn; headerRows 0 gives a zero-height
		// rectangle and shades nothing.
		g2.fill(new Rectangle2D.Double(96, 160, 832, rowHeight * Math.min(headerRows, 4)));
		g2.setStroke(new BasicStroke(40, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.draw(new Rectangle2D.Double(96, 160, 832, 704));
		for (int i = 1; i < 4; i++) {
			g2.draw(new Line2D.Double(96, 160 + i * rowHeight, 928, 160 + i * rowHeight));
		}
		for (int i = 1; i < 3; i++) {
			// Integer division puts the column lines at 96 + 277 = 373 and 96 + 554 = 650.
			g2.draw(new Line2D.Double(96 + i * 832 / 3, 160, 96 + i * 832 / 3, 864));
		}
	}
}
