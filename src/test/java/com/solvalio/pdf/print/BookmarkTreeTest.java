/*
 * Builds a BookmarkNode tree from a small in-memory PDF outline, wraps it in a BookmarkTree over a
 * DefaultTreeModel, and reads the visible rows to check expanding and collapsing. The same nodes
 * answer which outline item belongs to a page, through IPDFPage proxies that know only their
 * index, and give their text and XML export lines. Every test reloads the document and builds a
 * fresh tree, so no expansion state carries from one test to the next.
 */
package com.solvalio.pdf.print;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.xml.XmlElement;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * The bookmarks panel's tree over a document's outline: the outline's items as rows in their
 * order and nesting, expanded by level or to an item, the item of a page, and the lines of the
 * text and XML exports.
 */
public class BookmarkTreeTest {
	/**
	 * Three pages. Outline: "One" (page 1, open) holding "One.A" (page 2) and "One.B" (page 3,
	 * closed) holding "Deep" (page 3); then "Two" with no destination.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /Outlines 3 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [4 0 R 5 0 R 6 0 R] /Count 3 >>")
			.obj(3, "<< /Type /Outlines /First 7 0 R /Last 11 0 R /Count 4 >>")
			.obj(4, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>")
			.obj(5, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>")
			.obj(6, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>")
			.obj(7, "<< /Title (One) /Parent 3 0 R /Next 11 0 R /First 8 0 R /Last 9 0 R /Count 2 /Dest [4 0 R /Fit] >>")
			.obj(8, "<< /Title (One.A) /Parent 7 0 R /Next 9 0 R /Dest [5 0 R /Fit] >>")
			.obj(9, "<< /Title (One.B) /Parent 7 0 R /Prev 8 0 R /First 10 0 R /Last 10 0 R /Count -1 /Dest [6 0 R /Fit] >>")
			.obj(10, "<< /Title (Deep) /Parent 9 0 R /Dest [6 0 R /Fit] >>")
			.obj(11, "<< /Title (Two) /Parent 3 0 R /Prev 7 0 R >>");

	/**
	 * Loads the catalog and reads its layers first, since the node takes the LayerManager, then
	 * roots the node at /Outlines; the returned node is the outline root whose children are the
	 * top-level items.
	 */
	private static BookmarkNode outline() throws Exception {
		PdfDictionary catalog = DOC.load();
		LayerManager layers = new LayerManager();
		layers.loadLayers(catalog);
		return new BookmarkNode(null, (PdfDictionary) catalog.get("Outlines"), catalog, null, new FormOptions(catalog), layers, false);
	}

	private static BookmarkTree tree(BookmarkNode root) {
		// Hiding the root and showing its handles makes row 0 the first top-level item, which
		// every row list below relies on.
		BookmarkTree tree = new BookmarkTree(new DefaultTreeModel(root));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		return tree;
	}

	/**
	 * Lists the labels of the visible rows top to bottom; children of a collapsed node are not
	 * rows.
	 */
	private static List<String> rows(BookmarkTree tree) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < tree.getRowCount(); i++)
			rows.add(tree.getPathForRow(i).getLastPathComponent().toString());
		return rows;
	}

	/**
	 * A page proxy that answers getPageIndex with the given zero-based index and null for every
	 * other method, all that findForPage asks of it here.
	 */
	private static IPDFPage pageAt(int index) {
		return (IPDFPage) Proxy.newProxyInstance(BookmarkTreeTest.class.getClassLoader(), new Class[] { IPDFPage.class },
				(proxy, m, args) -> m.getName().equals("getPageIndex") ? index : null);
	}

	@Test
	public void theOutlineShowsAsATree() throws Exception {
		BookmarkTree tree = tree(outline());
		// At first only the top level shows, although One's positive /Count marks it open in the
		// file.
		assertEquals(List.of("One", "Two"), rows(tree));

		// expandAll also opens One.B, although its negative /Count marks it closed in the file.
		tree.expandAll();
		assertEquals(List.of("One", "One.A", "One.B", "Deep", "Two"), rows(tree));

		tree.collapseAll();
		assertEquals(List.of("One", "Two"), rows(tree));
	}

	@Test
	public void expandingByLevelAndToAnItem() throws Exception {
		BookmarkNode root = outline();
		BookmarkTree tree = tree(root);

		tree.expandAll();
		// After a full expansion, level 1 keeps the top items open but closes One.B again, hiding
		// Deep.
		tree.expandToLevel(1);
		// The top level is opened, the levels under it are closed again.
		assertEquals(List.of("One", "One.A", "One.B", "Two"), rows(tree));

		tree.collapseAll();
		// Deep is child 0 of One.B, which is child 1 of One.
		BookmarkNode deep = (BookmarkNode) root.getChildAt(0).getChildAt(1).getChildAt(0);
		// Expanding to Deep's parent opens every node from the root down to One.B, so Deep becomes
		// a visible row.
		tree.expandToNode(deep.getParent());
		assertEquals(List.of("One", "One.A", "One.B", "Deep", "Two"), rows(tree));
		TreePath path = new TreePath(deep.getNodePath());
		// Counting from 0 with the root hidden: One, One.A, One.B, then Deep at row 3.
		assertEquals(3, tree.getRowForPath(path));
	}

	@Test
	public void theItemOfAPageIsTheFirstInOutlineOrder() throws Exception {
		BookmarkNode root = outline();
		// Page index 0 is object 4, the first kid, which is One's destination.
		assertSame(root.getChildAt(0), root.findForPage(pageAt(0)));
		assertSame(root.getChildAt(0).getChildAt(0), root.findForPage(pageAt(1)));
		// "One.B" and "Deep" both go to page 3; the outer one comes first.
		assertSame(root.getChildAt(0).getChildAt(1), root.findForPage(pageAt(2)));
		// Index 7 lies past the three pages, so no item matches.
		assertNull(root.findForPage(pageAt(7)));

		BookmarkNode deep = (BookmarkNode) root.getChildAt(0).getChildAt(1).getChildAt(0);
		// The node path runs from the root down to the node itself, both ends included.
		assertArrayEquals(new Object[] { root, root.getChildAt(0), root.getChildAt(0).getChildAt(1), deep }, deep.getNodePath());
	}

	@Test
	public void exportLinesCarryTitleAndPage() throws Exception {
		BookmarkNode root = outline();
		BookmarkNode oneB = (BookmarkNode) root.getChildAt(0).getChildAt(1);
		// A text line is the title, a tab and the 1-based page; an item with no destination gives
		// its title alone.
		assertEquals("One.B\t3", oneB.toText(null));
		assertEquals("Two", ((BookmarkNode) root.getChildAt(1)).toText(null));

		XmlElement el = oneB.toXml(null);
		assertEquals("bookmark", el.getName());
		assertEquals("One.B", el.getAttribute("title"));
		assertEquals("3", el.getAttribute("page"));
		// open is false for One.B, matching its negative /Count.
		assertEquals("false", el.getAttribute("open"));
	}
}
