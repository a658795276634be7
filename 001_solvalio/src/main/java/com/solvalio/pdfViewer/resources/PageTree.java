/*
 * Static helpers over a document's page tree: telling Pages nodes from Page leaves, visiting the
 * leaves in document order, and removing or inserting a page while keeping each ancestor's Count
 * in step. Identity sets guard against loops, so a node reached twice is not processed again.
 * Callers such as DestinationUtil compare getType's result with == against PAGES and PAGE. That
 * works because getType only ever returns those two constants.
 */
package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Walks the page tree of a document: the Pages nodes with their Kids, down to the Page leaves.
 */
public class PageTree {
	public static final String PAGES = "Pages";
	public static final String PAGE = "Page";

	/**
	 * Called for each page of a tree, in document order.
	 */
	public interface PageVisitor {
		public void visitPage(PdfDictionary pageDictionary) throws PDFException;
	}

	private PageTree() {
	}

	/**
	 * PAGES for an intermediate node, PAGE for a leaf. A node without /Type is a Pages node when
	 * it has Kids, else a page.
	 */
	public static String getType(PdfDictionary node) throws PDFException {
		PdfObject type = node.get("Type");
		if (type instanceof PdfName) {
			// A Type other than Pages or Page is ignored and falls through to the Kids test.
			if (type.isName(PAGES))
				return PAGES;
			if (type.isName(PAGE))
				return PAGE;
		}
		if (node.get("Kids") instanceof PdfArray)
			return PAGES;
		return PAGE;
	}

	/**
	 * Visits every page under pages, depth first in the order of Kids. A node met a second time
	 * (a tree that loops back on itself) is not visited again; kids that are not dictionaries are
	 * skipped.
	 */
	public static void visitPages(PdfDictionary pages, PageVisitor visitor) throws PDFException {
		if (pages == null)
			return;
		visitNode(pages, visitor, new IdentityHashMap<PdfDictionary, Boolean>());
	}

	private static void visitNode(PdfDictionary node, PageVisitor visitor, Map<PdfDictionary, Boolean> seen) throws PDFException {
		// put returns the previous value, so a non-null result means the node was already visited.
		// Identity, not equals, tells nodes apart.
		if (seen.put(node, Boolean.TRUE) != null)
			return;

		if (getType(node) == PAGE) {
			visitor.visitPage(node);
			return;
		}

		PdfObject kids = node.get("Kids");
		if (!(kids instanceof PdfArray))
			return;
		PdfArray array = (PdfArray) kids;
		for (int i = 0; i < array.size(); i++) {
			PdfObject kid = array.get(i);
			if (kid instanceof PdfDictionary)
				visitNode((PdfDictionary) kid, visitor, seen);
		}
	}

	/**
	 * Takes the page out of the Kids of its Pages node, lowers the Count of that node and of the
	 * nodes above it by one, and takes the page's Parent entry away. A page without a Pages node
	 * is left as it is.
	 */
	public static void removePage(PdfDictionary page) throws PDFException {
		PdfObject parent = page.get("Parent");
		if (!(parent instanceof PdfDictionary))
			return;
		PdfObject kids = ((PdfDictionary) parent).get("Kids");
		if (kids instanceof PdfArray) {
			PdfArray array = (PdfArray) kids;
			for (int i = 0; i < array.size(); i++) {
				// The page is matched by identity against each kid as get returns it, and only the
				// first match is removed.
				if (array.get(i) == page) {
					array.remove(i);
					break;
				}
			}
		}
		changeCounts((PdfDictionary) parent, -1);
		page.removeEntry("Parent");
	}

	/**
	 * Puts the page, stored under pageRef, into the Kids of the Pages node parent: before the
	 * kid before, or last when before is null or not one of its kids. The page's Parent becomes
	 * the node (its reference when it has one), and the Count of the node and of the nodes above
	 * it goes up by one.
	 */
	public static void insertPage(PdfDictionary parent, PdfDictionary before, PDFReference pageRef, PdfDictionary page)
			throws PDFException {
		PdfObject kids = parent.get("Kids");
		if (!(kids instanceof PdfArray)) {
			kids = new PdfArray();
			parent.put("Kids", kids);
		}
		PdfArray array = (PdfArray) kids;
		// Appending is the default when before is null or is not found.
		int position = array.size();
		for (int i = 0; before != null && i < array.size(); i++) {
			if (array.get(i) == before) {
				position = i;
				break;
			}
		}
		// Kids receives pageRef, while the search above compares before with the kids as get
		// returns them.
		array.add(position, pageRef);

		page.put("Parent", parent.getReference() != null ? (PdfObject) parent.getReference() : parent);
		changeCounts(parent, 1);
	}

	/**
	 * Adds delta to the Count of the node and of every node above it.
	 */
	private static void changeCounts(PdfDictionary node, int delta) throws PDFException {
		IdentityHashMap<PdfDictionary, Boolean> seen = new IdentityHashMap<PdfDictionary, Boolean>();
		// Stops at the top of the tree, or when a Parent chain loops back to a node already
		// changed, so no Count is moved twice.
		while (node != null && seen.put(node, Boolean.TRUE) == null) {
			PdfObject count = node.get("Count");
			// A missing Count counts as 0, so a new Pages node getting its first kid ends with
			// Count 1.
			node.put("Count", new PdfNumber((count != null ? count.intValue() : 0) + delta));
			PdfObject parent = node.get("Parent");
			node = parent instanceof PdfDictionary ? (PdfDictionary) parent : null;
		}
	}
}
