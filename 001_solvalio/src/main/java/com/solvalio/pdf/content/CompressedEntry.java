/*
 * Resolves an object packed in an object stream through the shared ObjectStreamRef, applying no
 * security handler, and gives any container found there the reference it is stored under.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.objects.PDFContainer;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfObject;

/**
 * An entry for an object stored in an object stream. The object is not decrypted on its own:
 * the object stream holding it was decrypted as a whole.
 */
public class CompressedEntry implements ObjectEntry {
	private final ObjectStreamRef objectStream;
	private final PDFReference ref;

	public CompressedEntry(ObjectStreamRef objectStream, PDFReference ref) {
		this.objectStream = objectStream;
		this.ref = ref;
	}

	@Override
	public PdfObject resolve(XRefDocumentLoader xref, StandardSecurityHandler shandler, PDFReference rootRef) throws PDFException {
		// The lookup uses the object number alone, so the generation of ref plays no part; null
		// comes back when the stream does not index that number.
		PdfObject obj = objectStream.getObject(ref.getObjectNumber());
		if (obj instanceof PDFContainer) {
			((PDFContainer) obj).setReference(rootRef);
		}
		return obj;
	}
}
