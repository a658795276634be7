package com.solvalio.pdf.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;

import org.junit.jupiter.api.Test;

class EmbeddedFontTest {

	private static PdfDictionary simpleFont(String baseFont, int flags) {
		PdfDictionary descriptor = new PdfDictionary();
		descriptor.put("Flags", new PdfInteger(flags));
		PdfDictionary font = new PdfDictionary();
		font.put("Subtype", new PdfName("TrueType"));
		font.put("BaseFont", new PdfName(baseFont));
		font.put("FontDescriptor", descriptor);
		return font;
	}

	@Test
	void compositeFontReadsFlagsOfItsDescendant() throws Exception {
		PdfDictionary descendant = simpleFont("Arial", 32);
		descendant.put("Subtype", new PdfName("CIDFontType2"));
		PdfArray descendants = new PdfArray();
		descendants.add(descendant);
		PdfDictionary font = new PdfDictionary();
		font.put("Subtype", new PdfName("Type0"));
		font.put("BaseFont", new PdfName("Arial"));
		font.put("DescendantFonts", descendants);

		EmbeddedFont ef = new EmbeddedFont(null, font);
		assertFalse(ef.isSimple());
		assertEquals(32, ef.getFlags());
		assertEquals("Arial", ef.getBaseFontName());
	}

	@Test
	void simpleFontWithoutDescriptorHasNoFlags() throws Exception {
		PdfDictionary font = new PdfDictionary();
		font.put("Subtype", new PdfName("Type1"));
		EmbeddedFont ef = new EmbeddedFont(null, font);
		assertTrue(ef.isSimple());
		assertEquals(0, ef.getFlags());
	}

	@Test
	void directFontsAreEqualByContent() {
		// PdfFontFactory collapses the fonts of all pages in a set through this equality
		assertEquals(new EmbeddedFont(null, simpleFont("Arial", 32)), new EmbeddedFont(null, simpleFont("Arial", 32)));
		assertNotEquals(new EmbeddedFont(null, simpleFont("Arial", 32)), new EmbeddedFont(null, simpleFont("Arial", 4)));
	}
}
