package com.solvalio.pdf.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A growing buffer of bytes that can be appended to, copied out, and read back as a stream.
 */
public class ByteArrayBuffer extends ByteArrayOutputStream {

	public ByteArrayBuffer() {
		super();
	}

	public void append(byte[] bytes) {
		write(bytes, 0, bytes.length);
	}

	/**
	 * The bytes from offset to the end, as they are now.
	 */
	public InputStream getInputStream(int offset) {
		return new ByteArrayInputStream(buf, offset, count - offset);
	}
}
