/*
 * An inclusive code range mapped linearly onto values from offset, ordered by start and then end.
 */
package com.solvalio.pdfViewer.font;

/**
 * A range of codes [start, end] of a CMap, mapped onto consecutive values from offset.
 */
public class CMapRange implements Comparable<CMapRange> {
	public long start;
	public long end;
	public long offset;

	public CMapRange(long start, long end, long offset) {
		this.start = start;
		this.end = end;
		this.offset = offset;
	}

	public boolean contains(long code) {
		return code >= start && code <= end;
	}

	public long map(long code) {
		// Example: start 0x20 and offset 1 give map(0x21) = 2; contains should be checked first,
		// because map does not check the range.
		return offset + (code - start);
	}

	public int compareTo(CMapRange other) {
		// The offset plays no part in the order, so two ranges over the same codes compare equal.
		if (start != other.start)
			return start < other.start ? -1 : 1;
		if (end != other.end)
			return end < other.end ? -1 : 1;
		return 0;
	}
}
