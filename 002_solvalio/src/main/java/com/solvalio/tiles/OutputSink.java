/*
 * Passes writes and flushes straight to the wrapped OutputStream. Jpeg2000Codec writes the encoded
 * stream through it in slices and flushes once, in encodeFinish.
 */
package com.solvalio.tiles;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where an encoder writes the JPEG 2000 stream.
 */
public class OutputSink {
	private final OutputStream out;

	public OutputSink(OutputStream out) {
		this.out = out;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}
}
