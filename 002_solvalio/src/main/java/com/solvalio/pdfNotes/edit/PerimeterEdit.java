/*
 * Adds a polyline made from a polygon's vertices to the polygon's page, optionally removing the
 * polygon, and reverses this on undo. The perimeter is built once, on the first redo, and the same
 * object is added again on later redos. The page index is taken from the polygon at construction,
 * before any removal clears its page, and every add and remove uses it.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.undo.BaseEdit;

/**
 * A perimeter measurement made from an area measurement: the polygon's vertices become a polyline
 * dimension (PolygonAnnotation.toPolyLine) on the same page. Created, the perimeter is added beside
 * the polygon; converted, it takes the polygon's place. Undo takes the perimeter off the page and,
 * after a conversion, puts the polygon back.
 */
public class PerimeterEdit extends BaseEdit {
	private final PolygonAnnotation polygon;
	/** True: the polygon is replaced by the perimeter; false: the perimeter is added beside it. */
	private final boolean convert;
	private final PDFNotesBean bean;
	private final int pageIndex;
	private PolyLineAnnotation perimeter;

	public PerimeterEdit(PolygonAnnotation polygon, boolean convert, PDFNotesBean bean) {
		this.polygon = polygon;
		this.convert = convert;
		this.bean = bean;
		// Read here because remove later sets the polygon's page to null.
		this.pageIndex = polygon.getPageIndex();
	}

	@Override
	public void redoEdit() throws PDFException {
		// Made only once, so that undo and every later redo handle the same annotation object.
		if (perimeter == null)
			perimeter = polygon.toPolyLine();
		// For a conversion, the polygon leaves the page before the perimeter is added in its
		// place.
		if (convert)
			remove(polygon);
		bean.addAnnotation(perimeter, pageIndex, true);
	}

	@Override
	public void undoEdit() throws PDFException {
		// Undo reverses redo's order: the perimeter leaves first, then the polygon returns.
		remove(perimeter);
		if (convert)
			bean.addAnnotation(polygon, pageIndex, true);
	}

	/**
	 * Takes the annotation off the page, clearing its page link so it can be added again.
	 */
	private void remove(BaseAnnotation annotation) throws PDFException {
		annotation.getDictionary().removeEntry("P"); //$NON-NLS-1$
		annotation.setPage((PDFPage) null);
		bean.removeAnnotation(annotation, pageIndex);
	}

	@Override
	public String getEditName() {
		String name = super.getEditName();
		return name != null ? name : Messages.getString(convert ? "ConvertToPerimeter" : "CreatePerimeter"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
