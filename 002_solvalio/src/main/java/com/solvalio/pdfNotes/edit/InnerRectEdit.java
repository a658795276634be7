/*
 * Supplies the inner rectangle of a callout free-text annotation to the TextChangeEdit it extends;
 * the annotation must be a FreeTextCallout.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.annotations.actions.AbstractAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;

import java.awt.geom.Rectangle2D;

public class InnerRectEdit extends TextChangeEdit {

	public InnerRectEdit(FreeTextAnnotation annotation, String oldText, String newText, Rectangle2D bounds) {
		super(annotation, oldText, newText, bounds);
	}

	@Override
	protected Rectangle2D getInnerRect2() {
		return ((FreeTextCallout) annotation).getInnerRect();
	}

	/**
	 * After the rectangle is set, the component's layout is updated so that the display follows
	 * the new value.
	 */
	@Override
	protected void setInnerRect2(Rectangle2D innerRect) {
		((FreeTextCallout) annotation).setInnerRect(innerRect);
		((AbstractAnnotationComponent) annotation.getComponent()).updateLayout();
	}

}
