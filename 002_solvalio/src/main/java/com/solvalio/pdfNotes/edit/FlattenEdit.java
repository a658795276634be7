/*
 * Wraps a flattening edit together with the page views it affects. Undo and redo delegate to the
 * wrapped edit, then lay out and repaint each stored view. Null views are dropped when stored, so
 * the list holds only views to redraw; when none are given, nothing is redrawn.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.undo.BaseEdit;
import com.solvalio.pdfViewer.undo.UndoRecord;

import java.awt.Component;
import java.util.Vector;

/**
 * Flattening as an undoable edit: the edits that draw annotations into the page content and take
 * them off their pages (one per page or annotation), made and taken back together, after which
 * the views of the pages they touch are drawn anew.
 */
public class FlattenEdit extends BaseEdit {

	private final UndoRecord flatten;
	private final Vector<Component> views = new Vector<Component>();

	/**
	 * @param flatten
	 *            the edit that flattens (usually a CompoundEdit of the pages' edits)
	 * @param pageView
	 *            the view of the page flattened; null when it is not shown
	 */
	public FlattenEdit(UndoRecord flatten, Component pageView) {
		this.flatten = flatten;
		if (pageView != null)
			views.add(pageView);
	}

	/**
	 * @param flatten
	 *            the edit that flattens
	 * @param pageViews
	 *            the views of the pages flattened
	 */
	public FlattenEdit(UndoRecord flatten, Vector<? extends Component> pageViews) {
		this.flatten = flatten;
		for (Component view : pageViews) {
			if (view != null)
				views.add(view);
		}
	}

	@Override
	public void redoEdit() throws PDFException {
		// The wrapped edit runs first, so the views are laid out and drawn against the page as it
		// now stands.
		flatten.redo();
		refreshViews();
	}

	@Override
	public void undoEdit() throws PDFException {
		flatten.undo();
		refreshViews();
	}

	@Override
	public String getEditName() {
		String name = super.getEditName();
		return name != null ? name : Messages.getString("Flatten"); //$NON-NLS-1$
	}

	private void refreshViews() {
		for (Component view : views) {
			// invalidate marks the view's layout as stale, validate lays it out again, and repaint
			// then schedules the drawing.
			view.invalidate();
			view.validate();
			view.repaint();
		}
	}
}
