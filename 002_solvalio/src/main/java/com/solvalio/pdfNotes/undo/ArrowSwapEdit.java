/*
 * Holds a callout annotation's outer rectangle, inner rectangle and arrow points, and swaps them
 * with the annotation's current values on each applyChange call. Two calls in a row therefore
 * restore the first state, after which the callout component's shape is rebuilt, repainted and the
 * view updated.
 */
package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.annotations.text.Annotation2;
import com.solvalio.pdf.annotations.text.CalloutAnnotation;
import com.solvalio.pdf.annotations.textfield.CalloutComponent;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.geom.Rectangle2D;

public class ArrowSwapEdit extends AnnotationEdit {
	
	private double arrow[] = null;
	private Rectangle2D innerRect = null;
	
	public ArrowSwapEdit(Annotation2 annotation, Rectangle2D rectangle, Rectangle2D innerRect, double arrow[], PDFViewerBean bean) {
		super(annotation, rectangle, bean);
		this.innerRect = innerRect;
		this.arrow = arrow;
	}
	
	@Override
	protected void applyChange() {
		// The current rectangle is cloned before it is replaced, so the swap keeps the old
		// geometry as a separate object for the next call.
		Rectangle2D tmpRectangle = (Rectangle2D) annotation.getRectangle().clone();
		annotation.setRectangle(rectangle);
		rectangle = tmpRectangle;
		
		Rectangle2D tmpInner = (Rectangle2D) ((CalloutAnnotation) annotation).getInnerRect().clone();
		// The arrow array is cloned like the rectangles, so the stored points stay apart from the
		// annotation's own array.
		double tmpArrow[] = (double[]) ((CalloutAnnotation) annotation).getArrow().clone();
		((CalloutAnnotation) annotation).setCallout(arrow, innerRect);
		innerRect = tmpInner;
		arrow = tmpArrow;
		
		((CalloutComponent) annotation.getComponent()).updateShape();
		annotation.getComponent().repaint();
		
		updateView();
	}

}
