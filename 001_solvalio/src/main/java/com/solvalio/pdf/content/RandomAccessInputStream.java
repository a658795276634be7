/*
 * Reads bytes from a RandomAccessStore by explicit position, keeping its own position and an
 * optional exclusive end, so several streams can share one store without moving the store's
 * current position.
 */
package com.solvalio.pdf.content;

import java.io.IOException;

/**
 * A stream reading a random access store from a position, with its own position, up to an end
 * position (or the end of the store).
 */
public class RandomAccessInputStream extends PdfInputStream {
	private final RandomAccessStore store;
	private long position;
	private final long end;

	public RandomAccessInputStream(RandomAccessStore store, long position) {
		this(store, position, -1);
	}

	/**
	 * @param end the position where reading stops; -1 for none.
	 */
	public RandomAccessInputStream(RandomAccessStore store, long begin, long end) {
		this.store = store;
		this.position = begin;
		this.end = end;
	}

	@Override
	public int read() throws IOException {
		// The end is exclusive: with begin 10 and end 12, bytes 10 and 11 are read and then -1 is
		// returned.
		if (end >= 0 && position >= end) {
			return -1;
		}
		int b = store.read(position);
		// At the end of the file the position stays where it is.
		if (b != -1) {
			position++;
		}
		return b;
	}

	@Override
	public int peek() throws IOException {
		if (end >= 0 && position >= end) {
			return -1;
		}
		return store.read(position);
	}

	@Override
	public long getPosition() {
		return position;
	}
}
