/*
 * Wraps an object already held in memory, so resolving returns that same instance with no reading,
 * parsing or decryption, whatever document, handler or reference is passed.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfObject;

/**
 * An entry holding its object in memory: an object added to the document or set in place of the
 * one in the file.
 */
public class DirectObjectEntry implements ObjectEntry {
	private final PdfObject object;

	public DirectObjectEntry(PdfObject object) {
		this.object = object;
	}

	@Override
	public PdfObject resolve(XRefDocumentLoader xref, StandardSecurityHandler shandler, PDFReference rootRef) {
		return object;
	}
}
