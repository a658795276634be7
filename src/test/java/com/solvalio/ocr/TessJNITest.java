/*
 * Builds a one-page PDF with one word in a standard font and runs it through the OCR engine, as
 * plain text and as hOCR. It checks both the word and where its box lies in pixels. page() gives
 * the PDFPage that both TessJNI calls read at 300 dpi.
 */
package com.solvalio.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solvalio.core.PDFCore;
import com.solvalio.core.PDFPage;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * OCR of a page through the native engine (libsolvalioocr built from src/main/c against
 * libtesseract, with English language data). Skipped only where that library cannot be loaded.
 */
public class TessJNITest {

	/**
	 * A 400 x 200 point page with "Invoice" in 48 point Helvetica, its baseline 80 points above the
	 * bottom, starting 40 points from the left.
	 */
	private static PDFPage page() throws Exception {
		String content = "BT /F1 48 Tf 40 80 Td (Invoice) Tj ET";
		MiniPdf pdf = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 200] /Resources << /Font << /F1 4 0 R >> >>"
						+ " /Contents 5 0 R >>")
				.obj(4, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
				.obj(5, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		// The page is read back through PDFCore, so the engine sees the page as the viewer renders
		// it.
		return new PDFCore(new ByteArrayInputStream(pdf.bytes()), null).getIPage(0);
	}

	@Test
	public void aRenderedWordIsReadAndPlacedWhereThePageShowsIt() throws Exception {
		// Skips rather than fails when OCRBridge cannot load the native library; the message names
		// the path it tried.
		assumeTrue(OCRBridge.isLoaded(), "native OCR library not loadable: " + OCRBridge.getTessLibFilepath());
		PDFPage page = page();
		TessJNI ocr = new TessJNI();

		// trim drops whitespace around the recognised text, so only the word is compared.
		assertEquals("Invoice", ocr.getOCRText("eng", page, 300, new OCROptions()).trim());

		String hocr = ocr.performOCR("eng", page, 300);
		// page index 0 goes to the engine as its first page
		assertTrue(hocr.contains("id='page_1'"), hocr);
		// Captures x0, y0, x1 and y1 from the word's hOCR title; y counts down from the top of the
		// page.
		Matcher word = Pattern.compile("class='ocrx_word'[^>]*title='bbox (\\d+) (\\d+) (\\d+) (\\d+);[^>]*>Invoice<").matcher(hocr);
		assertTrue(word.find(), hocr);
		// at 300 dpi a point is 300/72 pixels: the word starts at 40 pt, its baseline lies 120 pt
		// below the top, and 48 pt Helvetica's capitals rise 34 pt above it
		double px = 300 / 72.0;
		// 40 * 300 / 72 is about 167 px from the left. The top is (120 - 34) * 300 / 72, about 358
		// px, and the bottom, at the baseline, is 500 px. The right edge, group 3, is not checked.
		assertEquals(40 * px, Integer.parseInt(word.group(1)), 25);
		assertEquals((120 - 34) * px, Integer.parseInt(word.group(2)), 15);
		assertEquals(120 * px, Integer.parseInt(word.group(4)), 15);
	}
}
