/*
 * Gives shape annotation components a properties popup and a way to rebuild their appearance. The
 * constructor keeps the viewer bean so that the popup built later receives it. updateStamp
 * regenerates the annotation's appearance and then refreshes, so the view is redrawn even when
 * regeneration fails.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.PopupMenu;
import com.solvalio.pdf.annotations.actions.ShapeAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.util.DebugLog;

import java.awt.geom.Point2D;

/**
 * Base class for annotation components whose popup menu is a PropertiesPopup.
 */
public abstract class EditableShapeComponent extends ShapeAnnotationComponent implements AnnotationView {
	
	/**
	 * Set once in the constructor and read when the popup menu is built.
	 */
	private PDFViewerBean viewer = null;
	
	public EditableShapeComponent(BaseAnnotation oAnnotation, Point2D p, PDFViewerBean viewerBean) {
		super (oAnnotation, p, viewerBean);
		viewer = viewerBean;
	}
	
	@Override
	protected PopupMenu createPopupMenu () {
		// The popup receives this component and the viewer passed to the
		// constructor.
		return new PropertiesPopup(annotation, this, true, viewer);
	}

	/**
	 * Brings the view up to date with its annotation: bounds and offsets from the annotation
	 * rectangle, then a repaint.
	 */
	protected void refresh() {
		recomputeOffsets();
		repaint();
	}

	/**
	 * Rebuilds the annotation's appearance (after a change of its rotation, scale or text) and
	 * refreshes the view with the new rectangle. A failure is only logged.
	 */
	public void updateStamp() {
		try {
			annotation.createAppearance();
		} catch (PDFException e) {
			DebugLog.log(e);
		}
		// Runs after a failed regeneration too, so the view follows whatever appearance the
		// annotation currently has.
		refresh();
	}

}
