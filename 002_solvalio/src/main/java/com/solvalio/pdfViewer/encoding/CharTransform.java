/*
 * Two-way conversion of char arrays, where encode and decode may take a fallback flag.
 */
package com.solvalio.pdfViewer.encoding;

public interface CharTransform {
	char[] encode (char[] c, boolean fallback);
	char[] encode (char[] c);
	char[] decode (char[] c, boolean fallback);
	char[] decodeChar (char c, boolean fallback);
}
