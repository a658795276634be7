/*
 * Builds a one-page PDF in memory around a given content stream and checks two PageAnalysis
 * operations on the parsed page. getTextLines gives text baselines in the pixels of the rendered
 * page. removeInvisibleText drops text shown in render mode 3 from the page's command list. The
 * page helper fixes a 400 x 200 point media box and one Helvetica font under the name F1, so every
 * content string can select it with /F1. Each test parses a fresh document, and the second reads
 * back the content list that removal changed in place.
 */
package com.solvalio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.ShowTextCommand;
import com.solvalio.pdf.content.commands.TextFieldContext;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.geom.Line2D;
import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What OCR reads from a page before rendering it: its lines of text, placed in the pixels of the
 * rendered page, and the invisible text an earlier OCR left.
 */
public class PageAnalysisTest {

	/**
	 * The stream Length is taken from content.length(), so the content must stay single-byte text
	 * for its character count to equal its byte count.
	 */
	private static PDFPage page(String content) throws Exception {
		MiniPdf pdf = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 200] /Resources << /Font << /F1 4 0 R >> >>"
						+ " /Contents 5 0 R >>")
				.obj(4, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
				.obj(5, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		return new PDFCore(new ByteArrayInputStream(pdf.bytes()), null).getIPage(0);
	}

	@Test
	public void textLinesAreBaselinesInThePixelsOfThePageAtTheResolution() throws Exception {
		// The first object moves to 40,150 and then by 0,-50 to 40,100. The second object sets 3
		// Tr before its text, so its glyphs are never painted.
		PDFPage page = page("BT /F1 20 Tf 40 150 Td (First line) Tj 0 -50 Td (Second line) Tj ET"
				+ " BT 3 Tr /F1 20 Tf 40 20 Td (Hidden) Tj ET");
		List<Line2D> lines = PageAnalysis.getTextLines(page, 144);

		// the invisible line is no line of the page as rendered
		assertEquals(2, lines.size());
		// two pixels a point, from the top of the page
		Line2D first = lines.get(0);
		// At 144 dpi a point is 144 / 72 = 2 pixels, so x 40 becomes 80. y is flipped against the
		// 200-point height: (200 - 150) * 2 = 100.
		assertEquals(80, first.getX1(), 0.01);
		assertEquals((200 - 150) * 2, first.getY1(), 0.01);
		// A baseline is horizontal, so both of its ends share one y.
		assertEquals(first.getY1(), first.getY2(), 0.01);
		assertEquals((200 - 100) * 2, lines.get(1).getY1(), 0.01);
	}

	@Test
	public void invisibleTextIsRemovedAndTheModeIsRestoredWithTheGraphicsState() throws Exception {
		// The q ... Q around the second object scopes its 3 Tr, so the third object starts in mode
		// 0. There the mode goes to 3 for (hidden) only and back to 0, and the TJ array in the
		// second object is shown in mode 3 as well.
		PDFPage page = page("BT /F1 12 Tf 10 10 Td (seen) Tj ET"
				+ " q BT 3 Tr (ocr words) Tj [(more) 5 (ocr)] TJ ET Q"
				+ " BT (seen again) Tj 3 Tr (hidden) Tj 0 Tr (seen last) Tj ET");
		PageAnalysis.removeInvisibleText(page);

		StringBuilder shown = new StringBuilder();
		int texts = 0;
		for (ContentCommand command : page.getContentList()) {
			if (command instanceof TextFieldContext)
				texts++;
			if (command instanceof ShowTextCommand)
				shown.append(new String(((ShowTextCommand) command).getChars())).append('|');
		}
		// Each ShowTextCommand is written with a trailing '|', so the order and number of the
		// surviving show operators are compared in one string.
		assertEquals("seen|seen again|seen last|", shown.toString());
		assertEquals(3, texts);
	}
}
