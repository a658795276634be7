package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.awt.Rectangle;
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
		move(-dx, -dy);
	}

	@Override
	public String getEditName() {
		String name = super.getEditName();
		return name != null ? name : Messages.getString("Move"); //$NON-NLS-1$
	}

	private void move(int x, int y) {
		for (SelectableAnnotationComponent component : components) {
			Rectangle r = component.getBounds();
			r.translate(x, y);
			component.applyBounds(r);
			component.repaint();
			viewer.documentChanged(new DocumentEvent(null, 12, component.getAnnotation().getPageIndex(), component.getAnnotation()));
		}
	}
}
