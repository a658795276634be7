package com.solvalio.dither;

/**
 * This class check if a given text has Arabic text inside.
 */
public class ArabicDetector {
	/**
	 * Arabic and similar languages.
	 */
	private static final char arabciCharsStart = '\u0600', arabicCharsEnd = '\u06FF',
			ArabicSupplementCharsStart = '\u0750', ArabicSupplementCharsEnd = '\u077F',
			ArabicExtendedCharsStart = '\u0700', ArabicExtendedCharsEnd = '\u074F';

	/**
	 * Determines if the text contains Arabic.
	 * 
	 * @param text
	 *            The text.
	 * @return true if the text contains Arabic.
	 */
	public static boolean containsArabic(String text) {
		// Returns on the first match. An empty string gives false, and a null string throws.
		char currChar;
		int numChars = text.length();
		for (int count = 0; count < numChars; count++) {
			currChar = text.charAt(count);
			if (currChar >= arabciCharsStart && currChar <= arabicCharsEnd) {
				return true;
			} else if (currChar >= ArabicExtendedCharsStart && currChar <= ArabicExtendedCharsEnd) {
				return true;
			} else if (currChar >= ArabicSupplementCharsStart && currChar <= ArabicSupplementCharsEnd) {
				return true;
			}
		}
		return false;
	}
}
