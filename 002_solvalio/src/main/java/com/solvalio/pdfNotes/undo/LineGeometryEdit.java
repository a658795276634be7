/*
 * Swaps either a line annotation's end points or its length with a stored value, depending on
 * which constructor built the edit. A non-null rectangle selects the point swap; a null rectangle
 * selects the length swap. Either way the wrapping component is re-synced with the annotation and
 * the view updated.
 */
package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.annotations.text.Annotation2;
import com.solvalio.pdf.annotations.text.LineAnnotation;
import com.solvalio.pdfNotes.dialogs.AnnotationWrapper;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.geom.Rectangle2D;

public class LineGeometryEdit extends AnnotationEdit {
	
	/**
	 * Only used when rectangle is null, that is, when the length constructor built the edit.
	 */
	private double savedLength = 0;
	
	public LineGeometryEdit(Annotation2 annotation, Rectangle2D rectangle, PDFViewerBean bean) {
		super(annotation, rectangle, bean);
	}
	
	public LineGeometryEdit(Annotation2 linePolyAnnot, double savedLength, PDFViewerBean bean) {
		super(linePolyAnnot, null, bean);
		this.savedLength = savedLength;
	}
	
	@Override
	protected void applyChange() {
		if (rectangle != null) {
			// the rectangle holds the line points as (x1, y1, x2, y2)
			double x1 = ((LineAnnotation) annotation).getX1();
			double x2 = ((LineAnnotation) annotation).getX2();
			double y1 = ((LineAnnotation) annotation).getY1();
			double y2 = ((LineAnnotation) annotation).getY2();
			
			((LineAnnotation) annotation).setPoints(rectangle.getX(), rectangle.getWidth(), 
					rectangle.getY(), rectangle.getHeight());
			
			// The rectangle's width and height hold x2 and y2, not a size: a line from (10,20) to
			// (30,40) is stored as Rectangle2D.Double(10, 20, 30, 40).
			rectangle = new Rectangle2D.Double(x1, y1, x2, y2);
		} else {
			// The current length is saved before setLength, so the next call can put it back.
			double tmpLength = ((LineAnnotation) annotation).getLength();

			((LineAnnotation) annotation).setLength(savedLength);
			savedLength = tmpLength;
		}
		
		((AnnotationWrapper) annotation.getComponent()).syncWithAnnotation();
		((AnnotationWrapper) annotation.getComponent()).setPageBounds(((AnnotationWrapper) annotation.getComponent()).getPageBounds());
		updateView();
	}
}
