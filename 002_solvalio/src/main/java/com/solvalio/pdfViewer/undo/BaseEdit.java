/*
 * Adapts UndoRecord for subclasses that implement undoEdit and redoEdit: undo and redo simply
 * delegate, and the edit name is stored as the record's presentation name.
 */
package com.solvalio.pdfViewer.undo;

import com.solvalio.pdf.PDFException;

/**
 * An undo record whose subclasses name their steps undoEdit/redoEdit and their name the edit
 * name.
 */
public abstract class BaseEdit extends UndoRecord {

	public abstract void undoEdit() throws PDFException;

	public abstract void redoEdit() throws PDFException;

	@Override
	public void undo() throws PDFException {
		undoEdit();
	}

	@Override
	public void redo() throws PDFException {
		redoEdit();
	}

	/**
	 * The name set with setEditName, or null.
	 */
	public String getEditName() {
		// Calls the superclass getter directly, because calling getPresentationName here would
		// loop back through the override below.
		return super.getPresentationName();
	}

	public void setEditName(String name) {
		setPresentationName(name);
	}

	@Override
	public String getPresentationName() {
		return getEditName();
	}
}
