/*
 * Checks that the custom encoder writes each character as the low byte of its own value, but reads
 * codes back through the font's encoding.
 */
package com.solvalio.pdfViewer.encoding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.solvalio.pdfViewer.font.GlyphCodes;

class CustomEncoderTest {

	@Test
	void writesEachCharAsItsOwnCodeAndReadsWithTheFontEncoding() {
		// U+20AC written this way gives 0xAC, while WinAnsi decoding turns 0x80 back into the euro
		// sign.
		CustomEncoder encoder = new CustomEncoder(new SimpleEncoding(WinAnsiEncoding.getInstance(), null));
		// the euro sign has code 0x80 in WinAnsi, but is written as the low byte of its own value
		assertArrayEquals(new byte[] { 'A', (byte) 0xAC }, encoder.encodeString("A\u20AC", true));
		GlyphCodes glyphs = encoder.decodeCodes(new byte[] { 'A', (byte) 0x80 });
		assertEquals(2, glyphs.size());
		assertEquals("A\u20AC", glyphs.getText());
	}
}
