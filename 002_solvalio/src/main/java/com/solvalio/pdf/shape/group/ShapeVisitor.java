/*
 * Callback interface that AbstractShape.accept takes; ShapeIntersector implements it.
 */
package com.solvalio.pdf.shape.group;

/**
 * Visits the shapes of laid-out text.
 */
public interface ShapeVisitor {
	void visitSearchableText(SearchableText text);
}
