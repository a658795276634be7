/*
 * Adapts a FontSource to CharTransform: encode goes through toUnicode, and decode and decodeChar
 * go through fromUnicode and fromUnicodeChar, passing the strict flag on.
 */
package com.solvalio.pdfViewer.encoding;

import com.solvalio.pdfViewer.text.FontSource;

public class ConverterEncoding implements CharTransform {
	private FontSource converter;

	public ConverterEncoding(FontSource converter) {
		super();
		this.converter = converter;
	}

	@Override
	public char[] encode(char[] chars, boolean bStrict) {
		String str = converter.toUnicode(chars, bStrict);
		return str == null ? null : str.toCharArray();
	}

	@Override
	public char[] decode(char[] chars, boolean bStrict) {
		return converter.fromUnicode(new String(chars), bStrict);
	}

	@Override
	public char[] decodeChar(char ch, boolean bStrict) {
		return converter.fromUnicodeChar(ch, bStrict);
	}

	/**
	 * Converts each char alone and strictly, writing a space for code 0 or a failed conversion, so
	 * it never returns null; one char may yield a longer string, so the output can be longer than
	 * the input.
	 */
	@Override
	public char[] encode(char[] chars) {
		StringBuilder unicodeFontStrBuilder = new StringBuilder();

		for (int i = 0; i < chars.length; i++) {
			// Use a space as a placeholder for any string mappings that
			// we can't figure out.
			if (chars[i] == 0) {
				unicodeFontStrBuilder.append(' ');
				continue;
			}

			String str = converter.toUnicode(new char [] { chars[i] }, true);

			if (str == null) {
				unicodeFontStrBuilder.append(' ');
			} else {
				unicodeFontStrBuilder.append(str);
			}
		}

		char[] unicodeFontStrChars = new char[unicodeFontStrBuilder.length()];
		unicodeFontStrBuilder.getChars(0, unicodeFontStrChars.length, unicodeFontStrChars, 0);
		return unicodeFontStrChars;
	}

}
