/*
 * Builds a two-page PDF in memory and loads it through an XRefDocumentLoader into a
 * DocumentContext. The pages name three font entries that point at only two distinct fonts. The
 * tests check that the context's font factory lists each font once, that it hands out one cached
 * standard font for each encoding, and that a context made without a loader has no pages.
 */
package com.solvalio.pdf.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdfViewer.resources.MiniPdf;

class PdfFontFactoryTest {

	/**
	 * Page 1 refers to object 5 as /F1 and writes a Courier dictionary in place as /F2. Page 2
	 * refers to object 5 again as /Fa, so collecting by resource name would give three fonts where
	 * the document holds two.
	 */
	private static DocumentContext twoPageDocument() throws Exception {
		byte[] pdf = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>")
				// page 1: one font by reference, one written in place
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Resources << /Font << /F1 5 0 R "
						+ "/F2 << /Type /Font /Subtype /Type1 /BaseFont /Courier >> >> >> >>")
				// page 2: the same font again under another name
				.obj(4, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Resources << /Font << /Fa 5 0 R >> >> >>")
				.obj(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
				.bytes();
		XRefDocumentLoader loader = new XRefDocumentLoader(pdf, null);
		return new DocumentContext(null, null, loader);
	}

	@Test
	void theFontsOfADocumentAreThoseOfItsPagesEachOnce() throws Exception {
		DocumentContext context = twoPageDocument();
		// Both getters must hand back the one same factory instance.
		assertSame(context.getFontManager(), context.getFonts());

		assertEquals(2, context.getPages().size());
		assertEquals(2, context.getPages().get(0).getObjects().size());

		List<EmbeddedFont> fonts = context.getFontManager().getFonts();
		Set<String> names = new HashSet<String>();
		for (EmbeddedFont font : fonts)
			names.add(font.getBaseFontName());
		assertEquals(2, fonts.size());
		assertTrue(names.contains("Helvetica"));
		assertTrue(names.contains("Courier"));
	}

	@Test
	void aDocumentWithoutAWriterHasNoPages() {
		assertEquals(0, new DocumentContext(null, null, null).getPages().size());
	}

	@Test
	void aStandardFontIsWrittenOnceForEachEncoding() throws Exception {
		PdfFontFactory fonts = twoPageDocument().getFontManager();
		// The same font with the same encoding returns the identical object, and another encoding
		// makes a new one. An encoding name the factory does not know raises PDFException instead
		// of giving back a font.
		EmbeddedFont helvetica = fonts.getStandardFont(PdfFontFactory.HELVETICA, "WinAnsiEncoding");
		assertEquals("Helvetica", helvetica.getBaseFontName());
		assertEquals("WinAnsiEncoding", helvetica.getDict().get("Encoding").getStringValue());
		assertSame(helvetica, fonts.getStandardFont(PdfFontFactory.HELVETICA, "WinAnsiEncoding"));
		assertTrue(helvetica != fonts.getStandardFont(PdfFontFactory.HELVETICA, "MacRomanEncoding"));
		assertThrows(PDFException.class, () -> fonts.getStandardFont(PdfFontFactory.COURIER, "NoSuchEncoding"));
	}
}
