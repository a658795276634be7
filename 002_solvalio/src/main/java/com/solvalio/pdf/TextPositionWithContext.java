/*
 * Holds a search hit with its surrounding text and answers selection queries for it. The
 * page-space geometry is stored once, and the view-space forms are computed on each call by
 * applying viewTransform; with no transform, the page-space objects are returned as they are. The
 * single-quadrilateral constructor leaves quads null, so getPDFQuadrilaterals wraps that one
 * quadrilateral in a fresh list.
 */
package com.solvalio.pdf;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A search match with the text around it on its page, for showing it in a list of results. It is
 * also the selection of the matched text, so that a viewer can select the match it shows: its
 * shape and quadrilaterals are in page space (the PDF forms), and the view forms are those moved
 * by the view transform it was made with (the same when it was made without one).
 */
public class TextPositionWithContext extends TextPosition implements TextSelection {
	private String beforeText;
	private String afterText;
	/** The quadrilaterals of the match when it has several (one a line), else null. */
	private List<Point2D[]> quads;
	/** From page space to where the page is shown; null when they are the same. */
	private AffineTransform viewTransform;

	public TextPositionWithContext(int pageIndex, String beforeText, String text, String afterText, Shape enclosingShape,
			Point2D[] quadrilateral, double angle) {
		super(text, enclosingShape, quadrilateral, angle, pageIndex);
		this.beforeText = beforeText;
		this.afterText = afterText;
	}

	/**
	 * A match over one or more lines of laid-out text.
	 * 
	 * @param shape
	 *            the outline of the match in page space
	 * @param quads
	 *            its quadrilaterals in page space, one a line; the first is its quadrilateral
	 * @param textQuads
	 *            its quadrilaterals in the space of the text, whose first gives the angle of the
	 *            baseline
	 * @param viewTransform
	 *            from page space to where the page is shown
	 */
	public TextPositionWithContext(int pageIndex, String beforeText, String text, String afterText, Shape shape,
			List<Point2D[]> quads, List<Point2D[]> textQuads, AffineTransform viewTransform) {
		// An empty quads list gives a null quadrilateral; getPDFQuadrilaterals then returns that
		// empty list, not a list holding null.
		super(text, shape, quads.isEmpty() ? null : quads.get(0), baselineAngle(textQuads), pageIndex);
		this.beforeText = beforeText;
		this.afterText = afterText;
		this.quads = quads;
		this.viewTransform = viewTransform;
	}

	/**
	 * The angle of the bottom edge, from bottom left to bottom right; e.g. corners (0,0) and
	 * (10,10) give atan2(10, 10) = π/4. No text quadrilaterals give 0.
	 */
	private static double baselineAngle(List<Point2D[]> quads) {
		if (quads.isEmpty())
			return 0;
		Point2D[] q = quads.get(0);
		return Math.atan2(q[1].getY() - q[0].getY(), q[1].getX() - q[0].getX());
	}

	public String getBeforeText() {
		return beforeText;
	}

	public String getAfterText() {
		return afterText;
	}

	/**
	 * The (1-based) number of the page of the match.
	 */
	public int getPageNumber() {
		// E.g. index 0 gives page 1.
		return getPageIndex() + 1;
	}

	@Override
	@Deprecated
	public Shape getSelectionShape() {
		return getViewSelectionShape();
	}

	@Override
	@Deprecated
	public Vector<Point2D[]> getQuadrilaterals() {
		// Copies into a new Vector to match the older return type.
		return new Vector<Point2D[]>(getViewQuadrilaterals());
	}

	public List<Point2D[]> getPDFQuadrilaterals() {
		if (quads != null)
			return quads;
		List<Point2D[]> single = new ArrayList<Point2D[]>();
		single.add(getQuadrilateral());
		return single;
	}

	public List<Point2D[]> getViewQuadrilaterals() {
		if (viewTransform == null)
			return getPDFQuadrilaterals();
		List<Point2D[]> result = new ArrayList<Point2D[]>();
		for (Point2D[] quad : getPDFQuadrilaterals()) {
			Point2D[] q = new Point2D[quad.length];
			for (int i = 0; i < quad.length; i++)
				q[i] = viewTransform.transform(quad[i], null);
			result.add(q);
		}
		return result;
	}

	public Shape getPDFSelectionShape() {
		return getEnclosingShape();
	}

	public Shape getViewSelectionShape() {
		if (viewTransform == null)
			return getEnclosingShape();
		return viewTransform.createTransformedShape(getEnclosingShape());
	}

	@Override
	public String toString() {
		// Before-text, match and after-text run together with no separator.
		return beforeText + getText() + afterText;
	}
}
