/*
 * Describes one page for painting, printing and text search. paintPage and getTextWithCursors
 * share one space: unrotated, with the crop box's top left at the origin and y going down. The
 * boxes and getDisplayX, Y, Width and Height are in default user space, with y going up. A
 * user-space point (px, py) therefore lies at (px - getDisplayX(), getDisplayY() +
 * getDisplayHeight() - py); with a crop box from (0, 0) to (612, 792), the point (100, 700) lies
 * at (100, 92).
 */
package com.solvalio.pdf.dom;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotations.Annotation;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.util.Vector;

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

	/**
	 * The other boxes are in the same default user space as getDisplayX and getDisplayY; only the
	 * crop box decides what is shown.
	 */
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

	/**
	 * The annotations of the page, in the order of its /Annots.
	 */
	public Vector<Annotation> getAnnotations() throws PDFException;

	/**
	 * The text between two points of the page's display before rotation (crop box top left at
	 * the origin, y going down), as a mouse selects it; null when no text lies between them.
	 */
	public TextSelection getTextWithCursors(Point2D start, Point2D end) throws PDFException;

	/**
	 * Every occurrence of the text on the page, with its position and the words around it.
	 */
	public Vector<TextPositionWithContext> findTextWithContext(String searchText, boolean matchCase, boolean wholeWords)
			throws PDFException;
}
