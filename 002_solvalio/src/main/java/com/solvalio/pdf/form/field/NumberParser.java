/*
 * Turns text such as "12.5mm" into numbers. parseDouble takes the leading numeric run and gives 0
 * when there is none. parseLength converts the same number to millimetres by the unit at the end
 * of the text. There is no state, and no instance is ever made.
 */
package com.solvalio.pdf.form.field;

/**
 * Reads the numbers and measurements of XFA templates ("12", "0.5pt", "10mm", "1in").
 */
public class NumberParser {

	private NumberParser() {
	}

	/**
	 * @return the number at the start of the text ("12.5mm" gives 12.5); 0 for none
	 */
	public static double parseDouble(String text) {
		if (text == null) {
			return 0;
		}
		String s = text.trim();
		int end = 0;
		// A sign is accepted only as the first character. Dots are not counted, so "1.2.3" is
		// scanned whole and then fails in parseDouble, giving 0.
		while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.'
				|| (end == 0 && (s.charAt(end) == '-' || s.charAt(end) == '+')))) {
			end++;
		}
		try {
			return end > 0 ? Double.parseDouble(s.substring(0, end)) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A measurement in millimetres. The unit follows the number: in (also the default), cm, mm,
	 * pt, pc (12 points) or mp (a thousandth of a point).
	 */
	public static double parseLength(String text) {
		if (text == null) {
			return 0;
		}
		String s = text.trim().toLowerCase();
		double value = parseDouble(s);
		// The text is lowercased first, so "12.5MM" also gives 12.5. Only the suffix is checked,
		// so text between the number and the unit is ignored.
		if (s.endsWith("mm")) { //$NON-NLS-1$
			return value;
		} else if (s.endsWith("cm")) { //$NON-NLS-1$
			return value * 10.0;
		} else if (s.endsWith("mp")) { //$NON-NLS-1$
			// For example, 72000 mp is 72 pt, which gives 25.4 mm.
			return value / 1000.0 * 25.4 / 72.0;
		} else if (s.endsWith("pt")) { //$NON-NLS-1$
			return value * 25.4 / 72.0;
		} else if (s.endsWith("pc")) { //$NON-NLS-1$
			return value * 12.0 * 25.4 / 72.0;
		}
		// Any other ending, "in" or none, is read as inches: "1in" and "1" both give 25.4.
		return value * 25.4;
	}
}
