/*
 * Moves a set of annotation components by a fixed pixel offset: by the offset on redo and by its
 * negation on undo. Each component is moved through moveComponent, repainted, and reported to the
 * viewer with its own annotation's page index. moveComponent is public and static, so a move can
 * also be applied without an edit, and it marks the document changed after every component.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdfNotes.dialogs.MovableAnnotationComponent;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.util.Vector;

/**
 * Annotations moved together by (dx, dy) pixels of the page view: dragged (the edit is recorded
 * after the move) or aligned (the edit makes the move). Redo moves the components, and with them
 * the annotations' rectangles on their pages, by the offset; undo moves them back.
 */
public class MoveAnnotationsEdit extends BaseEdit {
	private final Vector<SelectableAnnotationComponent> components;
	private final int dx;
	private final int dy;
	private final PDFViewerBean viewer;

	public MoveAnnotationsEdit(Vector<SelectableAnnotationComponent> components, int dx, int dy, PDFViewerBean viewer) {
		this.components = components;
		this.dx = dx;
		this.dy = dy;
		this.viewer = viewer;
	}

	@Override
	public void redoEdit() {
		move(dx, dy);
	}

	@Override
	public void undoEdit() {
		// Example: an edit of (5, -3) is undone by moving (-5, 3); the offsets are whole pixels,
		// so the two moves cancel exactly.
		move(-dx, -dy);
	}

	@Override
	public String getEditName() {
		String name = super.getEditName();
		return name != null ? name : Messages.getString("Move"); //$NON-NLS-1$
	}

	private void move(int x, int y) {
		// Each component is handled on its own, so a set spread over several pages produces one
		// change event per component, each with its own page.
		for (SelectableAnnotationComponent component : components) {
			moveComponent(component, x, y);
			component.repaint();
			viewer.documentChanged(new DocumentEvent(null, 12, component.getAnnotation().getPageIndex(), component.getAnnotation()));
		}
	}

	/**
	 * Moves a component, and its annotation with it, by dx, dy pixels: through its own moveBy where
	 * it has one (the annotation's vertices or strokes move too), else its rectangle alone.
	 */
	public static void moveComponent(SelectableAnnotationComponent component, int dx, int dy) {
		if (component instanceof MovableAnnotationComponent)
			((MovableAnnotationComponent) component).moveBy(dx, dy);
		else
			component.dragBy(dx, dy);
		// The annotation keeps its appearance, so the document is told that its /Rect changed.
		IPDFDocument document = component.getViewerBean().getDocument();
		if (document instanceof PDFDocumentImpl)
			((PDFDocumentImpl) document).markChanged();
	}
}
