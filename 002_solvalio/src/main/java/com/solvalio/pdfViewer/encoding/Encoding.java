/*
 * Decoding runs from chars to bytes to glyphs: decodeChars makes a String of the chars,
 * decodeString turns that into bytes, and decodeCodes, which each implementation supplies, reads
 * the glyph codes; encodeString runs the other way.
 */
package com.solvalio.pdfViewer.encoding;

import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.font.GlyphCodes;

/**
 * How a font reads the strings shown with it into glyphs, and writes text into its codes.
 */
public interface Encoding extends Cloneable {

	/**
	 * The glyphs of a string given as its bytes.
	 */
	GlyphCodes decodeCodes(byte[] bytes);

	/**
	 * The glyphs of a string whose chars are its bytes.
	 */
	default GlyphCodes decodeString(String bytes) {
		return decodeCodes(PDFString.stringToBytes(bytes));
	}

	/**
	 * The glyphs of a string whose chars are its bytes.
	 */
	default GlyphCodes decodeChars(char[] chars) {
		return decodeString(new String(chars));
	}

	/**
	 * The bytes that show the text; when safe, null if a char has no code, else a space in its
	 * place.
	 */
	byte[] encodeString(String text, boolean safe);

	/**
	 * Narrows the return type of Object.clone so callers get an Encoding without a cast.
	 */
	Encoding clone();
}
