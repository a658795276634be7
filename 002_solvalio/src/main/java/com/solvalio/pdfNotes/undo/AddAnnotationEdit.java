package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.undo.UndoRecord;

import java.util.Vector;

/**
 * Undo/Redo record of annotations added to one page: undo takes them off the page again, redo
 * puts them back.
 */
public class AddAnnotationEdit extends UndoRecord {
	private final Vector annotations;
	private final PDFNotesBean notesBean;
	private final int pageIndex;
	private final boolean select;

	/**
	 * @param annotations
	 *            the annotations added, in the order they were added
	 * @param pageIndex
	 *            the page they were added to (0 based)
	 * @param select
	 *            whether redo selects them again
	 */
	public AddAnnotationEdit(Vector annotations, PDFNotesBean notesBean, int pageIndex, boolean select) {
		this.annotations = annotations;
		this.notesBean = notesBean;
		this.pageIndex = pageIndex;
		this.select = select;
	}

	@Override
	public void redo() throws PDFException {
		for (int i = 0; i < annotations.size(); i++)
			notesBean.addAnnotation((BaseAnnotation) annotations.get(i), pageIndex, select);
	}

	@Override
	public void undo() throws PDFException {
		// The last added goes first, so an annotation attached to an earlier one is off the page
		// before the one it is attached to.
		for (int i = annotations.size() - 1; i >= 0; i--)
			notesBean.removeAnnotation((BaseAnnotation) annotations.get(i), pageIndex);
	}
}
