/*
 * Loads a small PDF whose one page is rotated and has two content streams. It checks
 * PDFPage.getContentList, which reads both streams as one sequence of commands and keeps that list
 * until flushCache. It also checks getTransform, which maps the page's user space to its rotated
 * display.
 */
package com.solvalio.pdfViewer.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What an editor reads from a page: its content streams as one list of content commands, kept
 * until the page drops it, and the transform from its user space to its display.
 */
public class PDFPageContentTest {

	/**
	 * Page 3 (200 x 100, turned a quarter) has two content streams; the cm of the first ends
	 * in the second.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Rotate 90 /Contents [4 0 R 5 0 R] >>")
			.obj(4, "<< /Length 15 >>\nstream\nq 1 0 0 1 10 20\nendstream")
			.obj(5, "<< /Length 18 >>\nstream\ncm 0 0 5 5 re f Q\nendstream");

	/**
	 * Loads the document and builds the page from object 3, generation 0, of the same document the
	 * catalog came from; the first PDFPage argument is null.
	 */
	private static PDFPage page() throws Exception {
		PdfDictionary catalog = DOC.load();
		PDFReference ref = new PDFReference(catalog.getReference().getDocument(), 3, 0);
		return new PDFPage(null, (PdfDictionary) ref.getObject());
	}

	@Test
	void theStreamsOfAPageAreReadAsOneContent() throws Exception {
		PDFPage page = page();
		List<ContentCommand> commands = page.getContentList();

		// The first stream ends with the cm operands and the second begins with cm itself. A
		// ConcatMatrixCommand at index 1 therefore shows that operands carry across the stream
		// boundary.
		assertTrue(commands.get(0) instanceof SaveStateCommand, commands.toString());
		assertTrue(commands.get(1) instanceof ConcatMatrixCommand, commands.toString());
		// The operands 1 0 0 1 10 20 make a pure translation by 10 and 20.
		assertEquals(AffineTransform.getTranslateInstance(10, 20), ((ConcatMatrixCommand) commands.get(1)).getMatrix());
		assertTrue(commands.get(commands.size() - 1) instanceof RestoreStateCommand, commands.toString());

		// the list is kept, so that changes made in it stay, until the page drops it
		assertSame(commands, page.getContentList());
		// After flushCache the next call parses again, giving a new list with the same number of
		// commands.
		page.flushCache();
		assertNotSame(commands, page.getContentList());
		assertEquals(commands.size(), page.getContentList().size());
	}

	@Test
	void aTurnedPageIsShownWithItsTopLeftCornerAtTheOrigin() throws Exception {
		AffineTransform transform = page().getTransform();

		// turned a quarter clockwise, the page is shown 100 wide and 200 high; the top left
		// corner of the page comes to the top right of the display
		assertEquals(new Point2D.Double(100, 0), transform.transform(new Point2D.Double(0, 100), null));
		// The user-space origin, the bottom left corner, stays at the display origin, and the
		// bottom right corner (200, 0) goes to the bottom left of the 100 x 200 display.
		assertEquals(new Point2D.Double(0, 0), transform.transform(new Point2D.Double(0, 0), null));
		assertEquals(new Point2D.Double(0, 200), transform.transform(new Point2D.Double(200, 0), null));
	}
}
