/*
 * Undoes and redoes a vertex drag by swapping the vertex between its current location and the one
 * held in other. The edit must be created after the drag, while the vertex sits at its end point,
 * so the first undo keeps that end point and restores the start. After each swap the annotation
 * refits its rectangle and revalidates, its selectable component recomputes offsets and updates,
 * and the viewer receives a change event for the annotation's page.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.DimensionAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.awt.geom.Point2D;
import java.text.MessageFormat;

/**
 * One vertex of a polyline or polygon moved by its handle, recorded after the drag: undo puts the
 * vertex back at the point it had when the drag began, redo where the drag left it.
 */
public class VertexMoveEdit extends BaseEdit {
	private final DimensionAnnotation annotation;
	private final int index;
	private final PDFViewerBean viewer;
	/** The location the next undo or redo gives the vertex. */
	private Point2D.Double other;

	public VertexMoveEdit(DimensionAnnotation annotation, int index, Point2D start, PDFViewerBean viewer) {
		this.annotation = annotation;
		this.index = index;
		this.viewer = viewer;
		// Copied, so the saved start keeps its value even if the caller's point changes later.
		this.other = new Point2D.Double(start.getX(), start.getY());
	}

	@Override
	public void undoEdit() {
		swap();
	}

	@Override
	public void redoEdit() {
		swap();
	}

	/**
	 * Example: start (10, 10), dragged to (30, 40). Undo holds (30, 40) and puts the vertex at
	 * (10, 10). Redo holds (10, 10) and puts it back at (30, 40).
	 */
	private void swap() {
		Vertices vertices = annotation.getVertices();
		int last = vertices.getVertexCount() - 1;
		Point2D vertex = vertices.getVertex(index);
		Point2D.Double now = new Point2D.Double(vertex.getX(), vertex.getY());
		// A polygon's ring is closed by a copy of its first vertex, which moves with it.
		if (index == 0 && last > 0 && PdfUtil.pointsEqual(vertex, vertices.getVertex(last)))
			vertices.getVertex(last).setLocation(other);
		// The closing test above reads the vertex before this move; afterwards it would no longer
		// equal the last vertex.
		vertex.setLocation(other);
		vertices.setModified(true);
		other = now;
		// Measured again (a dimension's label) and its rectangle refitted, then shown.
		annotation.revalidateRectangle();
		annotation.revalidate();
		if (annotation.getComponent() instanceof SelectableAnnotationComponent) {
			((SelectableAnnotationComponent) annotation.getComponent()).recomputeOffsets();
			((SelectableAnnotationComponent) annotation.getComponent()).annotUpdated();
		}
		viewer.documentChanged(new DocumentEvent(null, 12, annotation.getPageIndex(), annotation));
	}

	@Override
	public String getEditName() {
		String name = super.getEditName();
		// Falls back to the formatted "ChangeAnnotation" message with the annotation's default
		// subject when no name was set.
		return name != null ? name : MessageFormat.format(Messages.getString("ChangeAnnotation"), annotation.getDefaultSubject()); //$NON-NLS-1$
	}
}
