/*
 * Finds the text of a code in the range by offsetting the last char of the first text.
 */
package com.solvalio.pdfViewer.font;

/**
 * A range of codes mapped to consecutive texts: the first code to the given chars, each next code
 * to the same chars with the last one incremented (bfrange with a string, cidrange).
 */
public class CodeRangeMapping extends CodeMapping {
	private final char[] first;

	public CodeRangeMapping(long start, long end, char[] first) {
		super(start, end);
		this.first = first;
	}

	@Override
	public String lookup(long code) {
		if (code < start || code > end || first.length == 0)
			return null;
		char[] chars = first.clone();
		// With first "AB", code start+2 gives "AD". The clone leaves first unchanged for later
		// lookups.
		chars[chars.length - 1] += (char) (code - start);
		return new String(chars);
	}
}
