/*
 * Maps char codes by delegating to FontEncoding.mapChars, which uses only each code's low byte.
 */
package com.solvalio.pdfViewer.encoding;

public class EncodingMapper implements CharMapper {
	private FontEncoding encoding;

	public EncodingMapper (FontEncoding encoding) {
		this.encoding = encoding;
	}

	public char[] mapChars (char[] c) {
		return encoding.mapChars (c);
	}
}
