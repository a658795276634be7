/*
 * Groups several undo records into one edit that the undo machinery treats as a single step.
 */
package com.solvalio.pdfViewer.undo;

import com.solvalio.pdf.PDFException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Several undo records taken back and made again as one: redo makes them in their order, undo
 * takes them back in the reverse order.
 */
public class CompoundEdit extends BaseEdit {
	private final List<UndoRecord> edits = new ArrayList<UndoRecord>();

	/**
	 * @param edits
	 *            the undo records, in the order their changes are made
	 * @throws PDFException
	 *             when an element is no undo record
	 */
	public CompoundEdit(Collection<?> edits) throws PDFException {
		// Every element is checked as it is copied, and the first one that is not an UndoRecord
		// makes the constructor throw, so no partly built edit escapes. An empty collection gives
		// an edit whose undo and redo do nothing.
		for (Object edit : edits) {
			if (!(edit instanceof UndoRecord))
				throw new PDFException("Not an undoable edit: " + edit); //$NON-NLS-1$
			this.edits.add((UndoRecord) edit);
		}
	}

	@Override
	public void redoEdit() throws PDFException {
		// If a record throws, the loop stops: the records before it stay redone, and the later
		// ones are not touched.
		for (int i = 0; i < edits.size(); i++)
			edits.get(i).redo();
	}

	@Override
	public void undoEdit() throws PDFException {
		// Runs in reverse so each record is undone in the state its own redo left. Example:
		// records A and B are redone A then B, and undone B then A.
		for (int i = edits.size() - 1; i >= 0; i--)
			edits.get(i).undo();
	}
}
