/*
 * Copies everything readable from a URL into the given file before the superclass opens it, so the
 * document is then read from local disk; I/O failures surface as a PDFException carrying the URL
 * and the cause.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The bytes of a document at a URL, transferred sector by sector into a file, which is then
 * read by random access.
 */
public class URLFileContent extends PdfFileSource {

	public URLFileContent(URL url, File file, int sectorSize) throws PDFException, IOException {
		super(download(url, file, sectorSize));
	}

	private static File download(URL url, File file, int sectorSize) throws PDFException {
		try {
			InputStream in = url.openStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] sector = new byte[sectorSize];
				int n;
				// sectorSize only sets the buffer size; it must be positive, since a zero-length
				// buffer reads 0 and ends the copy at once.
				while ((n = in.read(sector)) > 0) {
					out.write(sector, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} catch (IOException e) {
			throw new PDFException("Error reading " + url + ": " + e.getMessage(), e);
		}
	}
}
