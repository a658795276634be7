package com.solvalio.jpeg2000;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * JPEG 2000 data held in memory (a JP2 file or a bare codestream), from the buffer's position to
 * its limit.
 */
public class ByteBufferSource {
	private final ByteBuffer buffer;

	public ByteBufferSource(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * The data as a stream, read from a view of the buffer, so the buffer's position is left
	 * alone and the data can be read again.
	 */
	InputStream openStream() {
		final ByteBuffer view = buffer.duplicate();
		return new InputStream() {
			@Override
			public int read() {
				return view.hasRemaining() ? view.get() & 0xFF : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				if (len == 0)
					return 0;
				if (!view.hasRemaining())
					return -1;
				int n = Math.min(len, view.remaining());
				view.get(b, off, n);
				return n;
			}
		};
	}
}
