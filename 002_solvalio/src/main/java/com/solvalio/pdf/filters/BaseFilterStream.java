/*
 * Works like DecodeFilterStream, but with a fixed 4096-byte buffer and -1 for the end: a
 * readDecoded result of 0 just makes ensureData call again. mark and reset act on the encoded
 * source. reset rewinds the source and drops any decoded bytes still buffered, so decoding starts
 * again from the mark.
 */
package com.solvalio.pdf.filters;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the decoding filters that decode into a caller's array: {@link #readDecoded(byte[])}
 * fills the internal buffer, and the bytes are handed out from there.
 */
public abstract class BaseFilterStream extends InputStream {
	/**
	 * The encoded data.
	 */
	protected InputStream source;

	private final byte[] decoded = new byte[4096];
	private int decodedPos;
	private int decodedCount;
	private boolean endOfData;

	protected BaseFilterStream(InputStream source) {
		this.source = source;
	}

	/**
	 * Decodes the next bytes into out.
	 * 
	 * @return the number of bytes placed at the start of out, or -1 when the data has ended
	 */
	protected abstract int readDecoded(byte[] out) throws IOException;

	private boolean ensureData() throws IOException {
		while (decodedPos >= decodedCount) {
			if (endOfData)
				return false;
			int count = readDecoded(decoded);
			// 0 is a valid empty piece here; only a negative count ends the data.
			if (count < 0) {
				endOfData = true;
				return false;
			}
			decodedPos = 0;
			decodedCount = count;
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		if (!ensureData())
			return -1;
		// Masked to 0 to 255, so a byte 0xFF is not taken for -1.
		return decoded[decodedPos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int total = 0;
		while (total < len && ensureData()) {
			int n = Math.min(len - total, decodedCount - decodedPos);
			System.arraycopy(decoded, decodedPos, b, off + total, n);
			decodedPos += n;
			total += n;
		}
		return total == 0 ? -1 : total;
	}

	@Override
	public int available() {
		return decodedCount - decodedPos;
	}

	/**
	 * Marks the encoded source, so that a reset starts decoding again from that point of the
	 * source.
	 */
	@Override
	public synchronized void mark(int readlimit) {
		// The read limit counts encoded bytes, not decoded ones.
		source.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return source.markSupported();
	}

	/**
	 * Moves the source back to its mark and drops the bytes decoded so far.
	 */
	@Override
	public synchronized void reset() throws IOException {
		source.reset();
		decodedPos = 0;
		decodedCount = 0;
		// endOfData is cleared, so reads can resume after the data had already ended.
		endOfData = false;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
