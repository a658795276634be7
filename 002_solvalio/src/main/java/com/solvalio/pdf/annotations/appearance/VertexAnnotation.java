package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.annotations.Vertices;

/**
 * An annotation drawn through a list of vertices (a polygon or a polyline), whose points an
 * editor moves, adds and removes directly.
 */
public interface VertexAnnotation {

	/**
	 * The vertices themselves, not a copy.
	 */
	public Vertices getVertices();

	/**
	 * Fits the rectangle to the vertices again after they changed.
	 */
	public void revalidateRectangle();
}
