package com.solvalio.pdf.source;

import com.solvalio.pdf.content.PdfDataSource;

import java.io.IOException;

/**
 * The bytes of a document given by a PDFSource, read (and written when the document is saved in
 * place) at any position.
 */
public interface PDFContent extends PdfDataSource {
	/**
	 * Releases the file or connection behind the content.
	 */
	public void close() throws IOException;
}
