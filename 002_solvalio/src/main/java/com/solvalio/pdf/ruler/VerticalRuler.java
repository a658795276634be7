/*
 * Draws the ruler for the y axis. Ticks extend left from the right edge of a strip that is size
 * pixels wide, the page origin and clip range are taken from y coordinates, and the ruler's length
 * follows the root pane's height.
 */
package com.solvalio.pdf.ruler;

import com.solvalio.pdfNotes.PDFNotesBean;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

public class VerticalRuler extends RulerBase {
	public VerticalRuler(PDFNotesBean notesBean) {
		super(notesBean);
	}


	@Override
	public void drawTick(Graphics g, int tickPos, int tickLength, String label) {
		// The tick starts at column size - 1 and runs left by tickLength pixels.
		g.drawLine(size - tickLength - 1, tickPos, size - 1, tickPos);
		if (label != null) {
			float ascent = g.getFontMetrics().getLineMetrics(label, g).getAscent();

			// Fraction labels are stacked so they fit the narrow strip. The numerator sits one
			// ascent below the tick and the denominator one further ascent below. A bar at the
			// denominator's width is drawn just under the numerator's baseline, and each part is
			// centred in the component's width.
			if (label.indexOf ("/") != -1) {
				String[] parts = label.split("/");
				
				Rectangle2D stringBounds = g.getFontMetrics().getStringBounds(parts[0], g);
				int x = (getWidth() - (int) stringBounds.getWidth()) / 2;
				g.drawString(parts[0], x, (int) (tickPos + ascent));
				
				stringBounds = g.getFontMetrics().getStringBounds(parts[1], g);
				x = (getWidth() - (int) stringBounds.getWidth()) / 2;
				g.drawString(parts[1], x, (int) (tickPos + ascent * 2));
				g.drawLine (x, (int) (tickPos + ascent + 1), (int)(x + stringBounds.getWidth()), (int)(tickPos + ascent + 1));
			} else {
				Rectangle2D stringBounds = g.getFontMetrics().getStringBounds(label, g);
				// Whole-number labels are centred one pixel left of centre, with their top at the
				// tick.
				int x = (getWidth() - (int) stringBounds.getWidth()) / 2 - 1;

				g.drawString(label, x, (int) (tickPos + g.getFontMetrics().getLineMetrics(label, g).getAscent()));
			}
		}
	}


	@Override
	public int getPageOrigin() {
		return getPageView().getY();
	}


	@Override
	public double getClipStart(Graphics g) {
		return g.getClipBounds().getY();
	}


	@Override
	public double getClipEnd(Graphics g) {
		return g.getClipBounds().getY() + g.getClipBounds().getHeight();
	}


	@Override
	public int getRulerBreadth() {
		return size;
	}


	@Override
	public int getRulerLength() {
		return getNotesBean().getRootPane().getHeight();
	}


	@Override
	public void drawMarker(Graphics g, Point mousePoint) {
		// The marker is a full-width tick at the mouse y, with no label.
		drawTick(g, (int) mousePoint.getY(), size, null);
	}
}
