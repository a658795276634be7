/*
 * Converts line endings between PDF text strings and the editing pane by plain string replacement,
 * and can also filter pane text through a named character set. Null passes through every method
 * unchanged.
 */
package com.solvalio.pdf.annotations.appearance;

import java.nio.charset.Charset;

/**
 * Turns the text of an annotation or field (a PDF text string, whose lines end with a carriage
 * return, or CR LF) into the text of the editing pane (lines ending with a line feed), and back.
 */
public class TextCodec {
	/**
	 * @return the text with its line ends as the pane has them (a line feed each)
	 */
	public static String encodeText(String text) {
		if (text == null)
			return null;
		// CR LF pairs are replaced first, so "a\r\nb" gives one line feed, not two.
		return text.replace("\r\n", "\n").replace('\r', '\n'); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * As encodeText, keeping only what the character set of the annotation's text holds: a
	 * character it cannot hold comes out as its replacement character.
	 * 
	 * @param encoding
	 *            the name of the character set, or null to keep every character
	 */
	public static String encodeTextWithContext(String text, String encoding) {
		String pane = encodeText(text);
		// An unsupported charset name skips the filtering and returns the line-converted text.
		if (pane == null || encoding == null || !Charset.isSupported(encoding))
			return pane;
		Charset charset = Charset.forName(encoding);
		// Encoding and then decoding with the same charset swaps each unmappable character for
		// that charset's replacement.
		return new String(pane.getBytes(charset), charset);
	}

	/**
	 * @return the text of the pane with its line ends as a PDF text string has them (a carriage
	 *         return each)
	 */
	public static String decodeText(String text) {
		if (text == null)
			return null;
		// Pairs go first here too, so a CR LF ends up as a single carriage return.
		return text.replace("\r\n", "\r").replace('\n', '\r'); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * As decodeText, for text that encodeTextWithContext made.
	 */
	public static String decodeTextWithContext(String text) {
		return decodeText(text);
	}
}
