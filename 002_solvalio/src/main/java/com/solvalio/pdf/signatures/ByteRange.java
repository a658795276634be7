/*
 * Holds one signed range as a start offset and a length in bytes; it covers offset up to, but not
 * including, offset plus length.
 */
package com.solvalio.pdf.signatures;

/**
 * One range of a signature's ByteRange: the bytes of the file from offset, length long, that the
 * signature covers.
 */
public class ByteRange {
	private int offset;
	private int length;

	public ByteRange(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
