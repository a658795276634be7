package com.solvalio.pdf.writer;

import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Where new objects of a document are registered before a save writes them.
 */
public interface ObjectWriter {

	/**
	 * The document whose object table the objects go into.
	 */
	public XRefDocumentLoader getDocument();

	/**
	 * Registers the object under the next free object number and returns its reference.
	 */
	public PDFReference addObject(PdfObject obj);
}
