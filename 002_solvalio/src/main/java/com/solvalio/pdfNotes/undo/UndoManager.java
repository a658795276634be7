/*
 * Keeps two stacks of UndoRecords: performEdit and addEdit push onto the undo stack and empty the
 * redo stack, while undo and redo move the top record across only after its own undo or redo
 * returned.
 */
package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.undo.UndoRecord;

import java.util.Stack;

/**
 * The undo history of the notes bean: the records of the changes made to the document, the last
 * one on top, and the records taken back, which can be made again until a new change is made.
 */
public class UndoManager {
	private final Stack<UndoRecord> undoStack = new Stack<UndoRecord>();
	private final Stack<UndoRecord> redoStack = new Stack<UndoRecord>();

	/**
	 * Makes the change of the record and adds it to the history.
	 */
	public void performEdit(UndoRecord edit) throws PDFException {
		// If redo throws, addEdit is never reached, so a failed change leaves the history
		// untouched.
		edit.redo();
		addEdit(edit);
	}

	/**
	 * Adds the record of a change that was already made. The changes taken back before can no
	 * longer be made again.
	 */
	public void addEdit(UndoRecord edit) {
		undoStack.push(edit);
		// For example, after A and B, an undo leaves undo [A] and redo [B]; adding C then gives
		// undo [A, C] and an empty redo stack.
		redoStack.clear();
	}

	/**
	 * Takes the last change back; nothing happens when there is none.
	 */
	public void undo() throws PDFException {
		if (undoStack.isEmpty())
			return;
		UndoRecord edit = undoStack.peek();
		edit.undo();
		// The record moves only once its undo went through, so a failed undo stays undoable.
		undoStack.pop();
		redoStack.push(edit);
	}

	/**
	 * Makes the last change taken back again; nothing happens when there is none.
	 */
	public void redo() throws PDFException {
		if (redoStack.isEmpty())
			return;
		UndoRecord edit = redoStack.peek();
		edit.redo();
		// As in undo, the record leaves the redo stack only after its redo succeeded.
		redoStack.pop();
		undoStack.push(edit);
	}

	/**
	 * The record of the last change, or null when there is none.
	 */
	public UndoRecord getLastEdit() {
		return undoStack.isEmpty() ? null : undoStack.peek();
	}

	/**
	 * Forgets every change, as after a change that cannot be taken back.
	 */
	public void clearUndoList() {
		undoStack.clear();
		redoStack.clear();
	}
}
