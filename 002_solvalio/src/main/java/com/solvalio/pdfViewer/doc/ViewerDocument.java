/*
 * Opens a PDF for the viewer from a file name, a URL, a stream or a ready PDFSource. Every
 * constructor ends in the PDFSource constructor, and createReader makes the document be read
 * through a PdfWriter.
 */
package com.solvalio.pdfViewer.doc;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ByteArraySource;
import com.solvalio.pdf.io.FileUtils;
import com.solvalio.pdf.reader.PdfReader;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.source.URLOnDemandPDFSource;
import com.solvalio.pdf.writer.PdfWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The document a viewer opens: from a file name, a URL, a stream or any PDF source, asking the
 * password handler when the file is encrypted.
 */
public class ViewerDocument extends PDFDocumentImpl {
	public ViewerDocument(PDFSource source, IPassword password) throws PDFException {
		super(source, password);
	}

	public ViewerDocument(String fileName, IPassword password) throws PDFException {
		// Each convenience constructor only builds a source, so reading and password handling are
		// the same whatever the origin.
		this(new FilePDFSource(fileName), password);
	}

	/**
	 * The document at a URL, fetched whole into memory.
	 */
	public ViewerDocument(URL url, IPassword password) throws PDFException {
		this(new URLOnDemandPDFSource(url, URLOnDemandPDFSource.STORE_BYTE_ARRAY), password);
	}

	/**
	 * The document read whole from a stream; the stream is not closed.
	 */
	public ViewerDocument(InputStream in, IPassword password) throws PDFException {
		// The whole stream is read into memory before parsing starts.
		this(new StreamSource(readAll(in)), password);
	}

	/**
	 * The document is read through a writer, so that it can be written again as it was changed
	 * (a form submitted as a whole PDF).
	 */
	@Override
	protected PdfReader createReader(PDFSource source, IPassword password) throws PDFException, IOException {
		return new PdfWriter(source, password);
	}

	private static byte[] readAll(InputStream in) throws PDFException {
		try {
			return FileUtils.readBytes(in);
		} catch (IOException e) {
			// Only the IOException's message is carried into the PDFException.
			throw new PDFException("Error reading PDF document: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * The bytes of a document read from a stream.
	 */
	private static class StreamSource implements PDFSource {
		/**
		 * Made once, so getContent gives the same object on every call.
		 */
		private final ByteArraySource content;

		StreamSource(byte[] data) {
			content = new ByteArraySource(data);
		}

		public String getName() {
			// All stream sources share this name and have no path, so they cannot be told apart by
			// either.
			return "stream"; //$NON-NLS-1$
		}

		public String getPath() {
			return null;
		}

		public PDFContent getContent() {
			return content;
		}

		public boolean equals(PDFSource source) {
			// Compared by identity only: two sources over equal bytes are different sources.
			return source == this;
		}
	}
}
