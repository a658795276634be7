/*
 * Edits a polyline annotation on a page view and switches between perimeter and plain polyline
 * behaviour based on the annotation's dimension intent. isComplete reads that intent, and the
 * measurement flag, property-dialog flag, minimum size and dialog title all follow from it.
 * setComplete sends the open measurement dialog the last segment's angle and scaled length, plus
 * the polyline's total length. contains maps a point from view coordinates through the parent
 * PageView to page coordinates before hit-testing the segments. createFor builds a new editor for
 * the annotation's source at the viewer's current zoom.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.measure.MeasurementController;
import com.solvalio.pdfNotes.settings.PerimeterTool;
import com.solvalio.pdfNotes.settings.PolylineTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.geom.Point2D;

/**
 * Editor of a polyline annotation; a polyline with the dimension intent is a perimeter
 * measurement, whose length the measurement dialog shows while it is drawn.
 */
public class PolygonShape extends VertexShapeEditor {
	/**
	 * Only complete (dimension-intent) polylines start with the shared PerimeterTool setting.
	 */
	private boolean showMeasurement = isComplete() ? PerimeterTool.isShowMeasurement() : false;

	public PolygonShape(PolyLineAnnotation annotation, Point2D location, PDFViewerBean viewer) {
		super(annotation, location, viewer);
	}

	@Override
	public boolean getShowMeasurement() {
		return showMeasurement;
	}

	/**
	 * Also writes the shared PerimeterTool default, so later perimeters inherit the choice.
	 */
	@Override
	public void setShowMeasurement(boolean b) {
		showMeasurement = b;
		// The shared default is written on every call, so toggling a plain polyline also changes
		// the default that later perimeters start with.
		PerimeterTool.setShowMeasurement(b);
	}

	@Override
	public void refreshVertices() {
		((PolyLineAnnotation) annotation).revalidateRectangle();
	}

	@Override
	public boolean isComplete() {
		return ((PolyLineAnnotation) annotation).isIntentDimension();
	}

	/**
	 * While a perimeter is drawn, the measurement dialog shows the direction and length of the
	 * segment being drawn and the length of the whole polyline, in the scale's units.
	 */
	@Override
	public void setComplete(boolean complete) {
		// Nothing is updated when there is no controller or its dialog is hidden.
		MeasurementController mc = getDimensionController();
		if (mc != null && mc.isDialogVisible()) {
			PolyLineAnnotation pla = (PolyLineAnnotation) annotation;
			Vertices vertices = getVertices2();
			// The angle and segment distance need at least two vertices; with one or none, only
			// the perimeter is updated. For vertices (0,0) and (3,4) with both factors equal to 1,
			// the distance is 5.
			if (complete && vertices.getVertexCount() > 1) {
				Point2D ptStart = vertices.getVertex(vertices.getVertexCount() - 2);
				Point2D ptEnd = vertices.getVertex(vertices.getVertexCount() - 1);

				mc.updateAngle(ptStart.getX(), ptStart.getY(), ptEnd.getX(), ptEnd.getY());
				// x is scaled by getFirstX and y by getLength before the distance is taken, so the
				// two axes can use different factors. With factors 2 and 1, the vertices (0,0) and
				// (3,4) give sqrt(36 + 16), about 7.21.
				double sx = pla.getFirstX();
				double sy = pla.getLength();
				mc.updateDistance(Point2D.distance(ptStart.getX() * sx, ptStart.getY() * sy, ptEnd.getX() * sx, ptEnd.getY() * sy));
			}
			// The total length is refreshed on every call while the dialog is visible, even when
			// complete is false.
			mc.updatePerimeter(pla.computeLength());
		}
	}

	@Override
	public boolean isShowPropDialog() {
		// Perimeters and plain polylines keep separate settings, held in PerimeterTool and
		// PolylineTool.
		if (isComplete()) {
			return PerimeterTool.isShowPropDialog();
		}
		return PolylineTool.isShowPropDialog();
	}

	@Override
	public Dimension getMinimumAnnotSize() {
		if (isComplete()) {
			return PerimeterTool.getMinimumAnnotSize();
		}
		return PolylineTool.getMinimumAnnotSize();
	}

	/**
	 * A polyline is not filled, so only its segments (and its handles while it is selected) take
	 * the point.
	 */
	@Override
	public boolean contains(int x, int y) {
		// x and y are relative to this view, so points outside its width and height are rejected
		// before any transform.
		if (x < 0 || y < 0 || x >= getBounds().width || y >= getBounds().height) {
			return false;
		}

		// Adding the bounds origin gives parent coordinates; the inverse transform and the page's
		// display offset then give the page coordinates that hitTest expects.
		Point2D.Double pt = new Point2D.Double(x + getBounds().x, y + getBounds().y);
		((PageView) getParent()).getInverseTransform().transform(pt, pt);
		pt.x += ((PageView) getParent()).getPage().getDisplayX();
		pt.y += ((PageView) getParent()).getPage().getDisplayY();

		// containsPoint receives the original view-relative x and y, not the page point.
		return hitTest(pt) || (isSelected() && containsPoint(x, y));
	}

	@Override
	public int showProperties(Window owner, boolean undoable) {
		String title = Messages.LocalizedStrings.getString(isComplete() ? "Perimeter" : "Polyline") + " - " //$NON-NLS-1$ //$NON-NLS-2$
				+ com.solvalio.pdfNotes.resources.Resources.Messages.getString("AnnotationProperties"); //$NON-NLS-1$

		PolylinePropertiesController dialog = new PolylinePropertiesController();
		PdfPage page = (PdfPage) getPage();
		// Without a page, index 0 is passed to the dialog.
		int pageIndex = 0;
		if (page != null) {
			pageIndex = page.getPageIndex();
		}
		return dialog.showEditDialog(owner, viewer, pageIndex, undoable, (PolyLineAnnotation) annotation, title);
	}

	@Override
	public AnnotationView createFor(PDFNotesBean source, PageView pageView) {
		// Returns null when the annotation has no source, so callers must handle a missing view.
		BaseAnnotation annot = getAnnotation().getSource();
		if (annot != null) {
			// The new editor starts at the origin and uses the given bean as its viewer.
			PolygonShape ps = new PolygonShape((PolyLineAnnotation) annot, new Point2D.Double(0, 0), source);
			// getScale2D is a percentage, so 150 becomes a zoom of 1.5.
			ps.setZoom(source.getScale2D() / 100.0);
			return ps;
		}
		return null;
	}
}
