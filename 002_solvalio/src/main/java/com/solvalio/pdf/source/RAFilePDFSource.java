/*
 * Reads a file through a PdfFileSource, created on the first call and reused afterwards, instead
 * of loading it into memory; name, path and equality come from FilePDFSource.
 */
package com.solvalio.pdf.source;

import com.solvalio.pdf.content.PdfFileSource;

import java.io.File;
import java.io.IOException;

/**
 * A document in a file that is read where it lies, by random access, rather than into memory;
 * the file stays open until the content is closed.
 */
public class RAFilePDFSource extends FilePDFSource {
	/**
	 * This cache is separate from the parent's, so the parent's byte-array content is never
	 * created.
	 */
	private PDFContent content;

	public RAFilePDFSource(File file) {
		super(file);
	}

	public RAFilePDFSource(String fileName) {
		super(fileName);
	}

	@Override
	public PDFContent getContent() throws IOException {
		if (content == null) {
			content = new PdfFileSource(getFile());
		}
		return content;
	}
}
