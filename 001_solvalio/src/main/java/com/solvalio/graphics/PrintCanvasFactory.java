package com.solvalio.graphics;

import com.solvalio.pdf.PDFException;

import java.awt.Graphics2D;

/**
 * Makes the pages that a printer such as the RTF page printer draws on, one canvas per page, in
 * the order they are asked for.
 */
public interface PrintCanvasFactory {

	/**
	 * A page that is drawn on through its graphics.
	 */
	public interface PrintCanvas {
		/**
		 * The graphics that draw on this page, with 0,0 at its top-left corner, in points.
		 */
		Graphics2D getGraphics();
	}

	/**
	 * A new, blank page of the given size in points, following the pages made before.
	 */
	PrintCanvas createCanvas(double width, double height) throws PDFException;
}
