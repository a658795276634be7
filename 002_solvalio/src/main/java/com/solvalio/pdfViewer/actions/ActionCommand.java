/*
 * Contract for an undoable document change: execute applies it, undo reverts it, and setText sets
 * the label that getDisplayName returns.
 */
package com.solvalio.pdfViewer.actions;

import com.solvalio.pdf.PDFException;

/**
 * A change to a document that can be done and undone, with the text an undo list shows for it.
 */
public interface ActionCommand {

	public void execute() throws PDFException;

	public void undo() throws PDFException;

	public void setText(String txt);

	public String getDisplayName();
}
