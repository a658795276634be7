/*
 * Tests the lookup of installed AWT families by a loose name, using the logical families that AWT
 * always provides, plus a missing name and null.
 */
package com.solvalio.pdfViewer.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Font;

import org.junit.jupiter.api.Test;

class FontLookupTest {

	@Test
	void findsAnInstalledFamilyIgnoringCaseSpacesAndHyphens() {
		// the logical families are installed wherever AWT runs
		Font font = FontLookup.findFont("sans-serif");
		assertEquals("SansSerif", font.getFamily());
		// A found font is sized 1.
		assertEquals(1f, font.getSize2D());
		// Upper case and the space are both ignored, so MONO SPACED finds Monospaced.
		assertEquals("Monospaced", FontLookup.findFont("MONO SPACED").getFamily());
	}

	@Test
	void aNameNotInstalledFindsNothing() {
		assertNull(FontLookup.findFont("No Such Font 42"));
		assertNull(FontLookup.findFont(null));
	}
}
