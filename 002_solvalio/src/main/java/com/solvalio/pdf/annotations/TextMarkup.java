/*
 * Declares a markup annotation built on a Vector of point arrays, one per quadrilateral, from
 * which its rectangle, covered area, outline path and the page text under it are derived.
 */
package com.solvalio.pdf.annotations;

import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.dom.IPDFPage;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * A text markup annotation: highlight, underline, squiggly or strike out over QuadPoints.
 */
public interface TextMarkup extends Annotation {

	public int getMarkupType();

	public Vector<Point2D[]> getQuadList();

	public void setQuadList(Vector<Point2D[]> quads);

	public void setRectangleFromQuads();

	public String getIntent();

	public boolean isStrikeOutEdit();

	public boolean isViewable();

	public Shape getQuadArea();

	public Shape getQuadPath();

	public String getText(IPDFPage page) throws PDFPermissionException;

	public boolean isTextMarkup();
}
