/*
 * Loads a one-page PDF whose page inherits its font resources and splits its content over two
 * streams. It checks getFormStream, which joins the streams into one new stream carrying the
 * page's resources and its crop box as bounding box. It also checks getObjects, whose text runs
 * TextRunFormatter turns into the page's text.
 */
package com.solvalio.pdfViewer.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.selection.TextRunFormatter;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A page's content as one form stream (what a stamp made of a page shows), and the text runs a
 * page gives the document's text formatter.
 */
public class PDFPageFormStreamTest {

	/**
	 * Page 3 inherits its resources and has a crop box and a compressed second content stream;
	 * the first stream opens a q that the second closes.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792]"
					+ " /Resources << /Font << /F1 6 0 R >> >> >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /CropBox [36 36 576 756] /Contents [4 0 R 5 0 R] >>")
			.obj(4, stream("q BT /F1 12 Tf 72 720 Td (Hello) Tj ET"))
			.obj(5, stream("BT /F1 12 Tf 72 700 Td (world) Tj ET Q"))
			.obj(6, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");

	/**
	 * Length is taken from content.length() in chars, which equals the byte count because the
	 * content is ASCII.
	 */
	private static String stream(String content) {
		return "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream";
	}

	private static PDFPage page() throws Exception {
		PdfDictionary catalog = DOC.load();
		PDFReference ref = new PDFReference(catalog.getReference().getDocument(), 3, 0);
		return new PDFPage(null, (PdfDictionary) ref.getObject());
	}

	@Test
	void theFormStreamHoldsTheWholeContentWithTheInheritedResourcesAndTheCropBox() throws Exception {
		PDFPage page = page();
		PDFStream form = page.getFormStream();

		// ISO-8859-1 maps each byte to one char, so the indexOf checks work on byte positions.
		String content = new String(form.getDecodedData(), "ISO-8859-1");
		// the two streams in order, the unbalanced q of the first closed by the second
		assertTrue(content.indexOf("(Hello)") < content.indexOf("(world)"), content);
		assertTrue(content.trim().startsWith("q") && content.trim().endsWith("Q"), content);
		// The joined stream is stored without a filter, so its Length must equal the decoded
		// length.
		assertNull(form.get("Filter"));
		assertEquals(form.getDecodedData().length, form.get("Length").intValue());

		// the resources come from the Pages node above the page
		assertSame(page.getResources(), form.get("Resources"));
		// The crop box 36 36 576 756 becomes the form's bounding box unchanged.
		PdfArray bbox = (PdfArray) form.get("BBox");
		assertEquals(36, bbox.get(0).doubleValue(), 1e-9);
		assertEquals(36, bbox.get(1).doubleValue(), 1e-9);
		assertEquals(576, bbox.get(2).doubleValue(), 1e-9);
		assertEquals(756, bbox.get(3).doubleValue(), 1e-9);

		// a new stream each time: changing it leaves the page as it was
		form.setData(new byte[0]);
		assertTrue(new String(page.getFormStream().getDecodedData(), "ISO-8859-1").contains("(Hello)"));
	}

	@Test
	void theDocumentTextIsFormattedFromTheRunsOfThePage() throws Exception {
		// getObjects gives a raw Vector of the page's text runs; the formatter must put Hello,
		// from the first stream, before world, from the second.
		Vector runs = page().getObjects();
		String text = new TextRunFormatter(runs).getText();
		assertTrue(text.contains("Hello"), text);
		assertTrue(text.indexOf("Hello") < text.indexOf("world"), text);
	}
}
