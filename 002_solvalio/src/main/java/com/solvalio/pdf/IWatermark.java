package com.solvalio.pdf;

import java.awt.Graphics2D;

/**
 * A mark that a host program has painted over every page of a document, on screen and in print.
 */
public interface IWatermark {
	/**
	 * Paints the mark over a page.
	 * 
	 * @param g2d the graphics of the page, in page points with the origin at the top left corner
	 *            of the page's visible area
	 * @param rotation the rotation of the page as shown, in degrees clockwise
	 * @param pageIndex the 0-based index of the page
	 * @param offsetX the left edge of the page's visible area in page points
	 * @param offsetY the top edge of the page's visible area in page points
	 */
	public void drawWatermark(Graphics2D g2d, int rotation, int pageIndex, int offsetX, int offsetY);
}
