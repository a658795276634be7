/*
 * Checks the text operators EmbeddedFont writes into a PageContentBuilder. writeString names the
 * font in the page's Font resources, sets the render mode, font and size, and turns a y-down
 * placement into a text matrix. The static writeText writes a string as an escaped literal or a
 * hex string. A page with no resource dictionary makes writeString fail with PDFException.
 */
package com.solvalio.pdf.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

import com.solvalio.graphics.output.PageContentBuilder;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.pdfViewer.resources.PageResources;

class EmbeddedFontWriteTest {

	/**
	 * A one-page document read by XRefDocumentLoader gives the DocumentContext whose font manager
	 * supplies the standard fonts.
	 */
	private static DocumentContext document() throws Exception {
		byte[] pdf = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>")
				.bytes();
		return new DocumentContext(null, null, new XRefDocumentLoader(pdf, null));
	}

	/**
	 * The bytes are decoded with the platform charset, which works here because everything written
	 * is ASCII.
	 */
	private static String written(PageContentBuilder cs) throws PDFException {
		return new String(cs.getContentBytes());
	}

	@Test
	void textIsWrittenInTheFontNamedOnThePageUprightAtItsPlace() throws Exception {
		EmbeddedFont helvetica = document().getFontManager().getStandardFont(PdfFontFactory.HELVETICA, "WinAnsiEncoding");
		PdfDictionary resourcesDict = new PdfDictionary();
		PageResources resources = new PageResources(null, resourcesDict);
		PageContentBuilder cs = new PageContentBuilder();

		// the page's y-down drawing space of a 200 pt high page, text at (10, 20) from the top left
		AffineTransform place = new AffineTransform(1, 0, 0, -1, 0, 200);
		place.translate(10, 20);
		helvetica.writeString(resources, cs, "Hi", 12f, PageContentBuilder.TEXT_RENDER_FILL_STROKE, place, false);

		String content = written(cs);
		// "Hi" is written as the hex codes 48 and 69, and the fill-stroke mode appears as 2 Tr
		// before BT. F1 is the first name in an empty Font dictionary.
		assertTrue(content.contains("2 Tr\nBT\n/F1 12.00 Tf\n1.00 0.00 0.00 1.00 10.00 180.00 Tm\n<4869> Tj\nET\n"), content);
		assertSame(helvetica.getReference(), ((PdfDictionary) resourcesDict.get("Font")).getEntry("F1"));
		// the mode stays what the caller set, so setting the old one back writes it again
		assertEquals(PageContentBuilder.TEXT_RENDER_FILL_STROKE, cs.getTextRenderMode());
	}

	@Test
	void textIsALiteralStringWithItsSpecialCharsEscapedCodesAHexString() throws Exception {
		PageContentBuilder cs = new PageContentBuilder();
		// The last argument chooses the string form: false gives a literal with (, ) and \
		// escaped, and true gives hex.
		EmbeddedFont.writeText(cs, 9f, "F2", PageContentBuilder.TEXT_RENDER_FILL, new AffineTransform(), "a(b\\".getBytes(), false);
		EmbeddedFont.writeText(cs, 9f, "F3", PageContentBuilder.TEXT_RENDER_FILL, new AffineTransform(), new byte[] { 0x33, (byte) 0xA8 }, true);
		String content = written(cs);
		// With an identity transform the Tm row carries d = -1, the same flip that turned place's
		// -1 into 1 above.
		assertTrue(content.contains("/F2 9.00 Tf\n1.00 0.00 0.00 -1.00 0.00 0.00 Tm\n(a\\(b\\\\) Tj\n"), content);
		assertTrue(content.contains("<33A8> Tj"), content);
		// Neither writeText call emits a Tr operator on this new builder.
		assertTrue(!content.contains(" Tr\n"), content);
	}

	@Test
	void aFontCannotBeNamedWhereThePageHasNoResources() throws Exception {
		EmbeddedFont helvetica = document().getFontManager().getStandardFont(PdfFontFactory.HELVETICA, "WinAnsiEncoding");
		// The resources wrap a null dictionary, so there is nowhere to enter the font name.
		assertThrows(PDFException.class, () -> helvetica.writeString(new PageResources(null, null), new PageContentBuilder(), "Hi", 12f,
				PageContentBuilder.TEXT_RENDER_FILL, new AffineTransform(), false));
	}
}
