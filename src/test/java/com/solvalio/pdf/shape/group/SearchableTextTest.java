/*
 * Builds a one-page Helvetica PDF in memory, parses it with PDFCore and takes the page's
 * SearchableText. It checks search contexts and positions, the reading order of text grouped by
 * format, drag, click and rectangle selection, hit tests, and reading text back from
 * quadrilaterals. The page has a media box at the origin and no crop box, so a PDF baseline at y
 * becomes 792 - y in display space.
 */
package com.solvalio.pdf.shape.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.core.PDFCore;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The laid-out text of a page, searched and selected as the viewer does, in the page's display
 * space (points from the top left, y down).
 */
public class SearchableTextTest {

	/**
	 * Three lines of Helvetica at 12 points (baselines 72, 86 and 100 from the top), a heading at
	 * 20 points, and a word in the invisible rendering mode.
	 */
	private static final String CONTENT = "BT /F1 12 Tf 72 720 Td (Find the needle here) Tj 0 -14 Td (and a needle) Tj"
			+ " 0 -14 Td (again) Tj ET BT /F1 20 Tf 72 600 Td (Heading) Tj 3 Tr (hidden) Tj ET";

	private static SearchableText layout() throws Exception {
		return layout(CONTENT);
	}

	/**
	 * Wraps any content in a one-page document; /Length is the char count, which equals the byte
	 * count for ASCII content.
	 */
	private static SearchableText layout(String content) throws Exception {
		MiniPdf doc = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792]"
						+ " /Resources << /Font << /F1 5 0 R >> >> >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 4 0 R >>")
				.obj(4, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream")
				.obj(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		PDFPage page = new PDFCore(new ByteArrayInputStream(doc.bytes()), null).getIPage(0);
		return page.getSearchableText();
	}

	@Test
	public void searchGivesEachMatchWithItsLineAndPlace() throws Exception {
		// The 2 passed here comes back as page number 3 below.
		Vector<TextPositionWithContext> found = layout().findMatchContexts("needle", 2, false, true);
		assertEquals(2, found.size());
		assertEquals("Find the ", found.get(0).getBeforeText());
		assertEquals(" here", found.get(0).getAfterText());
		assertEquals(3, found.get(0).getPageNumber());
		assertEquals("and a ", found.get(1).getBeforeText());
		// The second match ends its line, so nothing follows it.
		assertEquals("", found.get(1).getAfterText());

		// "Find the " in Helvetica: F 611, i 222, n 556, d 556, space 278, t 278, h 556, e 556
		double start = 72 + 12 * (611 + 222 + 556 + 556 + 278 + 278 + 556 + 556 + 278) / 1000.0;
		Rectangle2D bounds = found.get(0).getViewSelectionShape().getBounds2D();
		// The media box starts at 0, so x stays at 118.692 with no offset to subtract.
		assertEquals(start, bounds.getMinX(), 0.01);
		// 792 - 720 - 12 * 0.718 = 63.384, the glyph top above the flipped baseline.
		assertEquals(792 - 720 - 12 * 0.718, bounds.getMinY(), 0.01);
	}

	@Test
	public void searchFindsTextWithABackslashBeforeCapitalE() throws Exception {
		// Java's four backslashes become one PDF-escaped backslash, so the page reads C:\Example;
		// the term must match it as plain text, backslash included.
		SearchableText text = layout("BT /F1 12 Tf 72 720 Td (Saved in C:\\\\Example today) Tj ET");
		Vector<TextPositionWithContext> found = text.findMatchContexts("C:\\Example", 0, false, false);
		assertEquals(1, found.size());
		assertEquals("Saved in ", found.get(0).getBeforeText());
		assertEquals(" today", found.get(0).getAfterText());
	}

	@Test
	public void textIsLaidOutByFormatAndInvisibleTextLeftOut() throws Exception {
		SearchableText text = layout();
		// the body (the format with most texts) first, then the heading
		assertEquals("Find the needle here\nand a needle\nagain\nHeading", text.getText());
		// The word after 3 Tr is drawn in the invisible rendering mode, so it stays out of both
		// the text and the search.
		assertEquals(0, text.findMatchContexts("hidden", 0, false, false).size());
	}

	@Test
	public void dragSelectsFromPointToPointAcrossLines() throws Exception {
		SearchableText text = layout();
		// from past the middle of the "n" of "needle" (556 wide) on the first line to past the end of
		// the second
		double n = 72 + 12 * (611 + 222 + 556 + 556 + 278 + 278 + 556 + 556 + 278 + 400) / 1000.0;
		// y 68 lies just above the first baseline at 72 and y 83 above the second at 86; x 300 is
		// beyond the second line's end.
		TextSelection selection = text.selectBetween(new Point2D.Double(n, 68), new Point2D.Double(300, 83));
		// past the end of a line the selection takes its line end
		assertEquals("eedle here\nand a needle\n", selection.getText());
		List<Point2D[]> quads = selection.getPDFQuadrilaterals();
		// One quadrilateral per line the selection touches.
		assertEquals(2, quads.size());
		// dragged backwards, the same
		assertEquals(selection.getText(), text.selectBetween(new Point2D.Double(300, 83), new Point2D.Double(n, 68)).getText());

		// the text under the selection's quadrilaterals (as a highlight made of them reads it back)
		// is the text selected
		assertEquals(selection.getText(), text.extractText(new Vector<Point2D[]>(quads)));
	}

	@Test
	public void aClickSelectsItsLineAndARectangleItsTexts() throws Exception {
		SearchableText text = layout();
		// (80, 83) lies on the second line just above its baseline at 86, and a click takes that
		// whole line.
		assertEquals("and a needle", text.selectionAtPoint(new Point2D.Double(80, 83)).getText());
		// The rectangle runs from y 60 to 85, covering the glyphs of the first two lines but not
		// the third, whose glyph top is at 100 - 8.616 = 91.384.
		assertEquals("Find the needle here\nand a needle", text.selectionInRect(new Rectangle2D.Double(60, 60, 30, 25)).getText());
		// (80, 70) falls inside the first line's glyph box, y 63.384 to 72, with a tolerance of 0;
		// (500, 500) is far from any text.
		assertTrue(text.hitTest(new Point2D.Double(80, 70), 0));
		assertFalse(text.hitTest(new Point2D.Double(500, 500), 0));
	}
}
