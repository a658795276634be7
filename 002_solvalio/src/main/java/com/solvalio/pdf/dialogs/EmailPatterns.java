/*
 * Holds two email regular expressions: EMAIL_PATTERN finds addresses inside longer text, and its
 * lookarounds stop a match from starting or ending inside a word or next to another @. A stricter
 * whole-string pattern backs isValidEmail.
 */
package com.solvalio.pdf.dialogs;

import java.util.regex.Pattern;

public class EmailPatterns {
	private static final String LOCAL_CHAR_REGEX = "[^\\\\@\",\\[\\].;)(:><]";
	private static final String NON_SPECIAL_CHAR_REGEX = "[\\S&&" + LOCAL_CHAR_REGEX + "]";
	/**
	 * The lookahead caps the local part at 64 characters before the @, and dots may only sit
	 * between runs of the other allowed characters.
	 */
	private static final String LOCAL_PART_REGEX = "(?=[^@\\s]{1,64}@)" + NON_SPECIAL_CHAR_REGEX + "+([.]" + NON_SPECIAL_CHAR_REGEX + "+)*@";
	private static final String DOMAIN_REGEX = "(?=[\\w-.&&[^_]]{3,255})([\\w-&&[^_]]+[.])+[a-zA-Z]{2,6}";
	private static final String LOOKBEHIND_BOUNDARY = "(?<!\\w|@)";
	private static final String LOOKAHEAD_BOUNDARY = "(?!\\w|@)";
	private static final String EMAIL_REGEX = LOOKBEHIND_BOUNDARY + LOCAL_PART_REGEX + DOMAIN_REGEX + LOOKAHEAD_BOUNDARY;
	public static final Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_REGEX);

	private static final String STRICT_EMAIL_REGEX = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	private static final Pattern STRICT_EMAIL_PATTERN = Pattern.compile(STRICT_EMAIL_REGEX, Pattern.CASE_INSENSITIVE);

	public static boolean isValidEmail(String email) {
		// matches() needs the whole string to fit, and the case-insensitive flag lets the 2 to 4
		// letter top-level domain be in any case.
		return STRICT_EMAIL_PATTERN.matcher(email).matches();
	}
}
