/*
 * Lets the notes bean replay or revert a batch of added annotations: redo walks the stored list
 * forward through PDFNotesBean.addAnnotation, and undo walks it backward through removeAnnotation,
 * both on the same stored page.
 */
package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.util.Vector;

/**
 * Undo/Redo record of annotations added to one page: undo takes them off the page again, redo
 * puts them back.
 */
public class AddAnnotationEdit extends BaseEdit {
	/**
	 * Held as passed in, not copied; undo relies on its order matching the order in which the
	 * annotations were added.
	 */
	protected final Vector annotations;
	protected final PDFNotesBean bean;
	/**
	 * Used unchanged for both adding and removing, so the whole batch always lives on one page.
	 */
	protected final int pageIndex;
	/**
	 * Passed on to addAnnotation only during redo, and only for annotations that are not hidden;
	 * undo ignores it.
	 */
	protected final boolean select;
	/**
	 * Whether the change counts as a change of the document's content; a review state added as a
	 * reply (ReviewStatusEdit) does not.
	 */
	protected boolean dirty = true;

	/**
	 * @param annotations
	 *            the annotations added, in the order they were added
	 * @param pageIndex
	 *            the page they were added to (0 based)
	 * @param select
	 *            whether redo selects them again (those that are not hidden)
	 */
	public AddAnnotationEdit(Vector annotations, PDFNotesBean notesBean, int pageIndex, boolean select) {
		this.annotations = annotations;
		this.bean = notesBean;
		this.pageIndex = pageIndex;
		this.select = select;
	}

	@Override
	public void redoEdit() throws PDFException {
		// A hidden annotation (the note of a review state) shows nothing that could be selected.
		for (int i = 0; i < annotations.size(); i++)
			bean.addAnnotation((BaseAnnotation) annotations.get(i), pageIndex, select && !((BaseAnnotation) annotations.get(i)).isHidden());
	}

	@Override
	public void undoEdit() throws PDFException {
		// The last added goes first, so an annotation attached to an earlier one is off the page
		// before the one it is attached to.
		for (int i = annotations.size() - 1; i >= 0; i--)
			bean.removeAnnotation((BaseAnnotation) annotations.get(i), pageIndex);
	}
}
