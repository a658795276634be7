/*
 * Draws the ruler for the x axis. Ticks rise from the bottom row of a strip that is size pixels
 * tall, labels sit just right of their tick with their baseline at the font ascent, and the page
 * origin and clip range are taken from x coordinates.
 */
package com.solvalio.pdf.ruler;

import com.solvalio.pdfNotes.PDFNotesBean;

import java.awt.Graphics;
import java.awt.Point;

public class HorizontalRuler extends RulerBase {
	public HorizontalRuler(PDFNotesBean notesBean) {
		super(notesBean);
	}


	@Override
	public void drawTick(Graphics graphics, int tickPos, int tickLength, String label) {
		// The tick runs up from row size - 1 by tickLength pixels, so a tick of full length spans
		// the whole strip.
		graphics.drawLine(tickPos, size - 1, tickPos, size - tickLength - 1);
		
		if (label != null)
			graphics.drawString(label, tickPos + labelGap, (int) graphics.getFontMetrics().getLineMetrics(label, graphics).getAscent());
	}


	@Override
	public int getPageOrigin() {
		return getPageView().getX();
	}
	
	
	@Override
	public double getClipStart(Graphics graphics) {
		return graphics.getClipBounds().getX();
	}
	

	
	@Override
	public double getClipEnd(Graphics graphics) {
		return graphics.getClipBounds().getX() + graphics.getClipBounds().getWidth();
	}
	

	@Override
	public int getRulerBreadth() {
		return getNotesBean().getRootPane().getWidth();
	}



	@Override
	public int getRulerLength() {
		return size;
	}

	
	@Override
	public void drawMarker(Graphics graphics, Point mousePoint) {
		// The pointer marker is drawn as a full-height tick at the mouse x, with no label.
		drawTick(graphics, (int)mousePoint.getX(), size, null);
	}
}
