/*
 * A free cross-reference row, written with its next free object number where an offset would go.
 */
package com.solvalio.dither;

/**
 * A free row of a cross-reference section. Free rows form a list: each names the number of the
 * next free object, and the last one points back to object 0.
 */
public class FreeXRefEntry extends XRefEntry {

	private int nextFree = 0;

	public FreeXRefEntry(int objectNumber, int generation) {
		// Offset 0, since a free row has no place in the file.
		super(objectNumber, generation, 0);
	}

	public int getNextFree() {
		return nextFree;
	}

	public void setNextFree(int nextFree) {
		this.nextFree = nextFree;
	}

	/**
	 * A free line carries the next free object number in place of an offset, so the offset shift
	 * does not apply.
	 */
	public String formatLine(long offsetDiff) {
		// The row is written with the flag 'f', its next free number and its generation.
		return format(nextFree, generation, 'f');
	}
}
