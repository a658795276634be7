/*
 * Holds one piece of found text with its outline, quadrilaterals and width, all in the space of
 * the laid-out text, and turns it into a position on the page. transformQuads maps every
 * quadrilateral corner through a transform into fresh points. toTextPositionWithContext uses it
 * with the page transform, pairs the result with the outline in page space, and adds a transform
 * that takes page space to the view.
 */
package com.solvalio.pdf.shape.group;

import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.util.DebugLog;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Text found in laid-out text: the text, its outline and quadrilaterals (in the space of the
 * laid-out text) and its width.
 */
public class TextMatch {
	private String text;
	private Shape shape;
	private double width;
	/**
	 * Each array holds the corners of one quadrilateral; the list is stored as passed, not copied.
	 */
	private List<Point2D[]> quads;

	public TextMatch(String text, Shape shape, double width, List<Point2D[]> quads) {
		this.text = text;
		this.shape = shape;
		this.width = width;
		this.quads = quads;
	}

	public String text() {
		return text;
	}

	public Shape shape() {
		return shape;
	}

	public double width() {
		return width;
	}

	public List<Point2D[]> quads() {
		return quads;
	}

	/**
	 * The quadrilaterals moved by a transform, as new points.
	 */
	public List<Point2D[]> transformQuads(AffineTransform transform) {
		List<Point2D[]> result = new ArrayList<Point2D[]>();
		for (Point2D[] quad : quads) {
			Point2D[] q = new Point2D[quad.length];
			for (int i = 0; i < quad.length; i++)
				q[i] = transform.transform(quad[i], null);
			result.add(q);
		}
		return result;
	}

	/**
	 * The match as a position on its page, without text around it: its outline and quadrilaterals
	 * in page space (through the page transform) and shown through the view transform.
	 */
	public TextPositionWithContext toTextPositionWithContext(AffineTransform viewTransform, AffineTransform pageTransform,
			int pageNumber) {
		AffineTransform viewFromPage;
		try {
			// Undoing the page transform and then applying the view takes page-space points back
			// to laid-out space and then onto the view.
			viewFromPage = pageTransform.createInverse();
			viewFromPage.preConcatenate(viewTransform);
		} catch (NoninvertibleTransformException e) {
			viewFromPage = viewTransform;
			DebugLog.report(new RuntimeException(e));
		}
		return new TextPositionWithContext(pageNumber, "", text, "", pageTransform.createTransformedShape(shape),
				transformQuads(pageTransform), quads, viewFromPage);
	}
}
