package com.solvalio.pdf.dom;

import com.solvalio.pdf.PrintSettings;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;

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

	/**
	 * The order of moving through the annotations of the page with the tab key: "R" by rows,
	 * "C" by columns, "S" by the structure of the document; null when the page gives none.
	 */
	public String getTabbingOrder();

	/**
	 * Paints the page at one unit a point: the top left corner of its crop box at the origin, y
	 * going down, before the page's rotation.
	 */
	public void paintPage(Graphics2D g2d);

	/**
	 * Prints the page into the imageable area of format, turned and fitted as settings ask.
	 */
	public void printPage(Graphics2D g2d, PageFormat format, PrintSettings settings);
}
