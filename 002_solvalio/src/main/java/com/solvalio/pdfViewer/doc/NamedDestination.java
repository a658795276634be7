/*
 * Holds a page with the view parsed from its destination array, keeping only the coordinates that
 * the fit type uses; every other coordinate keeps its absent value.
 */
package com.solvalio.pdfViewer.doc;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfViewer.resources.FormOptions;

/**
 * A destination resolved to its page and view: the page, and the fit type with its coordinates
 * as FormOptions.parseDestination reads them (fit types FormOptions.FIT_XYZ, FIT, FIT_H, ...;
 * x and y in page units from the top left, -1 when absent; the scale as a fraction, -1 or 0 when
 * absent).
 */
public class NamedDestination {
	private IPDFPage page;
	private int fitType;
	private int x = -1;
	private int y = -1;
	private double scale = -1;

	/**
	 * @param page
	 *            the target page, null when only the view is known
	 * @param view
	 *            the fit type followed by its parameters: {XYZ, left, top, zoom}, {Fit},
	 *            {FitH, top}, {FitV, left}, {FitB}, {FitBH, top}, {FitBV, left}
	 */
	public NamedDestination(IPDFPage page, double[] view) {
		this.page = page;
		// The array must be at least as long as its fit type needs: four entries for XYZ, two for
		// the H and V types, and one otherwise.
		fitType = (int) view[0];
		switch (fitType) {
			case FormOptions.FIT_XYZ:
				// The casts truncate toward zero, so a left of 72.9 is kept as 72.
				x = (int) view[1];
				y = (int) view[2];
				scale = view[3];
				break;
			case FormOptions.FIT_H:
			case FormOptions.FIT_BH:
				// For {FIT_H, 700}, y becomes 700 while x and scale stay at -1.
				y = (int) view[1];
				break;
			case FormOptions.FIT_V:
			case FormOptions.FIT_BV:
				x = (int) view[1];
				break;
			// Fit, FitB and any unknown type keep x, y and scale at -1.
			default:
				break;
		}
	}

	public IPDFPage getPage() {
		return page;
	}

	public int getFitType() {
		return fitType;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public double getScale() {
		return scale;
	}
}
