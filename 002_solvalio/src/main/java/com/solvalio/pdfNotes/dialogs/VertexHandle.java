/*
 * Maps one vertex of an annotation between page space and the editor's component space so that a
 * drag can move it. getPosition takes the vertex relative to the origin of the annotation's
 * rectangle and runs it through the editor's transform. setPosition runs the reverse path: from
 * the parent's point to a component point, through the inverse transform, then back to page space
 * by adding the origin again. Every move changes the vertex in place, then has the editor refresh
 * its vertices and recompute its offsets.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.appearance.VertexAnnotation;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.awt.geom.Point2D;

/**
 * The drag handler of one vertex of a polygon, polyline or cloud: the handle sits on the vertex,
 * and dragging it moves the vertex. Vertices are in page space, the handle position in the
 * coordinates of the editor component.
 */
public class VertexHandle extends DragHandler {
	private VertexAnnotation vertexAnnotation;
	private int pointIndex;
	private VertexShapeEditor editor;

	public VertexHandle(VertexAnnotation vertexAnnotation, int pointIndex, VertexShapeEditor editor) {
		super(editor);
		this.vertexAnnotation = vertexAnnotation;
		this.pointIndex = pointIndex;
		this.editor = editor;
	}

	/**
	 * The index of the vertex in the annotation's vertex list.
	 */
	public int getPointIndex() {
		return pointIndex;
	}

	/**
	 * A copy of the vertex, in page space.
	 */
	public Point2D getPoint() {
		// The copy keeps its value when a later drag changes the vertex in place through
		// setLocation.
		Point2D vertex = vertexAnnotation.getVertices().getVertex(pointIndex);
		return new Point2D.Double(vertex.getX(), vertex.getY());
	}

	@Override
	public Point2D getPosition() {
		Point2D vertex = vertexAnnotation.getVertices().getVertex(pointIndex);
		// Example: a vertex at (120, 300) with the rectangle at (100, 250) gives (20, 50), which
		// the editor's transform then takes to component coordinates.
		Point2D.Double p = new Point2D.Double(vertex.getX() - editor.getAnnotation().getRectangle().getX(),
				vertex.getY() - editor.getAnnotation().getRectangle().getY());
		editor.getTransform().transform(p, p);
		return p;
	}

	/**
	 * Puts the vertex at p, a point of the editor's parent (the page view), as the handle's drag
	 * gives it.
	 */
	@Override
	public void setPosition(Point2D p) {
		// The point is first made relative to the editor's own location, undoing the last step of
		// getPosition, before the inverse transform undoes the scaling.
		Point2D.Double vertex = new Point2D.Double(p.getX() - editor.getX(), p.getY() - editor.getY());
		editor.getInverseTransform().transform(vertex, vertex);
		Vertices vertices = vertexAnnotation.getVertices();
		int last = vertices.getVertexCount() - 1;
		// A polygon's ring is closed by a copy of its first vertex, which moves with it.
		boolean closing = pointIndex == 0 && last > 0 && PdfUtil.pointsEqual(vertices.getVertex(0), vertices.getVertex(last));
		// closing is tested before this move; once the first vertex has moved, it would no longer
		// equal the last one.
		vertices.getVertex(pointIndex).setLocation(vertex.getX() + editor.getAnnotation().getRectangle().getX(),
				vertex.getY() + editor.getAnnotation().getRectangle().getY());
		if (closing)
			vertices.getVertex(last).setLocation(vertices.getVertex(0).getX(), vertices.getVertex(0).getY());
		editor.refreshVertices();
		// The editor follows the rectangle the vertices now span, which the next position is
		// taken against.
		editor.recomputeOffsets();
	}
}
