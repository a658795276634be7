/*
 * Swaps each opening bracket for its closing partner, and each closing bracket for its opening
 * one, by matching positions in two parallel strings one char at a time. For example a(b]c becomes
 * a)b[c, and every other char is kept.
 */
package com.solvalio.pdf.font;

/**
 * Font name helpers.
 */
public class FontNames {
	private static final String OPENING = "([{<"; //$NON-NLS-1$
	private static final String CLOSING = ")]}>"; //$NON-NLS-1$

	/**
	 * The name with each bracket turned into its mirror image ('(' and ')', '[' and ']', '{' and
	 * '}', '<' and '>' swapped), as a name read in the other writing direction shows them; null
	 * for null.
	 */
	public static String mirrorBrackets(String name) {
		if (name == null)
			return null;
		char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int open = OPENING.indexOf(chars[i]);
			int close = CLOSING.indexOf(chars[i]);
			if (open >= 0)
				chars[i] = CLOSING.charAt(open);
			else if (close >= 0)
				chars[i] = OPENING.charAt(close);
		}
		return new String(chars);
	}
}
