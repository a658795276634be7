/*
 * Exchanges a callout free-text annotation's rectangle, inner rectangle and arrow with stored
 * values, so each call of swapState flips between the two states. The annotation must be a
 * FreeTextCallout and its component a SelectableAnnotationComponent.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.geom.Rectangle2D;

public class ResizeAnnotationUndoable extends ResizeBoundsEdit {

	private double[] arrow = null;
	private Rectangle2D innerRect = null;

	public ResizeAnnotationUndoable(BaseAnnotation annotation, Rectangle2D bounds, Rectangle2D innerRect, double[] arrow, PDFViewerBean bean) {
		super(annotation, bounds, bean);

		this.innerRect = innerRect;
		this.arrow = arrow;
	}
	
	@Override
	protected void swapState() {
		// The current values are cloned before the stored ones are set, so the kept copies do not
		// share objects with the annotation.
		Rectangle2D tmp = (Rectangle2D) annotation.getRectangle().clone();
		annotation.setRectangle(bounds);
		bounds = tmp;
		Rectangle2D tmpInnerRect = (Rectangle2D) (((FreeTextCallout)annotation).getInnerRect()).clone();
		double[] tmpArrow = (((FreeTextCallout)annotation).getArrow()).clone();
		((FreeTextCallout)annotation).setArrowAndInnerRect(arrow, innerRect);
		innerRect = tmpInnerRect;
		arrow = tmpArrow;
		
		((SelectableAnnotationComponent) annotation.getComponent()).recomputeOffsets();
		annotation.getComponent().repaint();
		fireAnnotationChanged();
	}
}
