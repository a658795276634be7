/*
 * Gives InputStream reads over a subclass's piecewise decoder. ensureData calls fillBuffer
 * whenever the bytes in buffer between bufferPos and bufferCount are used up, and both read
 * methods copy from that range. The first fillBuffer result of 0 or less sets endOfData, and
 * fillBuffer is never called after that, so a subclass may return 0 only at the true end.
 */
package com.solvalio.pdf.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the decoding filters that produce their output in pieces: each call to
 * {@link #fillBuffer(byte[])} decodes the next piece of the source into the buffer, and the bytes
 * are handed out from there until the buffer is used up.
 */
public abstract class DecodeFilterStream extends InputStream {
	/**
	 * The encoded data.
	 */
	protected InputStream source;

	/**
	 * Buffer handed to fillBuffer. A subclass may replace it in its constructor with one of the
	 * size of its largest piece.
	 */
	protected byte[] buffer;

	private int bufferPos;
	private int bufferCount;
	private boolean endOfData;

	protected DecodeFilterStream(InputStream source) {
		this.source = source;
		buffer = new byte[4096];
	}

	/**
	 * Decodes the next piece of data into buf.
	 * 
	 * @return the number of bytes placed at the start of buf, 0 when the data has ended
	 */
	protected abstract int fillBuffer(byte[] buf) throws IOException;

	private boolean ensureData() throws IOException {
		while (bufferPos >= bufferCount) {
			if (endOfData)
				return false;
			int count = fillBuffer(buffer);
			if (count <= 0) {
				endOfData = true;
				return false;
			}
			bufferPos = 0;
			bufferCount = count;
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		if (!ensureData())
			return -1;
		// Masked to 0 to 255, so a byte 0xFF is not taken for -1.
		return buffer[bufferPos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int total = 0;
		// May span several pieces; it returns -1 only when nothing at all could be copied.
		while (total < len && ensureData()) {
			int n = Math.min(len - total, bufferCount - bufferPos);
			System.arraycopy(buffer, bufferPos, b, off + total, n);
			bufferPos += n;
			total += n;
		}
		return total == 0 ? -1 : total;
	}

	@Override
	public int available() {
		// Counts only the bytes already decoded; the source is not consulted.
		return bufferCount - bufferPos;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
