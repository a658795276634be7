/*
 * Code start + i maps to texts[i], so with start 0x20 code 0x22 gives texts[2]. Codes outside the
 * range, or past a shorter array, give null.
 */
package com.solvalio.pdfViewer.font;

/**
 * A range of codes each mapped to its own text (bfrange with an array).
 */
public class StringRangeMapping extends CodeMapping {
	private final String[] texts;

	public StringRangeMapping(long start, long end, String[] texts) {
		super(start, end);
		this.texts = texts;
	}

	@Override
	public String lookup(long code) {
		if (code < start || code > end || code - start >= texts.length)
			return null;
		return texts[(int) (code - start)];
	}
}
