/*
 * Holds one object's cross-reference data and formats it as a fixed-width table line. Entries sort
 * by object number alone, so two entries with the same number and different generations compare as
 * equal.
 */
package com.solvalio.dither;

/**
 * One in-use row of a cross-reference section: an object number, its generation and the byte
 * offset of its "n g obj" line.
 */
public class XRefEntry implements Comparable<XRefEntry> {

	protected int objectNumber;
	protected int generation;
	protected long offset;

	public XRefEntry(int objectNumber, int generation, long offset) {
		this.objectNumber = objectNumber;
		this.generation = generation;
		this.offset = offset;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * The 20-byte table line: a 10-digit offset (shifted by the given amount), a 5-digit
	 * generation, the keyword and a two-character end of line.
	 */
	public String formatLine(long offsetDiff) {
		return format(offset + offsetDiff, generation, 'n');
	}

	/**
	 * Pads each number with leading zeros. Offset 1234 with generation 0 gives "0000001234 00000
	 * n" followed by CR LF, which is 10 + 1 + 5 + 1 + 1 + 2 = 20 characters; a number longer than
	 * its width is written whole.
	 */
	protected static String format(long first, int gen, char keyword) {
		StringBuffer line = new StringBuffer(20);
		String s = Long.toString(first);
		for (int i = s.length(); i < 10; i++)
			line.append('0');
		line.append(s).append(' ');
		s = Integer.toString(gen);
		for (int i = s.length(); i < 5; i++)
			line.append('0');
		line.append(s).append(' ').append(keyword).append("\r\n");
		return line.toString();
	}

	public int compareTo(XRefEntry other) {
		return Integer.compare(objectNumber, other.objectNumber);
	}
}
