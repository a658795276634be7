/*
 * Checks PdfCustomFont, a java.awt.Font subclass that measures text with a document font's glyph
 * widths. A standard Helvetica dictionary is wrapped and the widths are checked in points at size
 * 10, including through a transform applied by deriveFont. Equality goes by the EmbeddedFont, the
 * size and the transform.
 */
package com.solvalio.pdf.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Font;
import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdfViewer.resources.LayerManager;

class PdfCustomFontTest {

	private static EmbeddedFont helvetica() {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font"));
		dict.put("Subtype", new PdfName("Type1"));
		dict.put("BaseFont", new PdfName("Helvetica"));
		dict.put("Encoding", new PdfName("WinAnsiEncoding"));
		// The context has a LayerManager but no loader, which is enough for a standard font given
		// by a direct dictionary.
		return new EmbeddedFont(new DocumentContext(null, new LayerManager(), null), dict);
	}

	@Test
	void measuresTextWithTheGlyphWidthsOfTheDocumentFont() throws Exception {
		PdfCustomFont font = new PdfCustomFont(helvetica(), 10);
		// Helvetica widths: H 722, e 556, l 222, l 222, o 556 = 2278 thousandths of the size
		assertEquals(22.78, font.getStringBounds("Hello", null).getWidth(), 0.001);
		// stringWidth gives an int: 23 for the 22.78 measured above.
		assertEquals(23, font.createMetrics().stringWidth("Hello"));
		assertEquals("Helvetica", font.getName());
	}

	@Test
	void aDerivedFontAppliesItsTransformToTheAdvances() throws Exception {
		PdfCustomFont font = new PdfCustomFont(helvetica(), 10);
		Font wide = font.deriveFont(AffineTransform.getScaleInstance(2, 1));
		// Scaling x by 2 doubles every advance: 2 * 22.78 = 45.56.
		assertEquals(45.56, ((PdfCustomFont) wide).createMetrics().measure("Hello"), 0.001);
		// the font derived from stays as it was
		assertEquals(22.78, font.createMetrics().measure("Hello"), 0.001);
	}

	@Test
	void fontsAreEqualByTheirDocumentFontSizeAndTransform() throws Exception {
		EmbeddedFont helvetica = helvetica();
		PdfCustomFont font = new PdfCustomFont(helvetica, 10);
		assertEquals(font, new PdfCustomFont(helvetica, 10));
		assertNotEquals(font, new PdfCustomFont(helvetica, 10.5f));
		assertNotEquals(font, font.deriveFont(AffineTransform.getScaleInstance(2, 1)));
		// A second helvetica() call builds a new EmbeddedFont and context from an equal
		// dictionary, and the two PdfCustomFonts are still not equal.
		assertNotEquals(font, new PdfCustomFont(helvetica(), 10));
	}
}
