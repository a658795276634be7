/*
 * Pairs the font's own encoding, used for reading codes, with a writer that turns each char into
 * one byte. Decoding goes straight to the font's encoding, while encoding ignores the font and
 * uses PDFString.stringToBytes.
 */
package com.solvalio.pdfViewer.encoding;

import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.font.GlyphCodes;

/**
 * The encoding of an embedded font whose own encoding cannot write a text: each char of the text
 * is written as the code of its own value (its low byte), so the text shows the glyphs the font
 * program has at those codes. Codes are read back into glyphs with the font's own encoding.
 */
public class CustomEncoder implements Encoding {
	private final Encoding fontEncoding;

	/**
	 * @param fontEncoding
	 *            the font's own encoding, which reads the codes
	 */
	public CustomEncoder(Encoding fontEncoding) {
		this.fontEncoding = fontEncoding;
	}

	public GlyphCodes decodeCodes(byte[] bytes) {
		return fontEncoding.decodeCodes(bytes);
	}

	/**
	 * The chars of the text as codes; every char has one, so safe changes nothing.
	 */
	public byte[] encodeString(String text, boolean safe) {
		return PDFString.stringToBytes(text);
	}

	public CustomEncoder clone() {
		// The font's encoding is cloned as well, not shared with the original.
		return new CustomEncoder(fontEncoding.clone());
	}
}
