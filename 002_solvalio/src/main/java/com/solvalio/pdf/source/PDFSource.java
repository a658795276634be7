/*
 * Gives a document's name, its path and its bytes as a PDFContent.
 */
package com.solvalio.pdf.source;

import java.io.IOException;

/**
 * Where a PDF document comes from: a file, a URL, or bytes in memory.
 */
public interface PDFSource {
	/**
	 * The name of the document, e.g. its file name.
	 */
	public String getName();

	/**
	 * The full path or URL of the document.
	 */
	public String getPath();

	/**
	 * The bytes of the document, read as the document is loaded.
	 */
	public PDFContent getContent() throws IOException;

	/**
	 * An overload, not Object.equals: it is chosen only where the argument's static type is
	 * PDFSource.
	 */
	public boolean equals(PDFSource source);
}
