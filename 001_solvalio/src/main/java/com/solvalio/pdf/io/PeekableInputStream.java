/*
 * Wraps an InputStream to give one byte of look-ahead for the PDF parser. It counts only the bytes
 * actually consumed, so getPosition reports the offset of the next byte that read will return.
 */
package com.solvalio.pdf.io;

import com.solvalio.pdf.content.PdfInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads another stream with one byte of look-ahead, counting the bytes read.
 */
public class PeekableInputStream extends PdfInputStream {
	private final InputStream in;
	/**
	 * -2 marks that no byte is held, a value read can never return, since -1 is end of stream.
	 */
	private int next = -2;
	private long position;

	public PeekableInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int peek() throws IOException {
		if (next == -2) {
			next = in.read();
		}
		return next;
	}

	@Override
	public int read() throws IOException {
		int b = peek();
		// At end of stream the -1 stays held, so later peeks and reads keep returning -1 without
		// reading again.
		if (b != -1) {
			next = -2;
			position++;
		}
		return b;
	}

	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
