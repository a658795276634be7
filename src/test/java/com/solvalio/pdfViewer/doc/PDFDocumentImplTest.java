/*
 * Opens in-memory documents as ViewerDocument, from a file path or from a ByteArrayInputStream,
 * and checks what it reads. That covers the page tree with inherited attributes, layers, outline,
 * labels, named destinations, viewer preferences, actions, painting and printing. Each MiniPdf
 * constant is a set of numbered objects turned into bytes by bytes(). The tests only read the
 * constants, so one constant can serve several tests. The second constructor argument is null
 * throughout.
 */
package com.solvalio.pdfViewer.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening a PDF the way the viewer does (ViewerDocument from a file or a stream) and reading its
 * pages, layers, outline, labels and first view.
 */
public class PDFDocumentImplTest {

	/**
	 * Three pages in a nested tree; a layer; an outline of two items; labels i, ii then A-1; an
	 * open action that goes to the third page; two pages landscape through Rotate.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /PageMode /UseOutlines /PageLayout /TwoColumnLeft"
					+ " /Outlines 10 0 R /OpenAction [6 0 R /Fit]"
					+ " /PageLabels << /Nums [0 << /S /r >> 2 << /S /D /P (A-) >>] >>"
					+ " /OCProperties << /OCGs [9 0 R] /D << /Order [9 0 R] >> >> >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R 6 0 R] /Count 3 /MediaBox [0 0 612 792]"
					+ " /Resources << /Font << /F1 7 0 R >> >> >>")
			.obj(3, "<< /Type /Pages /Parent 2 0 R /Kids [4 0 R 5 0 R] /Count 2 /Rotate 90 >>")
			.obj(4, "<< /Type /Page /Parent 3 0 R /Contents 8 0 R >>")
			.obj(5, "<< /Type /Page /Parent 3 0 R /MediaBox [0 0 200 100] >>")
			.obj(6, "<< /Type /Page /Parent 2 0 R /CropBox [36 36 576 756] >>")
			.obj(7, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
			.obj(8, "<< /Length 0 >>\nstream\n\nendstream")
			.obj(9, "<< /Type /OCG /Name (Watermark) >>")
			.obj(10, "<< /Type /Outlines /First 11 0 R /Last 12 0 R /Count 2 >>")
			.obj(11, "<< /Title (Intro) /Parent 10 0 R /Next 12 0 R /Dest [4 0 R /Fit] >>")
			.obj(12, "<< /Title (End) /Parent 10 0 R /Prev 11 0 R /Dest [6 0 R /Fit] >>");

	@Test
	void openedFileGivesItsPagesLayersAndOutline(@TempDir Path dir) throws Exception {
		File file = dir.resolve("doc.pdf").toFile();
		Files.write(file.toPath(), DOC.bytes());
		ViewerDocument doc = new ViewerDocument(file.getPath(), null);

		// Page 0 (object 4) inherits its MediaBox from node 2 and Rotate 90 from node 3. Page 1
		// (object 5) has its own 200 x 100 MediaBox. Page 2 (object 6) hangs off node 2, so it has
		// no Rotate and reads 0.
		assertEquals(3, doc.getPageCount());
		IPDFPage first = doc.getIPage(0);
		assertEquals(0, first.getPageIndex());
		assertSame(doc, first.getIDocument());
		assertEquals(new Rectangle2D.Double(0, 0, 612, 792), first.getMediaBox());
		assertEquals(90, first.getPageRotation());
		assertEquals(new Rectangle2D.Double(0, 0, 200, 100), doc.getIPage(1).getMediaBox());
		assertEquals(0, doc.getIPage(2).getPageRotation());
		// The display width comes from the CropBox, 576 - 36 = 540, not from the 612-wide
		// MediaBox.
		assertEquals(540, doc.getIPage(2).getDisplayWidth(), 0);
		assertEquals(2, doc.getIPage(2).getPageIndex());
		// Page 2 has no Resources of its own and takes those of node 2, so F1 resolves to the
		// Helvetica font.
		PdfDictionary fonts = (PdfDictionary) ((PDFPage) doc.getIPage(2)).getResources().get("Font");
		assertEquals("Helvetica", ((PdfDictionary) fonts.get("F1")).get("BaseFont").getStringValue());

		assertEquals(1, doc.getLayerCount());
		assertEquals("Watermark", doc.getLayer(0).getName());
		// The catalog's default configuration lists no layer as off, so the only layer is visible.
		assertTrue(doc.getLayer(0).isVisible());

		assertEquals(2, doc.getRootBookmark().getChildCount());
		// The outline's second child is End, reached from Intro through /Next.
		assertEquals("End", doc.getRootBookmark().getChildBookmarkAt(1).getTitle());

		assertEquals("UseOutlines", doc.getPageMode());
		assertEquals("TwoColumnLeft", doc.getPageLayout());
		// OpenAction [6 0 R] points at the third page, which is index 2 counting from 0.
		assertEquals(2, doc.getInitialPage());
		assertNull(doc.getPermissions());
		assertFalse(doc.isPortfolio());
	}

	@Test
	void pagesAreLabelledAsTheDocumentAsks() throws Exception {
		ViewerDocument doc = new ViewerDocument(new ByteArrayInputStream(DOC.bytes()), null);

		// The label ranges are lower roman from index 0, giving i and ii, then decimal with prefix
		// A- from index 2, which restarts at 1 to give A-1.
		assertEquals("i", doc.getPageLabel(0));
		assertEquals("ii", doc.getPageLabel(1));
		assertEquals("A-1", doc.getPageLabel(2));
		assertEquals(2, doc.getPageIndex("A-1"));
		assertEquals(1, doc.getPageIndex("ii"));
		// a page number finds its page too; anything else finds none
		assertEquals(1, doc.getPageIndex("2"));
		assertEquals(-1, doc.getPageIndex("9"));
	}

	@Test
	void fileThatIsNoDocumentIsRefused() {
		assertThrows(PDFException.class,
				() -> new ViewerDocument(new ByteArrayInputStream("not a pdf".getBytes()), null));
		// the trailer's Root is a number, not a catalog
		byte[] noCatalog = new MiniPdf().obj(1, "42").bytes();
		assertThrows(PDFException.class, () -> new ViewerDocument(new ByteArrayInputStream(noCatalog), null));
	}

	@Test
	void documentPrintsItsPagesAndNoOthers() throws Exception {
		ViewerDocument doc = new ViewerDocument(new ByteArrayInputStream(PAINTED.bytes()), null);
		PrintSettings settings = new PrintSettings(false, false, false, false);
		// The 100 x 100 paper matches the page's 100 x 100 MediaBox, so one unit lands on one
		// pixel.
		settings.setForceUserPageFormat(true);
		doc.setPrintSettings(settings);
		PageFormat format = new PageFormat();
		Paper paper = new Paper();
		paper.setSize(100, 100);
		paper.setImageableArea(0, 0, 100, 100);
		format.setPaper(paper);

		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// The document has one page: index 0 exists, and index 1 gives NO_SUCH_PAGE.
		assertEquals(Printable.PAGE_EXISTS, doc.print(g, format, 0));
		assertEquals(Printable.NO_SUCH_PAGE, doc.print(g, format, 1));
		g.dispose();
		// the red lower half of the page is the lower half of the paper
		assertEquals(0xFFFF0000, image.getRGB(50, 75));
		// The image is never filled, so the unpainted upper half keeps its starting zero, which
		// reads as opaque black.
		assertEquals(0xFF000000, image.getRGB(50, 25));
	}

	private static final MiniPdf PAINTED = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R >>")
			.obj(4, "<< /Length 24 >>\nstream\n1 0 0 rg 0 0 100 50 re f\nendstream");

	@Test
	void contentOfAHiddenLayerIsNotPainted() throws Exception {
		// Marked content tagged /OC with the property L1, which the page's Properties map to OCG
		// object 5, fills the whole page red.
		String content = "/OC /L1 BDC 1 0 0 rg 0 0 100 100 re f EMC";
		MiniPdf layered = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [5 0 R] /D << /Order [5 0 R] >> >> >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R"
						+ " /Resources << /Properties << /L1 5 0 R >> >> >>")
				.obj(4, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream")
				.obj(5, "<< /Type /OCG /Name (Red) >>");
		ViewerDocument doc = new ViewerDocument(new ByteArrayInputStream(layered.bytes()), null);

		// a corner: the evaluation mark crosses the middle of the page
		assertEquals(0xFFFF0000, paint(doc.getIPage(0)).getRGB(10, 10));
		// With the only layer hidden, the BDC to EMC block is skipped and the corner stays black.
		doc.getLayer(0).setVisible(false);
		assertEquals(0xFF000000, paint(doc.getIPage(0)).getRGB(10, 10));
	}

	/**
	 * Paints into a fresh 100 x 100 image, so anything the page leaves unpainted reads as black.
	 */
	private static BufferedImage paint(IPDFPage page) {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		page.paintPage(g);
		g.dispose();
		return image;
	}

