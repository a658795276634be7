/*
 * Tests the PageTree edits the editor uses to move, remove and insert pages in a file opened
 * through PdfWriter. Objects are fetched by number from the writer and changed in place. titles
 * walks the tree to check page order, and the Count entries are checked on both nodes. One test
 * then writes the file and parses it again, so the edits are checked in the saved bytes too.
 */
package com.solvalio.pdfViewer.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ByteArraySource;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.writer.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Pages taken out of the page tree and put back elsewhere, as the editor moves, removes and
 * inserts pages: the order of the pages and the counts of the Pages nodes, in memory and in the
 * file the document's writer saves.
 */
public class PageTreeEditTest {

	/**
	 * Root 2 holds node 3 (pages 4 and 5) and page 6; page 5 has a /Title to know it by.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R 6 0 R] /Count 3 >>")
			.obj(3, "<< /Type /Pages /Parent 2 0 R /Kids [4 0 R 5 0 R] /Count 2 >>")
			.obj(4, "<< /Type /Page /Parent 3 0 R /Title (A) >>")
			.obj(5, "<< /Type /Page /Parent 3 0 R /Title (B) >>")
			.obj(6, "<< /Type /Page /Parent 2 0 R /Title (C) >>");

	/**
	 * Each getContent call hands out a fresh copy of the bytes, so the writer can never change the
	 * test's array. equals compares by identity.
	 */
	private static PdfWriter open(final byte[] pdf) throws Exception {
		PDFSource source = new PDFSource() {
			public String getName() {
				return "test.pdf";
			}

			public String getPath() {
				return "test.pdf";
			}

			public PDFContent getContent() {
				return new ByteArraySource(pdf.clone());
			}

			public boolean equals(PDFSource other) {
				return other == this;
			}
		};
		return new PdfWriter(source, null);
	}

	private static PdfDictionary object(PdfWriter w, int num) throws PDFException {
		// The writer itself is the document that the reference points into.
		return (PdfDictionary) w.getObject(new PDFReference(w, num, 0));
	}

	/**
	 * The titles of the pages under the root of the catalog, in document order.
	 */
	private static List<String> titles(PdfDictionary catalog) throws PDFException {
		final List<String> titles = new ArrayList<String>();
		// Pages are visited in document order. Every page in DOC has a /Title, so getStringValue
		// always has a value to read.
		PageTree.visitPages((PdfDictionary) catalog.get("Pages"), new PageTree.PageVisitor() {
			public void visitPage(PdfDictionary page) throws PDFException {
				titles.add(page.get("Title").getStringValue());
			}
		});
		return titles;
	}

	@Test
	void aPageMovedToAnotherNodeIsSavedInItsNewPlace() throws Exception {
		PdfWriter w = open(DOC.bytes());
		PdfDictionary root = object(w, 2);
		PdfDictionary node = object(w, 3);
		PdfDictionary b = object(w, 5);
		PdfDictionary c = object(w, 6);

		// Taking B out must lower Count on node 3 (2 to 1) and on the root (3 to 2), and remove
		// B's /Parent.
		PageTree.removePage(b);
		assertEquals(List.of("A", "C"), titles(object(w, 1)));
		assertEquals(1, node.get("Count").intValue());
		assertEquals(2, root.get("Count").intValue());
		assertNull(b.get("Parent"));

		// B goes before C, into the root node
		PageTree.insertPage(root, c, b.getReference(), b);
		// B keeps its reference after removal, so the same indirect object goes back in, now under
		// the root. The root returns to Count 3 while node 3 stays at 1.
		assertEquals(List.of("A", "B", "C"), titles(object(w, 1)));
		assertEquals(1, node.get("Count").intValue());
		assertEquals(3, root.get("Count").intValue());
		assertSame(root, b.get("Parent"));

		// The edited objects are written out and the saved file is parsed again, to check that the
		// order, the counts and B's new /Parent reached the bytes.
		w.setForceRewrite(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		w.write(out);

		XRefDocumentLoader read = new XRefDocumentLoader(out.toByteArray(), null);
		PdfDictionary catalog = (PdfDictionary) read.getTrailer().get("Root");
		assertEquals(List.of("A", "B", "C"), titles(catalog));
		PdfDictionary readRoot = (PdfDictionary) catalog.get("Pages");
		assertEquals(3, readRoot.get("Count").intValue());
		PdfDictionary readB = (PdfDictionary) read.getObject(new PDFReference(read, 5, 0));
		// This expects the loader to give one dictionary for object 2, whether it is reached from
		// the catalog or from B.
		assertSame(readRoot, readB.get("Parent"));
		assertEquals(1, ((PdfDictionary) read.getObject(new PDFReference(read, 3, 0))).get("Count").intValue());
	}

	@Test
	void aPageIsPutLastWhenTheKidToGoBeforeIsNotInTheNode() throws Exception {
		PdfWriter w = open(DOC.bytes());
		PdfDictionary node = object(w, 3);
		PdfDictionary a = object(w, 4);
		PdfDictionary c = object(w, 6);

		// With A gone, node 3 holds only B, with Count 1.
		PageTree.removePage(a);
		// C is a kid of the root, not of node 3
		PageTree.insertPage(node, c, a.getReference(), a);
		// C is not among node 3's kids, so A goes last in node 3, after B. Node 3 counts 2 and the
		// root is back at 3.
		assertEquals(List.of("B", "A", "C"), titles(object(w, 1)));
		assertEquals(2, node.get("Count").intValue());
		assertEquals(3, object(w, 2).get("Count").intValue());
	}

	@Test
	void aPageOutsideAnyNodeIsLeftAsItIs() throws Exception {
		PdfWriter w = open(DOC.bytes());
		PdfDictionary loose = new PdfDictionary();
		// With no /Parent there is no node to update, so the page gains no entries and the root
		// count is unchanged.
		PageTree.removePage(loose);
		assertEquals(0, loose.size());
		assertEquals(3, object(w, 2).get("Count").intValue());
	}
}
