/*
 * Base for reversible document changes: subclasses implement undo and redo, and an optional
 * presentation name labels the change for display.
 */
package com.solvalio.pdfViewer.undo;

import com.solvalio.pdf.PDFException;

/**
 * One change of a document that can be taken back (undo) and made again (redo). The undo manager
 * of the notes bean keeps these records in the order they were made.
 */
public abstract class UndoRecord {
	/**
	 * Null until set; toString then falls back to the class name.
	 */
	private String presentationName;

	/**
	 * Takes the change back.
	 */
	public abstract void undo() throws PDFException;

	/**
	 * Makes the change (again).
	 */
	public abstract void redo() throws PDFException;

	/**
	 * The name of the change as shown to the user ("Undo <name>"), or null when none was set.
	 */
	public String getPresentationName() {
		return presentationName;
	}

	public void setPresentationName(String presentationName) {
		this.presentationName = presentationName;
	}

	/**
	 * The presentation name, as lists of records show it.
	 */
	@Override
	public String toString() {
		String name = getPresentationName();
		// getPresentationName may be overridden, as BaseEdit does. Without a name, a record shows
		// its simple class name, for example CompoundEdit.
		return name != null ? name : getClass().getSimpleName();
	}
}
