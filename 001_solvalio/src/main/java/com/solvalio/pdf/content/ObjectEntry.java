package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfObject;

/**
 * An entry of the cross-reference table: how the object stored under a reference is found.
 */
public interface ObjectEntry {
	/**
	 * The object of the entry, decrypted with the security handler when the document has one.
	 *
	 * @param rootRef the reference the entry is stored under.
	 */
	public PdfObject resolve(XRefDocumentLoader xref, StandardSecurityHandler shandler, PDFReference rootRef) throws PDFException;
}
