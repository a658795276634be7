/*
 * Declares the views a shown string gives of itself: its codes as bytes or chars, its text, its
 * display chars, and per-code text, bytes and space flags. Most getters take the fallback flag;
 * getByteArrays, getCharStrings and getSpaceFlags give one entry per code.
 */
package com.solvalio.pdfViewer.encoding;

import java.util.List;

/**
 * A string shown with a font, held as its codes or as its text, the other form made from it when
 * asked for.
 */
public interface CodecValue {
	/**
	 * The codes; with fallback, null when a char of the text has none.
	 */
	byte[] getBytes(boolean fallback);

	/**
	 * The text of the codes as the font's transform gives it.
	 */
	char[] getTextChars(boolean fallback);

	/**
	 * The codes, one char each.
	 */
	char[] getChars(boolean fallback);

	/**
	 * The chars mapped for display.
	 */
	char[] getMappedChars(boolean fallback);

	/**
	 * Whether the text encodes back to the same codes.
	 */
	boolean isRoundTrip();

	/**
	 * The text of each code.
	 */
	List<String> getCharStrings();

	char[] getPreferredChars(boolean fallback);

	char[] getDefaultChars();

	/**
	 * The bytes of each code.
	 */
	List<byte[]> getByteArrays();

	/**
	 * Whether some code has no char (U+FFFD in its place).
	 */
	boolean hasReplacementChar();

	/**
	 * For each code, whether it is the single-byte space.
	 */
	boolean[] getSpaceFlags();
}
