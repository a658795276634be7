/*
 * Decodes and encodes one-byte codes for a simple font through a FontEncoding table and an
 * optional ToUnicode CMap. decodeCodes turns each byte into one glyph entry: the glyph char comes
 * from the table, and the text comes from the CMap first and the table second. encodeString tries
 * the table and turns to the CMap only when the table gives null.
 */
package com.solvalio.pdfViewer.encoding;

import com.solvalio.pdfViewer.font.CMap;
import com.solvalio.pdfViewer.font.GlyphCodes;

/**
 * The encoding of a simple font: one byte a code. The font's encoding (its base encoding with the
 * /Differences applied) tells the glyph of each code and so its Unicode text; a ToUnicode CMap,
 * when the font has one, tells the text instead.
 */
public class SimpleEncoding implements Encoding {
	/**
	 * Base encoding with differences; supplies the code-to-Unicode table and the glyph names.
	 */
	private final FontEncoding encoding;
	/**
	 * May be null; when present, its text overrides the table's for decoding.
	 */
	private final CMap toUnicode;

	public SimpleEncoding(FontEncoding encoding, CMap toUnicode) {
		this.encoding = encoding;
		this.toUnicode = toUnicode;
	}

	public FontEncoding getFontEncoding() {
		return encoding;
	}

	/**
	 * The glyph name of a code, or null.
	 */
	public String getGlyphName(int code) {
		// A null names array, as in WingdingsEncoding, makes every code return null.
		String[] names = encoding.getGlyphNames();
		return names != null && code >= 0 && code < names.length ? names[code] : null;
	}

	public GlyphCodes decodeCodes(byte[] bytes) {
		// All four arrays have one entry per byte, because each byte is exactly one code.
		int[] codes = new int[bytes.length];
		int[] offsets = new int[bytes.length];
		char[] glyphChars = new char[bytes.length];
		String[] texts = new String[bytes.length];
		char[] table = encoding.getTable();
		for (int i = 0; i < bytes.length; i++) {
			// The mask keeps codes in 0 to 255, so byte 0x80 becomes 128 instead of -128.
			int code = bytes[i] & 0xff;
			codes[i] = code;
			offsets[i] = i;
			char unicode = code < table.length ? table[code] : 0;
			// A code the table cannot show (0 or U+FFFD) uses the code itself as its glyph char.
			// For example, code 0x05 with a table value of 0 gives char 0x05 and, without a CMap,
			// null text.
			glyphChars[i] = unicode != 0 && unicode != '\ufffd' ? unicode : (char) code;
			String text = null;
			// The CMap is given one byte at a time, since a simple font's codes are single bytes.
			if (toUnicode != null)
				text = toUnicode.decodeBytes(new byte[] { bytes[i] }, true);
			// The table value fills in text only when the CMap gave nothing and the value is a
			// real character.
			if (text == null && unicode != 0 && unicode != '\ufffd')
				text = String.valueOf(unicode);
			texts[i] = text;
		}
		return new GlyphCodes(codes, offsets, glyphChars, texts, true);
	}

	public byte[] encodeString(String text, boolean safe) {
		byte[] bytes = encoding.encode(text, safe);
		// Reached only when the table could not encode the text; the CMap result is then cut to
		// one byte per code.
		if (bytes == null && toUnicode != null) {
			char[] codes = toUnicode.encode(text, safe);
			if (codes != null) {
				bytes = new byte[codes.length];
				// Each CMap code keeps only its low eight bits, so for example code 0x141 is
				// written as 0x41.
				for (int i = 0; i < codes.length; i++)
					bytes[i] = (byte) codes[i];
			}
		}
		return bytes;
	}

	public Encoding clone() {
		// The new object shares the same FontEncoding and CMap objects rather than copies of them.
		return new SimpleEncoding(encoding, toUnicode);
	}
}
