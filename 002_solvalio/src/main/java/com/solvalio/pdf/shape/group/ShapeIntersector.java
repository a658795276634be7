/*
 * A ShapeVisitor that walks a SearchableText's groups, lines and paths in order and adds each
 * placed text the shape touches to a list the caller owns.
 */
package com.solvalio.pdf.shape.group;

import java.awt.Shape;
import java.util.List;

/**
 * Collects the placed texts of laid-out text that a shape touches, in reading order.
 */
public class ShapeIntersector implements ShapeVisitor {
	private List<PlacedText> found;
	private Shape shape;

	public ShapeIntersector(List<PlacedText> found, Shape shape) {
		this.found = found;
		this.shape = shape;
	}

	public void visitSearchableText(SearchableText text) {
		for (LineGroup group : text.getLines()) {
			for (TextLine line : group.getTextLines()) {
				for (Path path : line.getPaths()) {
					PlacedText placed = path.getPlacedText();
					// The test uses the bounding rectangle of the text's shape; texts already in
					// the list, including ones added before this visit, are not added twice.
					if (!found.contains(placed) && shape.intersects(placed.getShape().getBounds2D()))
						found.add(placed);
				}
			}
		}
	}
}
