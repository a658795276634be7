package com.solvalio.pdf;

import com.solvalio.pdf.source.PDFSource;

/**
 * Opens and closes the documents of a viewer when a document's scripts ask to (app.openDoc,
 * doc.closeDoc). A host program with several windows gives its own, to open each document in a
 * window of its own.
 */
public interface IWindowHandler {
	/**
	 * Opens a document.
	 */
	public void openDoc(PDFSource source) throws PDFException;

	/**
	 * Closes the current document.
	 * 
	 * @param save whether changes are to be saved first
	 */
	public void closeDoc(boolean save);
}
