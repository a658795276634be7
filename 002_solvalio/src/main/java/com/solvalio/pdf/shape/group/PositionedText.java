/*
 * Declares the geometry of text placed on a page (its edges, size, bounds, baseline, ascent, and
 * whether it is vertical or rotated), along with vertical and horizontal comparisons and
 * operations that combine it with other text or with a TextLine, Curve or Path, each yielding a
 * PositionedText.
 */
package com.solvalio.pdf.shape.group;

import java.awt.geom.Rectangle2D;

public interface PositionedText {

    double getLeft();
	double getBottom();
	double getRight();
	double getTop();
	double getWidth();
	double getHeight();
	Rectangle2D getBoundingRect();
	Rectangle2D getOuterBounds();

	double getBaseline();
	double getAscent();

	boolean isVertical();
	boolean isRotated();
	
	int compareVertical(PositionedText that);
	
	int compareHorizontal(PositionedText that);
	
	PositionedText subtract(PositionedText sub);
	
	PositionedText mergedWith(PositionedText that);
	
	PositionedText clipTo(TextLine clip);
	
	PositionedText clipWith(TextLine clip);
	
	PositionedText intersectWith(Curve clip);
	
	PositionedText unionWith(Curve clip);

	PositionedText splitAt(Path clip);
	
	PositionedText joinWith(Path clip);

	PositionedText expandTo(PositionedText next, Rectangle2D extend);

	PositionedText shrinkTo(PositionedText next, Rectangle2D extend);
}
