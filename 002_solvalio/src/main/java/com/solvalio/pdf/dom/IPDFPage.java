package com.solvalio.pdf.dom;

import java.awt.geom.Rectangle2D;

/**
 * A page of a document: its boxes in default user space (points), its rotation, and the area
 * that is shown, which is the crop box.
 */
public interface IPDFPage {
	/**
	 * The 0-based index of the page in its document.
	 */
	public int getPageIndex();

	public IPDFDocument getIDocument();

	public Rectangle2D getMediaBox();

	public Rectangle2D getCropBox();

	public Rectangle2D getBleedBox();

	public Rectangle2D getTrimBox();

	public Rectangle2D getArtBox();

	/**
	 * The clockwise rotation of the page when shown: 0, 90, 180 or 270.
	 */
	public int getPageRotation();

	/**
	 * The width of the shown area, before rotation.
	 */
	public double getDisplayWidth();

	/**
	 * The height of the shown area, before rotation.
	 */
	public double getDisplayHeight();

	/**
	 * The left edge of the shown area.
	 */
	public double getDisplayX();

	/**
	 * The bottom edge of the shown area.
	 */
	public double getDisplayY();
}
