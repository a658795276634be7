/*
 * Builds small page trees with MiniPdf and checks two things. PageTree.visitPages must walk nested
 * Pages nodes and report pages in Kids order. PDFPage must take boxes, rotation and resources from
 * the page or from the nearest node above it that has them. The tests also cover boxes cut to the
 * media and crop boxes, rotations brought into range, defaults for a bare page, and a tree that
 * loops back on itself.
 */
package com.solvalio.pdfViewer.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.pdfViewer.resources.PageTree;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The page tree of a file as the document reads it: pages in the order of Kids through nested
 * Pages nodes, and the attributes a page inherits from the nodes above it.
 */
public class PageTreeTest {

	/**
	 * Root (MediaBox A4, Rotate 90, Resources /F1) holds a Pages node (CropBox, Rotate -90) with
	 * pages 5 and 6, then page 7 that gives its own MediaBox, Resources and Rotate 450.
	 */
	private static final MiniPdf TREE = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [4 0 R 7 0 R] /Count 3 /MediaBox [0 0 595 842] /Rotate 90"
					+ " /Resources << /Font << /F1 3 0 R >> >> >>")
			.obj(3, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
			.obj(4, "<< /Type /Pages /Parent 2 0 R /Kids [5 0 R 6 0 R] /Count 2 /CropBox [10 20 300 400] /Rotate -90 >>")
			.obj(5, "<< /Type /Page /Parent 4 0 R >>")
			.obj(6, "<< /Type /Page /Parent 4 0 R /CropBox [500 -10 700 100] /TrimBox [0 0 50 50] >>")
			.obj(7, "<< /Type /Page /Parent 2 0 R /MediaBox [612 792 0 0] /Rotate 450 /Resources << >> >>");

	/**
	 * Collects pages in the order visitPages passes them to the visitor, starting from the
	 * catalog's Pages entry; the list is final so that the anonymous visitor can add to it.
	 */
	private static List<PdfDictionary> pages(PdfDictionary catalog) throws Exception {
		final List<PdfDictionary> pages = new ArrayList<PdfDictionary>();
		PageTree.visitPages((PdfDictionary) catalog.get("Pages"), new PageTree.PageVisitor() {
			public void visitPage(PdfDictionary page) {
				pages.add(page);
			}
		});
		return pages;
	}

	@Test
	void pagesComeInKidsOrderThroughNestedNodes() throws Exception {
		PdfDictionary catalog = TREE.load();
		List<PdfDictionary> pages = pages(catalog);

		assertEquals(3, pages.size());
		// Pages 5 and 6 under node 4 come before page 7, because node 4 comes before page 7 in the
		// root's Kids.
		assertEquals(5, pages.get(0).getReference().getObjectNumber());
		assertEquals(6, pages.get(1).getReference().getObjectNumber());
		assertEquals(7, pages.get(2).getReference().getObjectNumber());
		// getType returns shared constants, so assertSame compares them by identity.
		assertSame(PageTree.PAGES, PageTree.getType((PdfDictionary) catalog.get("Pages")));
		assertSame(PageTree.PAGE, PageTree.getType(pages.get(0)));
	}

	@Test
	void pageInheritsBoxesRotationAndResourcesFromTheNearestNode() throws Exception {
		List<PdfDictionary> pages = pages(TREE.load());

		PDFPage first = new PDFPage(null, pages.get(0));
		// Neither the page nor node 4 has a media box, so the root's A4 box applies.
		assertEquals(new Rectangle2D.Double(0, 0, 595, 842), first.getMediaBox());
		// the crop box of the middle node, not the media box of the root
		assertEquals(new Rectangle2D.Double(10, 20, 290, 380), first.getCropBox());
		// -90 of the nearest node wins over the root's 90, and reads as 270
		assertEquals(270, first.getPageRotation());
		// The display width, height and offset all match the crop box: 290 x 380 from 10, 20.
		assertEquals(290, first.getDisplayWidth(), 0);
		assertEquals(380, first.getDisplayHeight(), 0);
		assertEquals(10, first.getDisplayX(), 0);
		assertEquals(20, first.getDisplayY(), 0);
		// Neither the page nor node 4 gives Resources, so the font comes from the root, two levels
		// up.
		PdfDictionary fonts = (PdfDictionary) first.getResources().get("Font");
		assertEquals("Helvetica", ((PdfDictionary) fonts.get("F1")).get("BaseFont").getStringValue());
		// boxes the page does not give are its crop box
		assertEquals(first.getCropBox(), first.getTrimBox());
		assertEquals(first.getCropBox(), first.getArtBox());

		PDFPage third = new PDFPage(null, pages.get(2));
		// corners given in any order make the same rectangle; 450 degrees is 90
		assertEquals(new Rectangle2D.Double(0, 0, 612, 792), third.getMediaBox());
		// Neither page 7 nor the root has a crop box, so the crop box is the media box.
		assertEquals(third.getMediaBox(), third.getCropBox());
		assertEquals(90, third.getPageRotation());
		// the page's own (empty) resources hide the inherited ones
		assertNull(third.getResources().get("Font"));
	}

	@Test
	void boxesAreCutToTheMediaAndCropBoxes() throws Exception {
		PDFPage second = new PDFPage(null, pages(TREE.load()).get(1));

		// the part of the crop box that lies on the media box
		assertEquals(new Rectangle2D.Double(500, 0, 95, 100), second.getCropBox());
		// a trim box wholly outside the crop box falls back to the crop box
		assertEquals(second.getCropBox(), second.getTrimBox());
	}

	@Test
	void pageWithoutMediaBoxIsLetterSized() throws Exception {
		PdfDictionary catalog = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /Rotate 45 >>").load();
		PDFPage page = new PDFPage(null, pages(catalog).get(0));

		// A page with no media box anywhere in its tree gets 612 x 792, letter size.
		assertEquals(new Rectangle2D.Double(0, 0, 612, 792), page.getMediaBox());
		// 45 is not a multiple of 90, and the page reads as unrotated.
		assertEquals(0, page.getPageRotation());
		// Neither the page nor its node gives Resources, so getResources returns null, not an
		// empty dictionary.
		assertNull(page.getResources());
	}

	@Test
	void treeThatLoopsBackIsWalkedOnce() throws Exception {
		// node 2 lists itself among its kids, and node 4 has no /Type but kids
		PdfDictionary catalog = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R 2 0 R 4 0 R] /Count 2 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R >>")
				.obj(4, "<< /Kids [5 0 R] >>")
				.obj(5, "<< /Type /Page /Parent 4 0 R >>").load();

		// Node 2 is listed among its own kids but is walked only once. Node 4 has Kids but no Type
		// and is still walked as a node, so the pages found are 3 and 5.
		List<PdfDictionary> pages = pages(catalog);
		assertEquals(2, pages.size());
		assertEquals(5, pages.get(1).getReference().getObjectNumber());
	}
}
