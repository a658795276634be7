/*
 * Writes an embedded file's edited description back into the file specification dictionary it was
 * read from, then marks the document changed and notifies its listeners. Only an EmbeddedFile made
 * by fromDictionary carries that dictionary, so any other file is refused.
 */
package com.solvalio.pdfViewer.document;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;

/**
 * Writes what was changed on a file embedded in a document (its description) back into the
 * document's file specification.
 */
public class EmbeddedFileUpdater {
	/**
	 * The event of a change of the document's attachments.
	 */
	private static final int ATTACHMENTS_CHANGED = 14;

	/**
	 * No instances; update is static.
	 */
	private EmbeddedFileUpdater() {
	}

	/**
	 * Puts the file's description into the /Desc of the file specification it was read from (a
	 * null description takes /Desc away), records the change for the next save and tells the
	 * document's listeners.
	 * 
	 * @throws PDFException
	 *             when the file was not read from the document
	 */
	public static void update(PDFDocumentImpl doc, IEmbeddedFile file) throws Exception {
		PdfDictionary spec = file instanceof EmbeddedFile ? ((EmbeddedFile) file).getFileSpec() : null;
		if (spec == null)
			throw new PDFException("The file is not embedded in the document."); //$NON-NLS-1$

		String description = file.getDescription();
		spec.put("Desc", description != null ? new PDFString(description) : null); //$NON-NLS-1$
		// The change is recorded before the listeners are told, so a listener reacting to the
		// event finds the document already marked.
		doc.markChanged();
		// The file itself travels with the event.
		doc.notify(new DocumentEvent(doc, ATTACHMENTS_CHANGED, -1, file));
	}
}
