/*
 * Callback interface with a single method that receives each DocumentEvent.
 */
package com.solvalio.pdf;

/**
 * Hears of the changes to a document.
 */
public interface IDocumentListener {
	public void documentChanged(DocumentEvent event);
}
