/*
 * Returns the very array it was given, so callers share it.
 */
package com.solvalio.pdfViewer.encoding;

public class IdentityMapping implements CharMapper {

	@Override
	public char[] mapChars(char[] chars) {
		return chars;
	}
}
