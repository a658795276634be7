package com.solvalio.pdf.shape.group;

import com.solvalio.pdf.TextSelection;
import com.solvalio.util.DebugLog;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A selection given by a start and end position in owner. Text, shape and quads are computed on
 * first use and cached, so later changes to the owner are not reflected.
 */
public class TextSelectionImpl implements TextSelection {
	private SearchableText owner;
	private Item.Position startPosition;
	private Item.Position endPosition;

	private String text;
	private Shape selectionShape;
	private Vector<Point2D[]> quadrilaterals;
	private double height;

	public TextSelectionImpl(SearchableText owner, Point2D start, Point2D end) {
		this.owner = owner;
		
		Item.Position[] range = owner.rangeBetween(start, end);
		this.startPosition = range[0];
		this.endPosition = range[1];
	}

	public TextSelectionImpl(SearchableText owner, Point2D gesture) {
		this.owner = owner;
		
		Item.Position pos = owner.positionAt(gesture.getX(), gesture.getY(), false);
		try {
			Item.Position[] range = owner.rangeAt(pos);
			// A null range leaves both positions null; the collect calls then run with null
			// bounds.
			if (range != null) {
				assert range[0] != null && range[1] != null;
				startPosition = range[0];
				this.endPosition = range[1];
			}
		} catch (AbstractShape.ShapeException e) {
			if (DebugLog.isEnabled())
				e.printStackTrace();
		}

	}

	public TextSelectionImpl(SearchableText owner, Item.Position start, Item.Position end) {
		this.owner = owner;

		startPosition = start;
		endPosition = end;
	}

	/*
	 * Get the selected text
	 */
	@Override
	public String getText() {
		if (text == null) {
			text = computeText();
		}

		return text;
	}

	/*
	 * Build quadrilaterals from selection range
	 */
	private Vector<Point2D[]> computeQuadrilaterals() {

		Item.QuadCollector collector = new Item.QuadCollector();
		try {
			owner.collectQuads(collector, startPosition, endPosition);
		} catch (AbstractShape.ShapeException e) {
			if (DebugLog.isEnabled())
				e.printStackTrace();
		}
		// Transform PDF coordinates to page coordinates
		AffineTransform t = owner.getPageTransform();
		// Transforms in place, so the cached quads hold page coordinates.
		if (t != null) {
			for (Point2D.Double[] quad : (Vector<Point2D.Double[]>) (Vector) collector.quads) {
				for (int j = 0; j < quad.length; j++) {
					t.transform(quad[j], quad[j]);
				}
			}
		}

		Item.MetricsCollector metrics = new Item.MetricsCollector();
		try {
			owner.collectMetrics(metrics, startPosition, endPosition);
		} catch (AbstractShape.ShapeException e) {
			if (DebugLog.isEnabled())
				e.printStackTrace();
		}
		// Height is only set as a side effect of computing quads; getHeight forces that first.
		height = metrics.height;
		
		return collector.quads;
	}
	
	/*
	 * Get the quadrilaterals of the selected text in view coordinates.
	 * 
	 * @see com.solvalio.pdf.TextSelection#getQuadrilaterals()
	 * @deprecated				Replaced by getViewQuadrilaterals()
	 */
	@Override
	@Deprecated
	public Vector<Point2D[]> getQuadrilaterals() {
		return new Vector<Point2D[]>(getViewQuadrilaterals());
	}

	/*
	 * Build text collector from selection range
	 */
	private String computeText() {

		Item.TextCollector collector = new Item.TextCollector();
		try {
			owner.collectText(collector, startPosition, endPosition);
		} catch (AbstractShape.ShapeException e) {
			if (DebugLog.isEnabled())
				e.printStackTrace();
		}

		return collector.text.toString();
	}

	/*
	 * Build outline from selection range
	 */
	private Shape computeSelectionShape() {

		Item.OutlineCollector collector = new Item.OutlineCollector();
		try {
			owner.collectOutline(collector, startPosition, endPosition);
		} catch (AbstractShape.ShapeException e) {
			if (DebugLog.isEnabled())
				e.printStackTrace();
		}

		// Like computeQuadrilaterals, a null page transform leaves the outline untransformed.
		AffineTransform t = owner.getPageTransform();
		if (t == null)
			return collector.outline;
		return t.createTransformedShape(collector.outline);
	}

	/**
	 * Get the selection shape in view coordinates. This method is now
	 * deprecated. Call getViewSelectionShape() for same result.
	 * 
	 * @return			selection shape in view coordinates
	 * 
	 * {@link com.solvalio.pdf.TextSelection#getSelectionShape()}
	 * @deprecated		Replaced by getViewSelectionShape()
	 */
	@Override
	@Deprecated
	public Shape getSelectionShape() {
		return getViewSelectionShape();
	}

	/**
	 * Get height of the text selection.
	 * 
	 * @return			height
	 */
	public double getHeight() {
		getPDFQuadrilaterals();
		return height;
	}

	/**
	 * Return true if selection shape is empty. This method
	 * operates on the PDF shape only.
	 * 
	 * @return			true if selection shape is empty
	 */
	public boolean isEmpty2() {
		// Uses the integer bounds, so a selection thinner than one unit can still count as
		// non-empty.
		return getPDFSelectionShape().getBounds().isEmpty();
	}

	@Override
	public List<Point2D[]> getPDFQuadrilaterals() {
		if (quadrilaterals == null) {
			quadrilaterals = computeQuadrilaterals();
		}
		return quadrilaterals;
	}

	@Override
	public List<Point2D[]> getViewQuadrilaterals() {
		AffineTransform toPage = owner.getViewToPageTransform();
		List<Point2D[]> list = new ArrayList<Point2D[]>();
		for (Point2D[] 	points: getPDFQuadrilaterals()) {
			// A new array per quad so the cached page-space quads are left unchanged.
			Point2D[] p = new Point2D[points.length];
			for (int i = 0; i < points.length; i++) {
				p[i] = toPage.transform(points[i], null);
			}
			list.add(p);
		}
		return list;
	}

	@Override
	public Shape getPDFSelectionShape() {
		if (selectionShape == null) {
			selectionShape = computeSelectionShape();
		}
		return selectionShape;
	}

	@Override
	public Shape getViewSelectionShape() {
		Shape s = getPDFSelectionShape();
		AffineTransform transform = owner.getViewToPageTransform();
		return transform.createTransformedShape(s);
	}
}
