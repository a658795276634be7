package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdfNotes.dialogs.ScaledDimensionAnnotation;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.geom.Rectangle2D;

/**
 * Undoable change to a line annotation. With bounds it swaps the end points, and with null bounds
 * it swaps the leader length. The component must be a ScaledDimensionAnnotation.
 */
public class AnnotationChangeEdit extends ResizeBoundsEdit {

	private double savedValue = 0;

	public AnnotationChangeEdit(BaseAnnotation annotation, Rectangle2D bounds, PDFViewerBean bean) {
		super(annotation, bounds, bean);
	}

	public AnnotationChangeEdit(BaseAnnotation annotation, double savedValue, PDFViewerBean bean) {
		super(annotation, null, bean);
		this.savedValue = savedValue;
	}

	@Override
	protected void swapState() {
		if (bounds != null) {
			double x1 = ((LineAnnotation) annotation).getX1();
			double x2 = ((LineAnnotation) annotation).getX2();
			double y1 = ((LineAnnotation) annotation).getY1();
			double y2 = ((LineAnnotation) annotation).getY2();

			// bounds holds the end points as (x1, y1, x2, y2)
			((LineAnnotation) annotation).setCoordinates(bounds.getX(), bounds.getWidth(), bounds.getY(), bounds.getHeight());
			// Stores the replaced end points in the same packed order. For example, a line from
			// (10,20) to (110,20) is saved as x=10, y=20, width=110, height=20.
			bounds = new Rectangle2D.Double(x1, y1, x2, y2);
		} else {

			// The current value is kept so that the next swap restores it.
			double tempSavedValue = ((LineAnnotation) annotation).getLeaderLength();

			((LineAnnotation) annotation).setLeaderLength(savedValue);
			savedValue = tempSavedValue;
		}

		((ScaledDimensionAnnotation) annotation.getComponent()).refreshAll();
		((ScaledDimensionAnnotation) annotation.getComponent()).updateDimensionLabel();
		fireAnnotationChanged();
	}

}
