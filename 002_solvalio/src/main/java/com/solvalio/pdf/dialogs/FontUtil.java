package com.solvalio.pdf.dialogs;

import java.awt.Font;
import java.util.Set;

/**
 * Font helpers: AWT style bits, and the timing and character lists the font selection prints
 * while debugging.
 */
public class FontUtil {

	/**
	 * The AWT style of a font: Font.PLAIN, Font.BOLD, Font.ITALIC or both.
	 */
	public static int styleFlags(boolean bold, boolean italic) {
		return (bold ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN);
	}

	/**
	 * Prints "what: N ms" when more than limit milliseconds have passed since startTime.
	 */
	public static void printElapsedIfOver(long startTime, String what, long limit) {
		long elapsed = System.currentTimeMillis() - startTime;
		if (elapsed > limit)
			System.out.println(what + ": " + elapsed + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Prints the characters of the code points, in the set's order, ending the line when asked.
	 */
	public static void printUnicodeChars(Set<Integer> codePoints, boolean endLine) {
		StringBuilder sb = new StringBuilder();
		for (Integer cp : codePoints)
			sb.appendCodePoint(cp.intValue());
		if (endLine)
			System.out.println(sb);
		else
			System.out.print(sb);
	}
}
