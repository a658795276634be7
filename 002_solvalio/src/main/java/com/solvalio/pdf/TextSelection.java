/*
 * Implementers answer each geometry query in two spaces, page and display, so a caller picks the
 * pair that matches the coordinates it draws or stores in. All quadrilateral methods share one
 * corner order.
 */
package com.solvalio.pdf;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Vector;

/**
 * Text selected on a page: the text itself, the outline around it and one quadrilateral per
 * piece of it (four corners: bottom left, bottom right, top left, top right). The PDF forms are
 * in page space; the view forms are where the page is shown, and are the same when it is not.
 */
public interface TextSelection {
	public String getText();

	/**
	 * @deprecated replaced by getViewSelectionShape()
	 */
	@Deprecated
	public Shape getSelectionShape();

	/**
	 * @deprecated replaced by getViewQuadrilaterals()
	 */
	@Deprecated
	public Vector<Point2D[]> getQuadrilaterals();

	public List<Point2D[]> getPDFQuadrilaterals();

	public List<Point2D[]> getViewQuadrilaterals();

	public Shape getPDFSelectionShape();

	public Shape getViewSelectionShape();
}
