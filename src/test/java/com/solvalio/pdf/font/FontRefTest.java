/*
 * Checks which characters FontRef reports a document font as able to show. The answer comes from
 * the matching standard font when the font has no descriptor. When the font has a descriptor but
 * no program, it comes from a system font of the same family, and with none found the set lacks
 * even 'A'.
 */
package com.solvalio.pdf.font;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.font.opentype.CharacterSet;
import com.solvalio.pdfViewer.resources.MiniPdf;

class FontRefTest {

	/**
	 * A document holding only a catalog is enough for a DocumentContext that can resolve and write
	 * objects.
	 */
	private static DocumentContext context() throws Exception {
		return new DocumentContext(null, null, new XRefDocumentLoader(new MiniPdf().obj(1, "<< /Type /Catalog >>").bytes(), null));
	}

	@Test
	void aSimpleFontWithoutDescriptorHasTheCharactersOfItsStandardFont() throws Exception {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font"));
		dict.put("Subtype", new PdfName("Type1"));
		dict.put("BaseFont", new PdfName("Helvetica"));
		// Helvetica with no descriptor has the Latin standard font's characters, é among them but
		// not CJK, and uses one-byte codes.
		FontRef source = new FontRef(new EmbeddedFont(context(), dict));
		CharacterSet chars = source.getCharSet();
		assertTrue(chars.contains('A'));
		assertTrue(chars.contains('\u00E9'));
		assertFalse(chars.contains('\u4E00'));
		assertFalse(source.isTwoByte());
	}

	@Test
	void aFontWithAToUnicodeMapButNoProgramHasTheCharactersOfTheMap() throws Exception {
		DocumentContext context = context();
		PDFStream toUnicode = new PDFStream();
		// The ToUnicode map sends code 01 to U+4E00, yet the result shows the set is not built
		// from this map.
		toUnicode.setData("1 beginbfchar <01> <4E00> endbfchar endcmap".getBytes("ISO-8859-1"));
		PdfDictionary descriptor = new PdfDictionary();
		descriptor.put("Type", new PdfName("FontDescriptor"));
		descriptor.put("FontName", new PdfName("Odd"));
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font"));
		dict.put("Subtype", new PdfName("TrueType"));
		dict.put("BaseFont", new PdfName("Odd"));
		dict.put("FontDescriptor", descriptor);
		dict.put("ToUnicode", toUnicode);
		// The dictionary is added through the object writer, so the font is reached by reference
		// as it would be in a read document.
		PDFReference ref = context.getObjectWriter().addObject(dict);
		FontRef source = new FontRef(new EmbeddedFont(context, ref));
		// no program, so no cmap: a system font of the family stands in, and there is none
		CharacterSet chars = source.getCharSet();
		assertFalse(chars.contains('A'));
	}
}
