/*
 * Contract for turning an array of codes into an array of mapped chars.
 */
package com.solvalio.pdfViewer.encoding;

public interface CharMapper {
	public char[] mapChars (char[] c);
}
