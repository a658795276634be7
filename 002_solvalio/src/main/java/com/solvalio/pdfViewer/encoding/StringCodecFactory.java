/*
 * Holds one shared PDFDocEncoding codec, built from a 256-entry table. The constructor starts
 * every code mapped to itself, marks the undefined codes as U+FFFD and copies the two replacement
 * ranges in. decode indexes the table directly, while encode inverts it one char at a time through
 * codeOf.
 */
package com.solvalio.pdfViewer.encoding;

/**
 * Gives the codec of text strings that have no byte order mark: PDFDocEncoding.
 */
public class StringCodecFactory {
	/**
	 * Created once when the class loads and returned to every caller.
	 */
	private static final StringCodec defaultCodec = new PdfDocCodec();

	public static StringCodec getDefaultCodec() {
		return defaultCodec;
	}

	/**
	 * PDFDocEncoding: ISO Latin-1 except for the codes 0x18 to 0x1F and 0x80 to 0xA0; 0x7F, 0x9F,
	 * 0xAD and the control codes other than tab, line feed and carriage return are undefined and
	 * decode to U+FFFD.
	 */
	private static class PdfDocCodec implements StringCodec {
		/**
		 * Copied to codes 0x80 onward, one entry per code, so entry k belongs to code 0x80 + k.
		 * Its U+FFFD entry marks that code as undefined.
		 */
		private static final char[] HIGH = { '\u2022', '\u2020', '\u2021', '\u2026', '\u2014', '\u2013', '\u0192',
				'\u2044', '\u2039', '\u203a', '\u2212', '\u2030', '\u201e', '\u201c', '\u201d', '\u2018', '\u2019',
				'\u201a', '\u2122', '\ufb01', '\ufb02', '\u0141', '\u0152', '\u0160', '\u0178', '\u017d', '\u0131',
				'\u0142', '\u0153', '\u0161', '\u017e', '\ufffd', '\u20ac' };
		/**
		 * Copied over codes 0x18 to 0x1F.
		 */
		private static final char[] LOW = { '\u02d8', '\u02c7', '\u02c6', '\u02d9', '\u02dd', '\u02db', '\u02da',
				'\u02dc' };

		/**
		 * Index is the byte value and the entry is its char; U+FFFD means undefined.
		 */
		private final char[] table = new char[256];

		PdfDocCodec() {
			for (int i = 0; i < 256; i++) {
				table[i] = (char) i;
			}
			// The loop starts at 1, so code 0 keeps mapping to itself.
			for (int i = 1; i < 0x18; i++) {
				if (i != '\t' && i != '\n' && i != '\r') {
					table[i] = '\ufffd';
				}
			}
			// Runs after the control-code loop, so 0x18 to 0x1F get these chars rather than
			// U+FFFD.
			System.arraycopy(LOW, 0, table, 0x18, LOW.length);
			System.arraycopy(HIGH, 0, table, 0x80, HIGH.length);
			// Set after the HIGH copy, so 0xAD stays undefined even though it lies outside HIGH's
			// range.
			table[0x7f] = '\ufffd';
			table[0xad] = '\ufffd';
		}

		@Override
		public byte[] encode(String text, boolean fallback) {
			byte[] bytes = new byte[text.length()];
			for (int i = 0; i < bytes.length; i++) {
				int code = codeOf(text.charAt(i));
				if (code < 0) {
					// With fallback, the first char that has no code ends the whole conversion
					// with null. Without it, that char is written as 0x20.
					if (fallback) {
						return null;
					}
					code = ' ';
				}
				bytes[i] = (byte) code;
			}
			return bytes;
		}

		private int codeOf(char ch) {
			// U+FFFD marks undefined codes, so it must never be found by the search below and
			// encoded as one of them.
			if (ch == '\ufffd') {
				return -1;
			}
			// Fast path: a char below 256 that the table maps to itself is its own code. Every
			// other char falls through to a linear search of all 256 entries.
			if (ch < 256 && table[ch] == ch) {
				return ch;
			}
			// Takes the lowest code whose entry matches; for example, a char held only in HIGH is
			// found at its 0x80+k slot.
			for (int i = 0; i < 256; i++) {
				if (table[i] == ch) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public char[] decode(byte[] bytes) {
			char[] chars = new char[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				// The mask turns a negative byte into 0 to 255, so every byte has a table entry.
				chars[i] = table[bytes[i] & 0xFF];
			}
			return chars;
		}
	}
}
