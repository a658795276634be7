/*
 * Tests the mapping of AWT fonts to standard font names by family and style, including a symbol
 * font and an unknown family.
 */
package com.solvalio.pdfViewer.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Font;

import org.junit.jupiter.api.Test;

class FontNameMapperTest {

	@Test
	void mapsAFamilyAndItsStyleToAStandardFont() {
		assertEquals("Times-BoldItalic", FontNameMapper.map(new Font("Serif", Font.BOLD | Font.ITALIC, 12)));
		assertEquals("Helvetica", FontNameMapper.map(new Font("SansSerif", Font.PLAIN, 12)));
		assertEquals("Courier-Oblique", FontNameMapper.map(new Font("Monospaced", Font.ITALIC, 12)));
		// Dialog counts as sans-serif and maps to Helvetica. Italic adds -Oblique for Helvetica
		// and Courier but -Italic for Times.
		assertEquals("Helvetica-Bold", FontNameMapper.map(new Font("Dialog", Font.BOLD, 12)));
	}

	@Test
	void symbolFontsHaveNoStyledNames() {
		// by the name asked for, even where AWT stands Dialog in for an uninstalled font
		assertEquals("ZapfDingbats", FontNameMapper.map(new Font("ZapfDingbats", Font.BOLD, 12)));
	}

	@Test
	void aFamilyWithoutAStandardFontMapsToNothing() {
		// AWT may report Dialog as this name's family, which would give Helvetica. null therefore
		// shows that the name asked for decides, as with ZapfDingbats.
		assertNull(FontNameMapper.map(new Font("No Such Family 42", Font.PLAIN, 12)));
	}
}
