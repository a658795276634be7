package com.solvalio.pdfViewer.text;

/**
 * Converts the codes of a font's character collection to Unicode and back.
 */
public interface FontSource {
	/**
	 * The text of the codes; when strict, null if a code has none.
	 */
	String toUnicode(char[] codes, boolean strict);

	/**
	 * The codes of the text; when strict, null if a char has none.
	 */
	char[] fromUnicode(String text, boolean strict);

	/**
	 * The code(s) of one char; when strict, null if it has none.
	 */
	char[] fromUnicodeChar(char ch, boolean strict);
}