	/**
	 * Named destinations in the catalog's Dests dictionary and in its Names/Dests tree (in a kid
	 * node), the reading direction of the viewer preferences, and no labels when the document gives
	 * none.
	 */
	private static final MiniPdf NAMED = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /Dests << /old [4 0 R /Fit] /reals [4 0 R /XYZ 72.5 120.5 2] >>"
					+ " /Names << /Dests << /Kids [6 0 R] >> >> /ViewerPreferences << /Direction /R2L >> >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /AA << /O << /S /JavaScript /JS (app.alert\\(1\\)) >> >> >>")
			.obj(4, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>")
			.obj(6, "<< /Limits [(chap1) (chap2)] /Names [(chap1) [3 0 R /XYZ 72 700 2.5] (chap2) << /D [4 0 R /FitH 500] >>] >>");

	@Test
	void namedDestinationsLeadToTheirPages() throws Exception {
		ViewerDocument doc = new ViewerDocument(new ByteArrayInputStream(NAMED.bytes()), null);

		NamedDestination chap1 = doc.getDestination("chap1");
		// chap1 leads to object 3, the first page, with left 72 and zoom 2.5 from its XYZ array.
		assertEquals(0, chap1.getPage().getPageIndex());
		assertEquals(72, chap1.getX());
		assertEquals(2.5, chap1.getScale(), 0);
		// a destination dictionary gives its D array
		assertEquals(1, doc.getDestination("chap2").getPage().getPageIndex());
		// the Dests dictionary of the catalog is read too
		assertEquals(1, doc.getDestination("old").getPage().getPageIndex());
		assertNull(doc.getDestination("missing"));
	}

	@Test
	void destinationNumbersAreReadAsIntegersOrReals() throws Exception {
		ViewerDocument doc = new ViewerDocument(new ByteArrayInputStream(NAMED.bytes()), null);

		// [4 0 R /XYZ 72.5 120.5 2]: an integer zoom, a real left and top
		NamedDestination reals = doc.getDestination("reals");
		assertEquals(2, reals.getScale(), 0);
		assertEquals(72, reals.getX());
		// top is flipped against the page's MediaBox: 792 - 120
		assertEquals(672, reals.getY());
	}

	@Test
	void viewerPreferencesAndLabelsAreReadFromTheCatalog() throws Exception {
		ViewerDocument named = new ViewerDocument(new ByteArrayInputStream(NAMED.bytes()), null);
		// NAMED sets R2L; DOC has no ViewerPreferences and reads as L2R.
		assertEquals("R2L", named.getDocumentViewPrefs().getDirection());
		// without PageLabels a page has no label of its own
		assertNull(DocumentUtil.getPageLabel(named, 0));

		ViewerDocument labelled = new ViewerDocument(new ByteArrayInputStream(DOC.bytes()), null);
		assertEquals("L2R", labelled.getDocumentViewPrefs().getDirection());
		assertEquals("A-1", DocumentUtil.getPageLabel(labelled, 2));
	}

	@Test
	void pagesCarryTheEvaluationMarkUnlessLicensed() throws Exception {
		ViewerDocument doc = new ViewerDocument(new ByteArrayInputStream(NAMED.bytes()), null);
		// the viewer registers its state; -1 is the evaluation mode, and no key was validated
		DocumentUtil.setLicenseState(doc, -1);

		BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, 612, 792);
		doc.getIPage(0).paintPage(g);
		g.dispose();

		// the page itself is empty, so anything not white is the mark
		boolean marked = false;
		// Checks every second pixel across and down, stopping at the first one that is not white.
		for (int y = 0; y < 792 && !marked; y += 2) {
			for (int x = 0; x < 612 && !marked; x += 2) {
				marked = (image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF;
			}
		}
		assertTrue(marked);
	}

	@Test
	void openActionAndPageActionsAreRead() throws Exception {
		ViewerDocument doc = new ViewerDocument(new ByteArrayInputStream(DOC.bytes()), null);
		// [6 0 R /Fit] goes to the third page
		// the action holds the page's number, not the page
		assertEquals(3, ((com.solvalio.pdf.actions.GotoPageAction) doc.getOpenAction()).getPageNumber());
		// DOC has no document-level actions, so getDocumentActions gives null.
		assertNull(doc.getDocumentActions());

		ViewerDocument named = new ViewerDocument(new ByteArrayInputStream(NAMED.bytes()), null);
		// NAMED has no OpenAction. Its first page's AA /O holds one JavaScript action, which is
		// why containsJavaScript is true.
		assertNull(named.getOpenAction());
		java.util.Vector<com.solvalio.pdf.actions.Action> open = ((PDFPageImpl) named.getIPage(0)).getPageActions().getPageOpenActions();
		assertEquals(1, open.size());
		assertTrue(open.get(0) instanceof com.solvalio.pdf.actions.JSAction);
		assertTrue(named.containsJavaScript());
		// The second page has no AA, so it has no page actions at all.
		assertNull(((PDFPageImpl) named.getIPage(1)).getPageActions());
	}
}
