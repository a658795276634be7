/*
 * Runs the text, quad and outline collectors of an AbstractShape over one range, once, when
 * constructed, and keeps their results for reading.
 */
package com.solvalio.pdf.shape.group;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * What a range of laid-out text covers: its text, the outline around it, one quadrilateral for
 * each of its lines, and its width along them.
 */
public class TextFieldContext {
	private String text;
	private Shape shape;
	private List<Point2D[]> quads;
	private double width;

	/**
	 * @throws IllegalArgumentException
	 *             when the positions are not positions of the owner's text
	 */
	public TextFieldContext(AbstractShape owner, Item.Position start, Item.Position end) {
		Item.TextCollector textCollector = new Item.TextCollector();
		Item.QuadCollector quadCollector = new Item.QuadCollector();
		Item.OutlineCollector outlineCollector = new Item.OutlineCollector();
		try {
			owner.collectText(textCollector, start, end);
			owner.collectQuads(quadCollector, start, end);
			owner.collectOutline(outlineCollector, start, end);
		} catch (AbstractShape.ShapeException e) {
			// Range errors become unchecked, so callers such as matchAt need not catch them.
			throw new IllegalArgumentException(e);
		}
		text = textCollector.text.toString();
		// The collectors' objects are kept and returned as they are.
		shape = outlineCollector.outline;
		quads = quadCollector.quads;
		for (Point2D[] quad : quads)
			width += quad[0].distance(quad[1]);
	}

	public String text() {
		return text;
	}

	public Shape shape() {
		return shape;
	}

	public List<Point2D[]> quads() {
		return quads;
	}

	public double width() {
		return width;
	}
}
