package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.actions.PopupMenu;
import com.solvalio.pdf.annotations.actions.ShapeAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.geom.Point2D;

/**
 * Base class for annotation components whose popup menu is a PropertiesPopup.
 */
public abstract class AnnotationComponent2 extends ShapeAnnotationComponent implements AnnotationView {
	
	private PDFViewerBean viewer = null;
	
	public AnnotationComponent2(BaseAnnotation oAnnotation, Point2D p, PDFViewerBean viewerBean) {
		super (oAnnotation, p, viewerBean);
		viewer = viewerBean;
	}
	
	@Override
	protected PopupMenu createPopupMenu () {
		// The popup receives this component and the viewer passed to the
		// constructor.
		PopupMenu menu = new PropertiesPopup(annotation, this, true, viewer);
		return menu;
	}

}
