/*
 * Maps a run of consecutive chars onto consecutive codes at a fixed offset from startCode.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;

/**
 * Consecutive chars shown by consecutive codes: start by startCode, start+1 by startCode+1, ...
 */
public class CharRange extends CharMapping {
	private final long startCode;

	public CharRange(char start, char end, long startCode) {
		super(start, end);
		this.startCode = startCode;
	}

	@Override
	public CharMapping range(char from, char to) {
		// The sub-range keeps the same offset: with start 'A' and startCode 100, range('C','E')
		// starts at code 102.
		return new CharRange(from, to, startCode + (from - start));
	}

	@Override
	public long getCharCode(char ch) throws PDFException {
		check(ch);
		return startCode + (ch - start);
	}
}
