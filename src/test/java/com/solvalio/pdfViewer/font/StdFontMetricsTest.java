/*
 * Wraps the standard Helvetica widths, given in thousandths of the font size, as an AWT
 * FontMetrics and checks it: widths scale with the size, a string's width is rounded once as a
 * whole, and no AWT Font backs it.
 */
package com.solvalio.pdfViewer.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.FontMetrics;

import org.junit.jupiter.api.Test;

class StdFontMetricsTest {

	@Test
	void measuresTextAsAwtFontMetricsByTheStandardWidths() {
		FontMetrics metrics = FontFactory.getStandardMetrics("Helvetica").getFont(10);
		// H 722, e 556, l 222, l 222, o 556
		assertEquals(22.78, metrics.getStringBounds("Hello", null).getWidth(), 0.001);
		// rounded once, not a char at a time: 13 x 2.22 is 28.86, 13 x 2 would be 26
		assertEquals(23, metrics.stringWidth("Hello"));
		assertEquals(29, metrics.stringWidth("lllllllllllll"));
		assertEquals(7, metrics.charWidth('H'));
		assertNull(metrics.getFont());
	}

	@Test
	void aCharWithoutAGlyphAddsNoWidth() {
		FontMetrics metrics = FontFactory.getStandardMetrics("Helvetica").getFont(1000);
		// At size 1000 a glyph's width in points equals its width in thousandths, so only the 722
		// of H remains.
		assertEquals(722, metrics.stringWidth("H\u4E00"));
	}
}
