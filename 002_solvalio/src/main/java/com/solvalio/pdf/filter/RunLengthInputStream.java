/*
 * Each fillBuffer call decodes exactly one run, at most 128 bytes, into the base buffer.
 * readSource is the single-byte read that also records each byte into encoded when keeping is on,
 * and the literal path records the bytes it reads in bulk. ended stops all reads from the source
 * once the end-of-data byte or the end of the source is met.
 */
package com.solvalio.pdf.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes RunLengthDecode data. Each run starts with a length byte: 0 to 127 copies the next
 * length + 1 bytes, 129 to 255 repeats the next byte 257 - length times, and 128 ends the data.
 * Nothing past the end-of-data byte is read from the source, so an inline image reader can go on
 * reading the content stream after it.
 */
public class RunLengthInputStream extends DecodeFilterStream {
	private static final int EOD = 128;

	/**
	 * Copy of the encoded bytes read so far, or null when they are not kept.
	 */
	private ByteArrayOutputStream encoded;

	private boolean ended;

	/**
	 * @param keepEncoded true to keep a copy of the encoded bytes read, returned by
	 *            {@link #toByteArray()}
	 */
	public RunLengthInputStream(InputStream source, boolean keepEncoded) {
		super(source);
		if (keepEncoded)
			encoded = new ByteArrayOutputStream();
	}

	private int readSource() throws IOException {
		int b = source.read();
		if (b != -1 && encoded != null)
			encoded.write(b);
		return b;
	}

	@Override
	protected int fillBuffer(byte[] buf) throws IOException {
		if (ended)
			return 0;

		int length = readSource();
		if (length == -1 || length == EOD) {
			ended = true;
			return 0;
		}

		if (length < EOD) {
			// A literal run; a source that ends inside it gives the bytes that were there.
			int count = length + 1;
			int read = 0;
			while (read < count) {
				int n = source.read(buf, read, count - read);
				if (n == -1) {
					ended = true;
					break;
				}
				if (encoded != null)
					encoded.write(buf, read, n);
				read += n;
			}
			// A literal run cut off before any byte returns 0, which the base class takes as the
			// end.
			return read;
		}

		int value = readSource();
		if (value == -1) {
			ended = true;
			return 0;
		}
		// A length of 255 repeats the byte twice, 129 repeats it 128 times.
		int count = 257 - length;
		for (int i = 0; i < count; i++)
			buf[i] = (byte) value;
		return count;
	}

	/**
	 * Returns the encoded bytes read from the source so far, the end-of-data byte included; empty
	 * when the stream was made without keeping them.
	 */
	public byte[] toByteArray() {
		if (encoded == null)
			return new byte[0];
		return encoded.toByteArray();
	}
}
