/*
 * Applies an XFA display picture to a value. format picks the num{} or text{} form from the
 * pattern, or returns the value unchanged. formatNumber splits the picture at its decimal point,
 * rounds to the number of fraction slots, fills the integer slots from the right and then the
 * fraction slots from the left. formatText matches value characters to slots one by one. Any
 * mismatch returns the original value, not a partial result.
 */
package com.solvalio.pdf.form.field;

/**
 * The display picture of an XFA text field (its format/picture), for numbers and text:
 * <ul>
 * <li>num{...}: 9 a digit, z a digit or nothing, Z a digit or a space, '.' or 'v' the decimal
 * point, ',' a grouping comma shown only between digits, '-' or 's' a minus sign for negative
 * values; anything else as it is. "num{zzz,zz9.99}" shows 1234.5 as "1,234.50".</li>
 * <li>text{...}: 9 a digit, A a letter, X any character, O or 0 a letter or digit; anything
 * else as it is. "text{999-99-9999}" shows 123456789 as "123-45-6789".</li>
 * </ul>
 * A value that does not fit the picture, and any other kind of picture, is shown as it is.
 */
public class PictureFormatter {
	/**
	 * The pattern may be null, and then format returns every value unchanged.
	 */
	private final String pattern;

	public PictureFormatter(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}

	/**
	 * @return the value shown through the picture
	 */
	public String format(String value) {
		if (value == null || pattern == null) {
			return value;
		}
		String p = pattern.trim();
		// Only the part before a '|' is used: "num{99}|num{999}" is handled as "num{99}".
		int bar = p.indexOf('|');
		if (bar >= 0) {
			p = p.substring(0, bar);
		}
		if (p.startsWith("num{") && p.endsWith("}")) { //$NON-NLS-1$ //$NON-NLS-2$
			return formatNumber(value, p.substring(4, p.length() - 1));
		}
		if (p.startsWith("text{") && p.endsWith("}")) { //$NON-NLS-1$ //$NON-NLS-2$
			return formatText(value, p.substring(5, p.length() - 1));
		}
		return value;
	}

	private static String formatNumber(String value, String picture) {
		java.math.BigDecimal number;
		try {
			// Surrounding spaces are trimmed. A value that is not a plain decimal number is
			// returned as it is.
			number = new java.math.BigDecimal(value.trim());
		} catch (NumberFormatException e) {
			return value;
		}
		int point = indexOfPoint(picture);
		String intPic = point >= 0 ? picture.substring(0, point) : picture;
		String fracPic = point >= 0 ? picture.substring(point + 1) : ""; //$NON-NLS-1$
		int fracDigits = countDigits(fracPic);
		boolean negative = number.signum() < 0;
		// For example, 2.345 under "9.99" has two fraction slots and rounds half up to 2.35.
		// 1234.5 under "zzz,zz9.99" becomes 1234.50.
		number = number.abs().setScale(fracDigits, java.math.RoundingMode.HALF_UP);
		String plain = number.toPlainString();
		int dot = plain.indexOf('.');
		String intDigits = dot >= 0 ? plain.substring(0, dot) : plain;
		String fracDigitsText = dot >= 0 ? plain.substring(dot + 1) : ""; //$NON-NLS-1$
		// A lone zero integer part is dropped so that z slots show nothing: 0.5 under "z.99" gives
		// ".50", while under "9.99" the 9 slot supplies the 0, giving "0.50".
		if ("0".equals(intDigits)) { //$NON-NLS-1$
			intDigits = ""; //$NON-NLS-1$
		}
		// For example, 12345 under "zz9" has 5 digits for 3 slots and is returned unchanged.
		if (intDigits.length() > countDigits(intPic)) {
			return value;
		}

		// the integer part is filled from the right
		StringBuilder intOut = new StringBuilder();
		int d = intDigits.length() - 1;
		for (int i = intPic.length() - 1; i >= 0; i--) {
			char c = intPic.charAt(i);
			if (c == '9') {
				// For example, "1234" under "zzz,zz9" goes from the right: 9 takes 4, z takes 3, z
				// takes 2, the comma is kept because a digit remains, z takes 1, and the last two
				// z slots add nothing, giving "1,234".
				intOut.insert(0, d >= 0 ? intDigits.charAt(d--) : '0');
			} else if (c == 'z') {
				if (d >= 0) {
					intOut.insert(0, intDigits.charAt(d--));
				}
			} else if (c == 'Z') {
				intOut.insert(0, d >= 0 ? intDigits.charAt(d--) : ' ');
			} else if (c == ',') {
				// A comma with no digits left is still shown when a 9 to its left will put a digit
				// in front of it.
				if (d >= 0 || hasDigitBefore(intPic, i)) {
					intOut.insert(0, ',');
				}
			} else if (c == '-' || c == 's') {
				// On positive values the sign slot adds nothing.
				if (negative) {
					intOut.insert(0, '-');
				}
			} else {
				intOut.insert(0, c);
			}
		}

		StringBuilder out = new StringBuilder(intOut);
		// A '.', 'v' or 'V' point is always written out as '.'.
		if (point >= 0) {
			out.append('.');
			int f = 0;
			for (int i = 0; i < fracPic.length(); i++) {
				char c = fracPic.charAt(i);
				if (c == '9' || c == 'z' || c == 'Z') {
					// Fraction slots take the rounded digits in order; all three slot letters show
					// a digit here, never a space or nothing.
					out.append(f < fracDigitsText.length() ? fracDigitsText.charAt(f++) : '0');
				} else if (c == '-' || c == 's') {
					if (negative) {
						out.append('-');
					}
				} else {
					out.append(c);
				}
			}
		}
		return out.toString();
	}

	/**
	 * Whether a 9 stands left of index, so that a digit is shown there whatever the value.
	 */
	private static boolean hasDigitBefore(String pic, int index) {
		// Only positions left of index are checked, because the integer part is filled from the
		// right.
		for (int i = index - 1; i >= 0; i--) {
			if (pic.charAt(i) == '9') {
				return true;
			}
		}
		return false;
	}

	private static int indexOfPoint(String picture) {
		for (int i = 0; i < picture.length(); i++) {
			char c = picture.charAt(i);
			// The first point character splits the picture, and any later one is treated as an
			// ordinary fraction character.
			if (c == '.' || c == 'v' || c == 'V') {
				return i;
			}
		}
		return -1;
	}

	private static int countDigits(String picture) {
		int n = 0;
		for (int i = 0; i < picture.length(); i++) {
			char c = picture.charAt(i);
			if (c == '9' || c == 'z' || c == 'Z') {
				n++;
			}
		}
		return n;
	}

	private static String formatText(String value, String picture) {
		StringBuilder out = new StringBuilder();
		int v = 0;
		for (int i = 0; i < picture.length(); i++) {
			char c = picture.charAt(i);
			boolean slot = c == '9' || c == 'A' || c == 'X' || c == 'O' || c == '0';
			if (!slot) {
				out.append(c);
				continue;
			}
			if (v >= value.length()) {
				// A value with fewer characters than the picture has slots is returned as it is.
				return value;
			}
			char ch = value.charAt(v++);
			boolean fits = c == 'X' || (c == '9' && Character.isDigit(ch)) || (c == 'A' && Character.isLetter(ch))
					|| ((c == 'O' || c == '0') && Character.isLetterOrDigit(ch));
			if (!fits) {
				return value;
			}
			out.append(ch);
		}
		// For example, "1234567890" under "999-99-9999" fills all 9 slots but leaves one character
		// over, so it is returned unchanged.
		return v == value.length() ? out.toString() : value;
	}
}
