/*
 * Swaps a state note's state with the one held in the edit, so redo and undo are the same call.
 * The two must alternate, starting with redo, while the held state is the new one. After each swap
 * the document is marked changed, and the viewer receives a change event for the annotation the
 * note replies to, or for the note itself when it replies to none.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.undo.BaseEdit;

/**
 * Changes the state of an existing state note ("Marked" or "Unmarked" of the check mark that
 * replies to an annotation): redo gives the note the new state, undo the one it had.
 */
public class CheckmarkEdit extends BaseEdit {
	private final NoteAnnotation stateNote;
	private final PDFViewerBean viewer;
	private final int pageIndex;
	/** The state the next undo or redo gives the note. */
	private String state;

	/**
	 * state is the new state to apply; pageIndex is the page given in every change event.
	 */
	public CheckmarkEdit(NoteAnnotation stateNote, String state, PDFViewerBean viewer, int pageIndex) {
		this.stateNote = stateNote;
		this.state = state;
		this.viewer = viewer;
		this.pageIndex = pageIndex;
	}

	@Override
	public void redoEdit() {
		swap();
	}

	@Override
	public void undoEdit() {
		swap();
	}

	private void swap() {
		// Example: an "Unmarked" note and an edit built with "Marked": redo sets "Marked" and
		// holds "Unmarked"; undo swaps them back.
		String old = stateNote.getState();
		stateNote.setState(state);
		state = old;
		// The note's /State may belong to a note read from the file.
		if (viewer.getDocument() instanceof PDFDocumentImpl)
			((PDFDocumentImpl) viewer.getDocument()).markChanged();
		// The viewer shows the state on the annotation the note replies to.
		Object changed = stateNote.getIRTAnnotation() != null ? stateNote.getIRTAnnotation() : stateNote;
		viewer.documentChanged(new DocumentEvent(null, 12, pageIndex, changed));
	}
}
