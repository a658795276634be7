/*
 * Contract for one-byte text conversion: encode writes each char of the text as one byte, and
 * decode reads each byte back as one char.
 */
package com.solvalio.pdfViewer.encoding;

/**
 * Turns text into the bytes of a single byte encoding and back.
 */
public interface StringCodec {
	/**
	 * @param fallback when true, a char the encoding lacks makes the result null (so the caller
	 *            can fall back to another encoding); when false it is written as a space.
	 */
	public byte[] encode(String text, boolean fallback);

	public char[] decode(byte[] bytes);
}
