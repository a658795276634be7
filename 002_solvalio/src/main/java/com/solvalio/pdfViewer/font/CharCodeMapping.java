/*
 * Maps a single char to one fixed code; range returns this same object whatever bounds it is
 * given, and getCharCode rejects any other char.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;

/**
 * One char shown by one code.
 */
public class CharCodeMapping extends CharMapping {
	private final long code;

	public CharCodeMapping(char ch, long code) {
		super(ch, ch);
		this.code = code;
	}

	@Override
	public CharMapping range(char start, char end) {
		return this;
	}

	@Override
	public long getCharCode(char ch) throws PDFException {
		check(ch);
		return code;
	}
}
