/*
 * Swaps an annotation component's bounds, and the annotation's rectangle, with saved ones, so undo
 * and redo are the same call. The edit is built after the resize with the bounds from before it,
 * so its first call must be the undo. After every swap the component is repainted and the viewer
 * receives a change event for the annotation's page. Subclasses reach the saved bounds, the
 * annotation and the viewer through the protected members.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;

/**
 * The resize of an annotation by its handles, recorded once the drag is over: bounds holds the
 * bounds it had before (those of its component, in pixels of the page view), and each undo or
 * redo swaps them, and the annotation's exact rectangle, with the ones it has (swapState), so one
 * edit serves both ways. Subclasses that keep other state (a callout's inner rectangle and arrow, a
 * line's end points) swap that instead.
 */
public class ResizeBoundsEdit extends BaseEdit {
	protected final BaseAnnotation annotation;
	/**
	 * Not final: each swap replaces it with the component's bounds as they stood before that swap.
	 */
	protected Rectangle2D bounds;
	protected final PDFViewerBean bean;
	/**
	 * The annotation's rectangle that goes with bounds, when known: bounds are whole pixels, so
	 * the rectangle is set again exactly after them.
	 */
	private Rectangle2D rectangle;

	public ResizeBoundsEdit(BaseAnnotation annotation, Rectangle2D bounds, PDFViewerBean bean) {
		this.annotation = annotation;
		this.bounds = bounds;
		this.bean = bean;
	}

	/**
	 * The resize of an annotation whose component had bounds, and the annotation the rectangle,
	 * before it.
	 */
	public ResizeBoundsEdit(BaseAnnotation annotation, Rectangle2D bounds, Rectangle2D rectangle, PDFViewerBean bean) {
		this(annotation, bounds, bean);
		this.rectangle = rectangle;
	}

	@Override
	public void undoEdit() {
		swapState();
	}

	@Override
	public void redoEdit() {
		swapState();
	}

	@Override
	public String getEditName() {
		String name = super.getEditName();
		return name != null ? name : MessageFormat.format(Messages.getString("ChangeAnnotation"), annotation.getDefaultSubject()); //$NON-NLS-1$
	}

	/**
	 * Gives the annotation's component the saved bounds (which also sets the annotation's
	 * rectangle on the page) and keeps the ones it had for the next swap.
	 */
	protected void swapState() {
		SelectableAnnotationComponent component = (SelectableAnnotationComponent) annotation.getComponent();
		// The current bounds and a copy of the current rectangle are taken before anything is
		// applied, so they can be kept for the next swap.
		Rectangle current = component.getBounds();
		Rectangle2D currentRectangle = (Rectangle2D) annotation.getRectangle().clone();
		// getBounds rounds outward to whole pixels: (10.4, 20, 50.2, 30) becomes (10, 20, 51, 30).
		component.applyBounds(bounds.getBounds());
		// With the four-argument constructor, or from the second swap on, the exact rectangle is
		// set after the pixel bounds and the offsets are recomputed against it. With the
		// three-argument constructor, the first swap relies on applyBounds alone.
		if (rectangle != null) {
			annotation.setRectangle(rectangle);
			component.recomputeOffsets();
		}
		bounds = current;
		// From here on rectangle is never null, so every later swap sets the exact rectangle.
		rectangle = currentRectangle;
		component.repaint();
		fireAnnotationChanged();
	}

	/**
	 * Tells the viewer that the annotation changed (event 12), as the properties edits do.
	 */
	protected void fireAnnotationChanged() {
		bean.documentChanged(new DocumentEvent(null, 12, annotation.getPageIndex(), annotation));
	}
}
