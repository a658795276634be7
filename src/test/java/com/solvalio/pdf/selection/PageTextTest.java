/*
 * Loads a three-page in-memory PDF through PDFCore and exercises the text answers of a PDFPage.
 * These are search with surrounding context, selection in a display-space rectangle, text under
 * user-space quadrilaterals, and whether any visible text exists. Display space starts at the crop
 * box's top left with y down, so expected positions come from PDF coordinates by subtracting the
 * crop box's x and flipping against its top edge. Helvetica advance widths, in thousandths of the
 * font size, turn strings into x positions.
 */
package com.solvalio.pdf.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.core.PDFCore;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The text of a page (PageText) as a page answers for it: searched, selected in an area, and
 * whether it has any; placed from the top left of the crop box, y down.
 */
public class PageTextTest {

	/**
	 * Three pages of Helvetica text: the first page's crop box starts at (36, 36); the second holds
	 * only white space; the third a curly and a straight apostrophe.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R 8 0 R] /Count 3 /MediaBox [0 0 612 792]"
					+ " /Resources << /Font << /F1 5 0 R >> >> >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /CropBox [36 36 576 756] /Contents 6 0 R >>")
			.obj(4, "<< /Type /Page /Parent 2 0 R /Contents 7 0 R >>")
			.obj(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
			.obj(6, stream("BT /F1 12 Tf 72 720 Td (Find the needle here) Tj 0 -20 Td (and a needle again) Tj ET"))
			.obj(7, stream("BT /F1 12 Tf 72 720 Td (   ) Tj ET"))
			.obj(8, "<< /Type /Page /Parent 2 0 R /Contents 9 0 R >>")
			// \222 is the right single quote in WinAnsi
			.obj(9, stream("BT /F1 12 Tf 72 720 Td (Don\\222t stop, don't) Tj ET"));

	/**
	 * Wraps content in a stream object whose /Length is the char count; the content is plain
	 * ASCII, so chars and bytes agree.
	 */
	private static String stream(String content) {
		return "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream";
	}

	private static PDFPage page(int pageIndex) throws Exception {
		// Parses the whole document again on every call and returns the page at the zero-based
		// index.
		return new PDFCore(new ByteArrayInputStream(DOC.bytes()), null).getIPage(pageIndex);
	}

	@Test
	public void searchGivesPageContextAndBoundsInDisplaySpace() throws Exception {
		// "NEEDLE" finds the lower-case word on both lines, so this call ignores case.
		Vector<TextPositionWithContext> found = ((IPDFPage) page(0)).findTextWithContext("NEEDLE", false, true);
		assertEquals(2, found.size());

		TextPositionWithContext first = found.get(0);
		assertEquals("needle", first.getText());
		// Page numbers come back 1-based.
		assertEquals(1, first.getPageNumber());
		// the one-based page ahead of the text before the match on its line
		assertEquals("(P1) Find the ", first.getBeforeText());
		assertEquals(" here", first.getAfterText());

		// "Find the " in Helvetica: F 611, i 222, n 556, d 556, space 278, t 278, h 556, e 556
		double start = 72 + 12 * (611 + 222 + 556 + 556 + 278 + 278 + 556 + 556 + 278) / 1000.0;
		Rectangle2D bounds = first.getViewSelectionShape().getBounds2D();
		// the crop box starts at x = 36 and ends at y = 756 (PDF space), baseline at 720
		assertEquals(start - 36, bounds.getMinX(), 0.01);
		// The box's top is the 0.718 em ascent above the baseline: 756 - 720 - 8.616 = 27.384.
		assertEquals(756 - 720 - 12 * 0.718, bounds.getMinY(), 0.01);
		assertEquals(bounds, first.getPDFSelectionShape().getBounds2D());
		// A match on one line gives one quadrilateral.
		assertEquals(1, first.getViewQuadrilaterals().size());

		// the second match is on the line below
		assertEquals(20, found.get(1).getEnclosingShape().getBounds2D().getMinY() - bounds.getMinY(), 0.01);
	}

	@Test
	public void aRectangleSelectsTheTextInIt() throws Exception {
		PDFPage text = page(0);
		// the second line, baseline 40 below the crop box top in display space
		TextSelection selection = text.getTextInArea(new Rectangle2D.Double(0, 50, 500, 10));
		assertEquals("and a needle again", selection.getText());
		assertEquals(1, selection.getViewQuadrilaterals().size());
		// both lines
		assertEquals("Find the needle here\nand a needle again", text.getTextInArea(new Rectangle2D.Double(0, 0, 540, 100)).getText());
		// Nothing lies 300 to 400 down, and an empty area answers null rather than an empty
		// selection.
		assertNull(text.getTextInArea(new Rectangle2D.Double(0, 300, 540, 100)));
	}

	@Test
	public void onlyVisibleCharactersCountAsText() throws Exception {
		assertTrue(page(0).hasText());
		// The second page draws only spaces, which don't count as text.
		assertFalse(page(1).hasText());
	}

	@Test
	public void curlyAndStraightQuotesMatchEachOther() throws Exception {
		// The straight-quoted term finds both the curly-quoted Don and the straight don, since
		// this call ignores case.
		Vector<TextPositionWithContext> found = page(2).findTextWithContext("don't", false, true);
		assertEquals(2, found.size());
		// each match is the page's own text
		assertEquals("Don\u2019t", found.get(0).getText());
		assertEquals("don't", found.get(1).getText());
		// Page index 2 is reported as page 3.
		assertEquals(3, found.get(0).getPageNumber());
		// a curly quote searched finds the straight one, and case counts
		assertEquals(1, page(2).findTextWithContext("don\u2019t", true, false).size());
	}

	@Test
	public void theTextUnderQuadrilateralsOfUserSpace() throws Exception {
		// "needle" on the first line, in the page's user space (baseline at 720), its corners in
		// the order of QuadPoints: top left, top right, bottom left, bottom right
		double start = 72 + 12 * (611 + 222 + 556 + 556 + 278 + 278 + 556 + 556 + 278) / 1000.0;
		double end = start + 12 * (556 + 556 + 556 + 556 + 222 + 556) / 1000.0;
		Vector<Point2D[]> quads = new Vector<Point2D[]>();
		// y 729 and 717 bracket the baseline at 720 in user space, y up, with no crop box offset
		// applied.
		quads.add(new Point2D[] { new Point2D.Double(start, 729), new Point2D.Double(end, 729), new Point2D.Double(start, 717),
				new Point2D.Double(end, 717) });
		assertEquals("needle", page(0).getTextInQuads(quads));
	}

	@Test
	public void textDrawnTwiceOverItselfKeepsWhatFollowsOnTheLine() throws Exception {
		// "Bold" drawn a second time a little to the right, as a faked bold face does; "words" close after
		MiniPdf doc = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>")
				.obj(4, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
				.obj(5, stream("BT /F1 12 Tf 72 720 Td (Bold) Tj ET BT /F1 12 Tf 72.3 720 Td (Bold) Tj ET"
						+ " BT /F1 12 Tf 99 720 Td (words) Tj ET"));
		// Parsed on its own because this page is not part of DOC.
		PDFPage page = new PDFCore(new ByteArrayInputStream(doc.bytes()), null).getIPage(0);
		// The overlapping second "Bold" is counted once, and the gap before "words" at x 99 still
		// yields a single space.
		assertEquals("Bold words", page.getTextInArea(new Rectangle2D.Double(0, 0, 612, 792)).getText());
	}
}
