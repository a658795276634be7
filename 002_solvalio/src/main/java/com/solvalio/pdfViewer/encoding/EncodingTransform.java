/*
 * Translates char arrays between a font's single-byte codes and Unicode through one FontEncoding.
 * encode maps codes with mapChars and then patches the entries that show nothing. decode looks up
 * each char with codeOf and writes the code back as a char.
 */
package com.solvalio.pdfViewer.encoding;

/**
 * Turns the single-byte codes of a font into Unicode by its encoding (encode), and Unicode into
 * its codes (decode).
 */
public class EncodingTransform implements CharTransform {
	private final FontEncoding encoding;

	public EncodingTransform(FontEncoding encoding) {
		this.encoding = encoding;
	}

	/**
	 * Zero and U+FFFD both mark a code that maps to no character.
	 */
	private static boolean unmapped(char c) {
		return c == 0 || c == '\ufffd';
	}

	/**
	 * With fallback, null when a code shows no char; else such codes keep their value.
	 */
	public char[] encode(char[] c, boolean fallback) {
		char[] mapped = encoding.mapChars(c);
		for (int i = 0; i < mapped.length; i++) {
			if (unmapped(mapped[i])) {
				if (fallback)
					return null;
				// Without fallback, the unmapped entry keeps the code's own value, so the result
				// stays usable as text.
				mapped[i] = c[i];
			}
		}
		return mapped;
	}

	/**
	 * Never null: a code that shows no char becomes a space.
	 */
	public char[] encode(char[] c) {
		char[] mapped = encoding.mapChars(c);
		for (int i = 0; i < mapped.length; i++) {
			if (unmapped(mapped[i]))
				mapped[i] = ' ';
		}
		return mapped;
	}

	/**
	 * With fallback, null when a char has no code; else it becomes a space.
	 */
	public char[] decode(char[] c, boolean fallback) {
		char[] codes = new char[c.length];
		for (int i = 0; i < c.length; i++) {
			// A negative code means the char has no code in this encoding; with fallback false it
			// becomes 0x20, so "a" plus a missing char gives the code of "a" and then 0x20.
			int code = encoding.codeOf(c[i]);
			if (code < 0) {
				if (fallback)
					return null;
				code = ' ';
			}
			codes[i] = (char) code;
		}
		return codes;
	}

	/**
	 * One-char convenience: the result is null, or an array that holds one code.
	 */
	public char[] decodeChar(char c, boolean fallback) {
		return decode(new char[] { c }, fallback);
	}
}
