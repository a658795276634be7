/*
 * Reads everything a URL returns into one byte array that becomes the in-memory source of the
 * document, so the whole document is held in memory at once.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The bytes of a document at a URL, transferred into memory sector by sector.
 */
public class URLMemoryContent extends ByteArraySource {

	public URLMemoryContent(URL url, int sectorSize) throws PDFException {
		super(download(url, sectorSize));
	}

	private static byte[] download(URL url, int sectorSize) throws PDFException {
		try {
			InputStream in = url.openStream();
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] sector = new byte[sectorSize];
				int n;
				// Reading stops at the end of the stream; a sectorSize of zero would stop it at
				// once with no bytes read.
				while ((n = in.read(sector)) > 0) {
					bout.write(sector, 0, n);
				}
				return bout.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PDFException("Error reading " + url + ": " + e.getMessage(), e);
		}
	}
}
