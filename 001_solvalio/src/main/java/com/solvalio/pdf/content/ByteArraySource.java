/*
 * Serves PDF data from an in-memory byte array. It reads at a moving position or at absolute
 * offsets, searches forward and backward for byte sequences, and opens streams over ranges. Only
 * the first length bytes count as data; the array can be larger after writes. read, readInto,
 * write and seek share the position, and the methods that take an offset leave it alone.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.source.PDFContent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Data source over a byte array held in memory. Writing past the end makes the array grow.
 */
public class ByteArraySource implements PDFContent {
	private byte[] data;
	private int length;
	private int position;

	/**
	 * The array is used as given, not copied, and all of it counts as data at first.
	 */
	public ByteArraySource(byte[] data) {
		this.data = data;
		this.length = data.length;
	}

	@Override
	public int read() throws IOException {
		// Returns -1 at the end; & 0xFF gives values 0..255.
		return position < length ? data[position++] & 0xFF : -1;
	}

	@Override
	public int readByteAt(long off) throws IOException {
		return off >= 0 && off < length ? data[(int) off] & 0xFF : -1;
	}

	@Override
	public int readInto(byte[] buffer) throws IOException {
		return readInto(buffer, 0, buffer.length);
	}

	/**
	 * Reads from the current position, which moves past the bytes read.
	 */
	@Override
	public int readInto(byte[] buffer, int offset, int len) throws IOException {
		int n = readAt(position, buffer, offset, len);
		if (n > 0) {
			position += n;
		}
		return n;
	}

	@Override
	public int readAt(long off, byte[] buffer, int offset, int len) throws IOException {
		// An offset at or past the end gives -1. Otherwise the copy stops at the end: with 10
		// bytes, offset 8 and len 5, 2 bytes are read.
		if (off >= length) {
			return -1;
		}
		int n = (int) Math.min(len, length - off);
		System.arraycopy(data, (int) off, buffer, offset, n);
		return n;
	}

	@Override
	public void seek(long position) throws IOException {
		this.position = (int) position;
	}

	@Override
	public long getPosition() throws IOException {
		return position;
	}

	@Override
	public long length() throws IOException {
		return length;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(data, 0, length);
	}

	/**
	 * Writes the bytes from start up to, not including, end.
	 */
	@Override
	public void writeRange(OutputStream outstream, long start, long end) throws IOException {
		// An end beyond the data is cut back to the length.
		outstream.write(data, (int) start, (int) (Math.min(end, length) - start));
	}

	/**
	 * The position where the first of the sequences found from begin starts, or -1; end is the
	 * last position searched, -1 for the end of the data.
	 */
	@Override
	public long findSequence(long begin, long end, byte[][] searchFor) throws IOException {
		// A negative end or one beyond the data searches up to the last byte. The earliest
		// position wins; at the same position, the earlier entry of searchFor wins.
		long last = end < 0 || end >= length ? length - 1 : end;
		for (long pos = begin; pos <= last; pos++) {
			for (int i = 0; i < searchFor.length; i++) {
				if (matchesAt(pos, searchFor[i])) {
					return pos;
				}
			}
		}
		return -1;
	}

	/**
	 * The start of the last occurrence of bytesToFind that starts at or before startPos, or -1.
	 */
	@Override
	public long findBytesBackward(long startPos, byte[] bytesToFind) throws IOException {
		// Starts no later than the last position where the whole pattern fits; with 10 bytes and a
		// 3-byte pattern, that is 7.
		for (long pos = Math.min(startPos, length - bytesToFind.length); pos >= 0; pos--) {
			if (matchesAt(pos, bytesToFind)) {
				return pos;
			}
		}
		return -1;
	}

	private boolean matchesAt(long pos, byte[] bytes) {
		if (pos < 0 || pos + bytes.length > length) {
			return false;
		}
		for (int i = 0; i < bytes.length; i++) {
			if (data[(int) pos + i] != bytes[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public PdfInputStream openStream(long begin) throws PDFException {
		return openStream(begin, length);
	}

	/**
	 * A position outside the data gives a stream that is at its end at once.
	 */
	@Override
	public PdfInputStream openStream(long begin, long end) throws PDFException {
		// Both ends are clamped to 0..length and stop is never before start; begin 20 on 10 bytes
		// gives an empty stream at 10.
		long start = Math.max(0, Math.min(begin, length));
		long stop = Math.max(start, Math.min(end, length));
		return new ByteArrayPdfStream(data, (int) start, (int) (stop - start));
	}

	@Override
	public void writeAt(byte[] cbuf, long pos) throws IOException {
		ensureCapacity(pos + cbuf.length);
		System.arraycopy(cbuf, 0, data, (int) pos, cbuf.length);
		// Writing past the end extends the data's length.
		length = (int) Math.max(length, pos + cbuf.length);
	}

	/**
	 * Writes at the current position, which moves past the bytes written.
	 */
	@Override
	public void write(byte[] cbuf) throws IOException {
		writeAt(cbuf, position);
		position += cbuf.length;
	}

	/**
	 * Drops the bytes; the source is empty afterwards.
	 */
	@Override
	public void close() {
		data = new byte[0];
		length = 0;
		position = 0;
	}

	private void ensureCapacity(long size) {
		if (size > data.length) {
			// Grows to the larger of the needed size and double the array; a 100-byte array that
			// needs 130 becomes 200. Only the first length bytes are copied.
			byte[] grown = new byte[(int) Math.max(size, data.length * 2L)];
			System.arraycopy(data, 0, grown, 0, length);
			data = grown;
		}
	}
}
