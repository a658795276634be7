/*
 * Maps one code, which is both the start and end of its range, to a text; every other code gives
 * null.
 */
package com.solvalio.pdfViewer.font;

/**
 * One code mapped to a text (bfchar, cidchar).
 */
public class StringMapping extends CodeMapping {
	private final String text;

	public StringMapping(long code, String text) {
		super(code, code);
		this.text = text;
	}

	@Override
	public String lookup(long code) {
		return code == start ? text : null;
	}
}
