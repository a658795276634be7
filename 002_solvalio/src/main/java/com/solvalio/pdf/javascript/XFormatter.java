/*
 * Applies one printx pattern, fixed at construction, to any number of source strings. format walks
 * the pattern once, keeping a read position in the source and a case mode that stays set, so the
 * output is built in pattern order.
 */
package com.solvalio.pdf.javascript;

/**
 * The pattern of util.printx: each pattern character takes characters from the source.
 * <ul>
 * <li>? copies the next character</li>
 * <li>X copies the next letter or digit, skipping others</li>
 * <li>A copies the next letter, skipping others</li>
 * <li>9 copies the next digit, skipping others</li>
 * <li>* copies the rest of the source</li>
 * <li>\ writes the following pattern character as it is</li>
 * <li>&gt; upper-cases, &lt; lower-cases, = keeps the case of what follows</li>
 * </ul>
 * Any other pattern character is written as it is. The output ends where the pattern or the
 * source ends.
 */
public class XFormatter {
	private final String pattern;

	public XFormatter(String pattern) {
		// A null pattern becomes empty, and format then returns "" for any source.
		this.pattern = pattern != null ? pattern : "";
	}

	public String format(String source) {
		String src = source != null ? source : "";
		StringBuilder out = new StringBuilder();
		int s = 0;
		// The case mode applies to every character taken from the source after it is set, but
		// never to literal pattern characters.
		int caseMode = 0; // 1 upper, -1 lower
		for (int p = 0; p < pattern.length(); p++) {
			char c = pattern.charAt(p);
			switch (c) {
			case '?':
				if (s >= src.length()) {
					// A taking character with no source left ends the output at once. Pattern
					// "99-99" on "12" gives "12-", because the literal after the second 9 is still
					// written.
					return out.toString();
				}
				out.append(applyCase(src.charAt(s++), caseMode));
				break;
			case 'X':
			case 'A':
			case '9':
				while (s < src.length() && !accepts(c, src.charAt(s))) {
					s++;
				}
				if (s >= src.length()) {
					return out.toString();
				}
				out.append(applyCase(src.charAt(s++), caseMode));
				break;
			case '*':
				while (s < src.length()) {
					out.append(applyCase(src.charAt(s++), caseMode));
				}
				break;
			case '\\':
				if (p + 1 < pattern.length()) {
					out.append(pattern.charAt(++p));
				}
				break;
			case '>':
				caseMode = 1;
				break;
			case '<':
				caseMode = -1;
				break;
			case '=':
				caseMode = 0;
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	private static boolean accepts(char patternChar, char ch) {
		switch (patternChar) {
		case 'X':
			return Character.isLetterOrDigit(ch);
		case 'A':
			return Character.isLetter(ch);
		default:
			return Character.isDigit(ch);
		}
	}

	private static char applyCase(char ch, int caseMode) {
		if (caseMode > 0) {
			return Character.toUpperCase(ch);
		}
		if (caseMode < 0) {
			return Character.toLowerCase(ch);
		}
		return ch;
	}
}
