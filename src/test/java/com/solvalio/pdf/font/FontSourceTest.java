/*
 * Checks the font sources FontSource offers. The static source for the standard 14 fonts is
 * shared, holds all fourteen and finds a face by family with bold and italic flags. A source with
 * no document still finds standard fonts for a set of characters and lists every font whose
 * character set has a given character.
 */
package com.solvalio.pdf.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class FontSourceTest {

	@Test
	void theStandardFontsAreFoundByFamilyAndStyle() {
		// The same key gives the same FontCollection object, and an unknown key gives null, as the
		// end of this test shows.
		FontCollection std = FontSource.getSource(FontRef.SOURCE_STD14);
		assertSame(std, FontSource.getSource(FontRef.SOURCE_STD14));
		assertEquals(14, std.getFonts().size());

		// Asking for family Helvetica with the bold flag set returns the Helvetica-Bold face,
		// which is marked as a standard 14 font.
		FontRef bold = std.findFont("Helvetica", true, false, null, true);
		assertEquals("Helvetica-Bold", bold.getDisplayName());
		assertTrue(bold.isStd14());
		assertEquals("Times-BoldItalic", std.findFont("Times", true, true, null, true).getDisplayName());
		assertNull(std.findFont("NoSuchFamily", false, false, null, false));
		assertNull(FontSource.getSource("Other"));
	}

	@Test
	void aDocumentlessSourceFindsStandardFontsCoveringTheText() {
		// A null document still lets the source search the standard fonts.
		FontSource source = new FontSource(null);
		FontRef courier = source.findFont(Collections.singleton('A'), "Courier", false, false);
		assertEquals("Courier", courier.getDisplayName());

		// A is in the twelve Latin standard fonts (and in system fonts that have it)
		List<FontRef> withA = source.findFontsForChar('A');
		// Each font found is checked against its own character set, so no font is listed that
		// lacks 'A'.
		for (FontRef font : withA)
			assertTrue(font.getCharSet().contains('A'));
		assertTrue(withA.size() >= 12);
	}
}
