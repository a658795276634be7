/*
 * Shows and edits a caret annotation on a page. The constructor wires an AnnotationHandles helper,
 * and setSelected shows or hides its handles. Properties open in CommonPropertiesDialog with this
 * component as the only entry, and createFor builds a new component around a copy of the
 * annotation for another bean.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.actions.ShapeAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.CaretAnnotation;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.settings.CaretTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * The editing component of a caret (insert text) annotation. Like the other text markups it
 * stays where the text is: it is selected and its properties edited, but a drag does not move it.
 */
public class CaretComponent extends ShapeAnnotationComponent implements AnnotationView {
	/**
	 * Kept for two uses: the properties dialog needs it as a PDFNotesBean, and drags need its zoom
	 * scale.
	 */
	private final PDFViewerBean viewer;
	private final AnnotationHandles handles;

	public CaretComponent(CaretAnnotation caret, Point2D origin, PDFViewerBean viewer) {
		super(caret, origin, viewer);
		this.viewer = viewer;
		handles = new AnnotationHandles(this, viewer);
		handles.attachListeners();
	}

	@Override
	public int showProperties(Window owner, boolean undoable) {
		// Carets are edited in the dialog of several annotations (their caret type), not in the
		// text markups' dialog.
		Vector<AnnotationComponent> one = new Vector<AnnotationComponent>();
		one.add(this);
		// The viewer passed to the constructor must be a PDFNotesBean for this cast to succeed.
		return new CommonPropertiesDialog().showDialog(owner, (PDFNotesBean) viewer, one);
	}

	@Override
	public boolean isShowPropDialog() {
		return CaretTool.isShowPropDialog();
	}

	/**
	 * No minimum: the caret takes the size of the text position it marks.
	 */
	@Override
	public Dimension getMinimumAnnotSize() {
		return new Dimension(-1, -1);
	}

	/**
	 * While the caret is placed, handles 0 and 1 move it to the pointer, keeping its size; other
	 * drags are consumed without moving it, as TextMarkupComponent does.
	 */
	@Override
	public boolean handleDrag(int handle, Point2D start, Point2D previous, Point2D current) {
		if (handle == 0 || handle == 1) {
			// getScale2D is a percentage, so at 150 the factor is 1.5. The pointer position
			// becomes the new top-left corner, and width and height stay as they are.
			setBoundsScaled((int) current.getX(), (int) current.getY(), getWidth(), getHeight(), viewer.getScale2D() / 100.0);
		}
		// Returning true for every handle reports the drag as handled even when nothing moved.
		return true;
	}

	@Override
	public AnnotationView createFor(PDFNotesBean bean, PageView pageView) {
		BaseAnnotation copy = getAnnotation().copy();
		// When the annotation cannot be copied, no view is built.
		if (copy == null) {
			return null;
		}
		CaretComponent component = new CaretComponent((CaretAnnotation) copy, new Point2D.Double(0, 0), bean);
		// The bean's zoom is a percentage.
		component.setZoom(bean.getScale2D() / 100);
		return component;
	}

	@Override
	public void setSelected(boolean selected) {
		// The handles follow the selection before the superclass updates its own state.
		handles.setHandlesShown(selected);
		super.setSelected(selected);
	}
}
