/*
 * Checks how EmbeddedFont reads a font dictionary given directly with no document context. Flags
 * come from the FontDescriptor, or from the first descendant's descriptor for a Type0 font. The
 * style comes from the descriptor's flags, ItalicAngle and FontWeight unless setStyleFlags
 * overrides it, and the name comes from BaseFont unless setFontName overrides it. Equality of
 * direct fonts and the font's identity, the dictionary or its reference, are covered as well.
 */
package com.solvalio.pdf.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;

import org.junit.jupiter.api.Test;

class EmbeddedFontTest {

	/**
	 * The helper builds a TrueType dictionary whose descriptor holds only Flags. Tests then change
	 * Subtype or add descriptor entries on the returned objects.
	 */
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
		// The Type0 dictionary itself has no descriptor, so the 32 read by getFlags can only come
		// from its DescendantFonts entry.
		PdfDictionary descendant = simpleFont("Arial", 32);
		descendant.put("Subtype", new PdfName("CIDFontType2"));
		PdfArray descendants = new PdfArray();
		descendants.add(descendant);
		PdfDictionary font = new PdfDictionary();
		font.put("Subtype", new PdfName("Type0"));
		font.put("BaseFont", new PdfName("Arial"));
		font.put("DescendantFonts", descendants);

		// A null context works here because every entry is a direct object and nothing has to be
		// resolved.
		EmbeddedFont ef = new EmbeddedFont(null, font);
		assertFalse(ef.isSimple());
		assertEquals(32, ef.getFlags());
		assertEquals("Arial", ef.getBaseFontName());
	}

	@Test
	void simpleFontWithoutDescriptorHasNoFlags() throws Exception {
		PdfDictionary font = new PdfDictionary();
		font.put("Subtype", new PdfName("Type1"));
		// A dictionary with no FontDescriptor gives flags 0 rather than failing.
		EmbeddedFont ef = new EmbeddedFont(null, font);
		assertTrue(ef.isSimple());
		assertEquals(0, ef.getFlags());
	}

	@Test
	void directFontsAreEqualByContent() {
		// PdfFontFactory collapses the fonts of all pages in a set through this equality
		assertEquals(new EmbeddedFont(null, simpleFont("Arial", 32)), new EmbeddedFont(null, simpleFont("Arial", 32)));
		// The dictionaries differ only in the descriptor's Flags, so equality reaches into nested
		// entries.
		assertNotEquals(new EmbeddedFont(null, simpleFont("Arial", 32)), new EmbeddedFont(null, simpleFont("Arial", 4)));
	}

	@Test
	void theStyleComesFromTheFactoryElseFromTheDescriptor() throws Exception {
		PdfDictionary plain = simpleFont("Arial", 32);
		assertEquals(java.awt.Font.PLAIN, new EmbeddedFont(null, plain).getStyle());

		// Flag 64 is set alongside 32, and the base name also carries ",Italic", so this case
		// alone cannot show which of the two leads to ITALIC.
		PdfDictionary italic = simpleFont("Arial,Italic", 32 | 64);
		assertEquals(java.awt.Font.ITALIC, new EmbeddedFont(null, italic).getStyle());

		// Flags carry no italic bit here, so bold and italic come from the nonzero ItalicAngle and
		// the FontWeight of 700.
		PdfDictionary slanted = simpleFont("Arial", 32);
		((PdfDictionary) slanted.get("FontDescriptor")).put("ItalicAngle", new PdfInteger(-12));
		((PdfDictionary) slanted.get("FontDescriptor")).put("FontWeight", new PdfInteger(700));
		assertEquals(java.awt.Font.BOLD | java.awt.Font.ITALIC, new EmbeddedFont(null, slanted).getStyle());

		// force bold
		assertEquals(java.awt.Font.BOLD, new EmbeddedFont(null, simpleFont("Arial", 0x40000)).getStyle());

		EmbeddedFont embedded = new EmbeddedFont(null, plain);
		// Flags set by the caller replace what the descriptor gives.
		embedded.setStyleFlags(java.awt.Font.BOLD);
		assertEquals(java.awt.Font.BOLD, embedded.getStyle());
	}

	@Test
	void theNameGivenByTheFactoryComesBeforeTheBaseFont() throws Exception {
		EmbeddedFont font = new EmbeddedFont(null, simpleFont("Arial", 32));
		assertEquals("Arial", font.getFontName());
		// setFontName changes only getFontName, while getBaseFontName still reads BaseFont from
		// the dictionary.
		font.setFontName("ABCDEF+Arial");
		assertEquals("ABCDEF+Arial", font.getFontName());
		assertEquals("Arial", font.getBaseFontName());
	}

	@Test
	void aDirectFontIsKnownByItsDictionaryAndItsReferenceOnceWritten() throws Exception {
		PdfDictionary dict = simpleFont("Arial", 32);
		EmbeddedFont font = new EmbeddedFont(null, dict);
		// Before it has a reference, a direct font is identified by its dictionary object itself.
		// getReference picks up the reference once it is set on the dictionary, and a font built
		// from a reference uses that reference as its ID.
		assertSame(dict, font.getFontId());
		assertNull(font.getReference());
		com.solvalio.pdf.objects.PDFReference ref = new com.solvalio.pdf.objects.PDFReference(null, 12, 0);
		dict.setReference(ref);
		assertEquals(ref, font.getReference());
		assertEquals(ref, new EmbeddedFont(null, ref).getFontId());
	}
}
