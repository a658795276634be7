/*
 * Contract for a single page view that lets the viewer set, read, clear and compute its text
 * selection and switch colour inversion; the two select methods take positions in the view's own
 * coordinates, return a TextSelection and may throw PDFException.
 */
package com.solvalio.pdfViewer;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextSelection;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The view of one page in a PDFViewerBean: its text selection and its colour mode.
 */
public interface IPDFPageView {
	void setTextSelection(TextSelection textSelection);

	/**
	 * Drops the selection.
	 * 
	 * @return the selection that was dropped, or null
	 */
	TextSelection clearTextSelection();

	TextSelection getTextSelection();

	/**
	 * Selects the text between two points of the view, as a text cursor dragged from dp1 to dp2.
	 */
	TextSelection selectTextWithCursors(Point2D dp1, Point2D dp2) throws PDFException;

	/**
	 * Selects the text inside a rectangle of the view.
	 */
	TextSelection selectTextInArea(Rectangle2D selectRect) throws PDFException;

	/**
	 * Whether the page is painted with inverted colours (light text on dark).
	 */
	void setInvertColorsMode(boolean invert);

	boolean isInvertColorsMode();

	PDFViewerBean getViewerBean();
}
