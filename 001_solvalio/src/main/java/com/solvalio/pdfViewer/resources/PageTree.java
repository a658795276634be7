package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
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
}
