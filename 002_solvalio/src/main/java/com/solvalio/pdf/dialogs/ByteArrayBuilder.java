/*
 * Collects bytes one at a time into an internal array that doubles when full, and hands out copies
 * of all of it, a prefix or a range.
 */
package com.solvalio.pdf.dialogs;

import java.util.Arrays;

/**
 * A growing array of bytes, filled one byte at a time, from which whole or partial copies are
 * taken.
 */
public class ByteArrayBuilder {
	private byte[] bytes;
	private int count;

	public ByteArrayBuilder(int initialCapacity) {
		// At least one byte, so the doubling in append always grows the array: a capacity of 0
		// becomes 1, then 2, then 4.
		bytes = new byte[Math.max(1, initialCapacity)];
	}

	public void append(byte b) {
		if (count == bytes.length) {
			bytes = Arrays.copyOf(bytes, bytes.length * 2);
		}
		bytes[count++] = b;
	}

	/**
	 * Empties the builder, keeping its capacity.
	 */
	public void reset() {
		count = 0;
	}

	public int size() {
		return count;
	}

	public int length() {
		return count;
	}

	public byte byteAt(int index) {
		return bytes[index];
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(bytes, count);
	}

	/**
	 * The first len bytes.
	 */
	public byte[] toByteArray(int len) {
		// Arrays.copyOf pads with zero bytes when len exceeds the array; bytes past count may
		// still hold what was appended before a reset.
		return Arrays.copyOf(bytes, len);
	}

	public byte[] copyPrefix(int len) {
		return toByteArray(len);
	}

	/**
	 * The bytes from start up to, not including, end.
	 */
	public byte[] copyRange(int start, int end) {
		return Arrays.copyOfRange(bytes, start, end);
	}
}
