/*
 * Each stream is decoded only when the previous one is used up, and its bytes are then handed out
 * one at a time.
 */
package com.solvalio.pdf.io;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the decoded data of several content streams (a Vector of PDFStream) one after the
 * other, as one stream; a line feed is put between two streams, since a page's contents may be
 * split into streams at any token boundary. Each stream is decoded when reading reaches it.
 */
public class VectorInputStream extends InputStream {
	private final Vector streams;
	private int index = 0;
	private byte[] current = null;
	private int pos = 0;

	public VectorInputStream(Vector streams) {
		this.streams = streams;
	}

	@Override
	public int read() throws IOException {
		while (current == null || pos >= current.length) {
			if (index >= streams.size()) {
				return -1;
			}
			// The separator goes only between streams; no line feed comes before the first stream.
			boolean separate = current != null;
			try {
				current = ((PDFStream) streams.get(index++)).getDecodedData();
			} catch (PDFException e) {
				// Decoding failures surface as IOException, keeping the PDFException as the cause.
				throw new IOException(e.getMessage(), e);
			}
			pos = 0;
			if (separate) {
				// The line feed is returned first, while pos stays at 0, so the new stream's first
				// byte comes on the next call.
				return '\n';
			}
		}
		return current[pos++] & 0xFF;
	}
}
