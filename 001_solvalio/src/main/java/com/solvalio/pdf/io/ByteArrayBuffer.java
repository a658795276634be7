/*
 * Extends ByteArrayOutputStream to give direct use of its internal buf and count: appending whole
 * arrays, copying out with an appended suffix, and reading back from an offset without copying.
 */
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

	public ByteArrayBuffer(int size) {
		super(size);
	}

	public void append(byte[] bytes) {
		write(bytes, 0, bytes.length);
	}

	/**
	 * A copy of the bytes followed by suffix; the buffer itself is left as it is.
	 */
	public byte[] toByteArrayWithSuffix(byte[] suffix) {
		// Only the first count bytes of buf are valid; the rest is spare capacity.
		byte[] bytes = new byte[count + suffix.length];
		System.arraycopy(buf, 0, bytes, 0, count);
		System.arraycopy(suffix, 0, bytes, count, suffix.length);
		return bytes;
	}

	/**
	 * The bytes from offset to the end, as they are now.
	 */
	public InputStream getInputStream(int offset) {
		// The stream reads buf directly, so offset must lie between 0 and count.
		return new ByteArrayInputStream(buf, offset, count - offset);
	}
}
