/*
 * Wraps a RandomAccessFile with a 64 KiB read window and a current position kept apart from the
 * file's own pointer. Single-byte reads are served from the window and reload it from the
 * requested position on a miss. Bulk reads seek the file directly and leave the window alone, and
 * writes empty the window so stale bytes are not served. Every method is synchronized because each
 * one may move the shared file pointer before reading or writing.
 */
package com.solvalio.pdf.content;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A file read (and, when opened "rw", written) at any position, through a window of bytes
 * kept in memory so that reading byte by byte stays fast. It has its own current position.
 */
public class RandomAccessStore {
	private static final int WINDOW_SIZE = 65536;

	private RandomAccessFile file;
	private long position;
	private final byte[] window = new byte[WINDOW_SIZE];
	private long windowStart = 0;
	private int windowLength = 0;

	public RandomAccessStore(File file, String mode) throws IOException {
		this.file = new RandomAccessFile(file, mode);
	}

	public synchronized long length() throws IOException {
		return file.length();
	}

	public synchronized void seek(long position) {
		this.position = position;
	}

	public synchronized long getPosition() {
		return position;
	}

	/**
	 * The byte at pos (0 to 255), or -1 past the end.
	 */
	public synchronized int read(long pos) throws IOException {
		// On a miss the window is refilled starting at pos itself: with a window covering 0 to
		// 65535, reading 70000 loads 70000 to 135535, or as far as the file goes.
		if (pos < windowStart || pos >= windowStart + windowLength) {
			if (pos < 0 || pos >= file.length()) {
				return -1;
			}
			file.seek(pos);
			windowStart = pos;
			// RandomAccessFile.read returns -1 at the end of the file, which is clamped to an
			// empty window.
			windowLength = Math.max(0, file.read(window, 0, WINDOW_SIZE));
			if (windowLength == 0) {
				return -1;
			}
		}
		return window[(int) (pos - windowStart)] & 0xFF;
	}

	/**
	 * The byte at the current position, which moves on by one; -1 past the end.
	 */
	public synchronized int read() throws IOException {
		int b = read(position);
		if (b != -1) {
			position++;
		}
		return b;
	}

	/**
	 * The byte at the current position, which moves on by one.
	 */
	public synchronized byte readByte() throws IOException {
		return (byte) read();
	}

	public synchronized byte readByte(long pos) throws IOException {
		return (byte) read(pos);
	}

	public synchronized int read(long pos, byte[] buffer) throws IOException {
		return read(pos, buffer, 0, buffer.length);
	}

	/**
	 * Reads up to len bytes at pos; the current position is not moved. Returns the count read, or
	 * -1 at the end of the file.
	 */
	public synchronized int read(long pos, byte[] buffer, int off, int len) throws IOException {
		// The loop keeps reading until len bytes are in or the file ends, so a count below len
		// means the end was reached.
		if (pos >= file.length()) {
			return -1;
		}
		file.seek(pos);
		int total = 0;
		while (total < len) {
			int n = file.read(buffer, off + total, len - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	/**
	 * Writes at pos; the current position is not moved.
	 */
	public synchronized void write(byte[] buffer, long pos) throws IOException {
		file.seek(pos);
		file.write(buffer);
		// The written range may overlap the window, so the window is emptied and the next
		// single-byte read reloads it.
		windowLength = 0;
	}

	/**
	 * Writes at the current position, which moves past the bytes written.
	 */
	public synchronized void write(byte[] buffer) throws IOException {
		write(buffer, position);
		position += buffer.length;
	}

	/**
	 * Copies the bytes from start up to, not including, end.
	 */
	public synchronized void writeTo(OutputStream out, long start, long end) throws IOException {
		byte[] buf = new byte[8192];
		long pos = start;
		while (pos < end) {
			// Each pass copies at most 8192 bytes, and the copy stops early if the file ends
			// before end.
			int n = read(pos, buf, 0, (int) Math.min(buf.length, end - pos));
			if (n <= 0) {
				break;
			}
			out.write(buf, 0, n);
			pos += n;
		}
	}

	public synchronized void close() throws IOException {
		file.close();
	}
}
