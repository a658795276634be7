package com.solvalio.pdf.dialogs;

/**
 * Growable char buffer. Only the first size characters are valid.
 */
public class CharArrayBuffer {

	/**
	 * Character array.
	 */
	private char[] buffer;

	/**
	 * Number of valid characters.
	 */
	private int size;

	/**
	 * Creates an empty buffer.
	 */
	public CharArrayBuffer() {
		buffer = new char[16];
		size = 0;
	}

	/**
	 * 
	 * Appends a character to the buffer.
	 * 
	 * @param ch
	 *            Character to append.
	 */
	public void append(char ch) {
		if (size == buffer.length) {
			// Grows by a quarter, for example 16 to 20 to 25. This stays above zero because the
			// buffer starts at 16.
			char[] newbuffer = new char[buffer.length + buffer.length / 4];
			System.arraycopy(buffer, 0, newbuffer, 0, buffer.length);
			buffer = newbuffer;
		}
		buffer[size++] = ch;
	}

	/**
	 * 
	 * Creates a character array containing the valid characters in the buffer.
	 * 
	 * @return A new <code>char[]</code> object.
	 */
	public char[] toCharArray() {
		// Returns a copy, so later appends do not change arrays already handed out.
		char[] newbuffer = new char[size];
		System.arraycopy(buffer, 0, newbuffer, 0, size);
		return newbuffer;
	}
}
