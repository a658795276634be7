/*
 * Finds a page's entry in the page tree by its index, for use as the first element of a
 * destination array. getPageRef first climbs to the root through Parent. findPage then descends
 * through Kids, skipping whole Pages subtrees by their Count and counting leaves one by one.
 */
package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Helpers for writing destinations: finding the entry of a page in the page tree, to be put as the
 * first element of a destination array.
 */
public class DestinationUtil {

	private DestinationUtil() {
	}

	/**
	 * Returns the page at pageIndex under pages as it stands in its parent's Kids: the reference to
	 * the page dictionary, or the dictionary itself when it is held directly. Intermediate nodes
	 * are skipped by their Count.
	 *
	 * @param pages
	 *            a node of the page tree of the document, the root Pages node or any node under
	 *            it; the search starts from the root, found through /Parent
	 * @param pageIndex
	 *            the 0-based page index
	 * @throws PDFException
	 *             when the tree has no page at pageIndex
	 */
	public static PdfObject getPageRef(PdfDictionary pages, int pageIndex) throws PDFException {
		if (pageIndex >= 0 && pages != null) {
			PdfDictionary root = pages;
			// The climb stops after 65 steps, so a Parent chain that loops cannot run forever.
			for (int depth = 0; depth <= 64 && root.get("Parent") instanceof PdfDictionary; depth++)
				root = (PdfDictionary) root.get("Parent");
			PdfObject ref = findPage(root, pageIndex, 0);
			if (ref != null)
				return ref;
		}
		throw new PDFException("No page at index " + pageIndex);
	}

	private static PdfObject findPage(PdfDictionary node, int pageIndex, int depth) throws PDFException {
		PdfObject kidsObj = node.get("Kids");
		// A tree deeper than any real document is taken as one that loops back on itself.
		if (!(kidsObj instanceof PdfArray) || depth > 64)
			return null;
		PdfArray kids = (PdfArray) kidsObj;
		// remaining is the wanted index counted from this node's first page.
		int remaining = pageIndex;
		for (int i = 0; i < kids.size(); i++) {
			PdfObject kid = kids.get(i);
			if (!(kid instanceof PdfDictionary))
				continue;
			PdfDictionary kidDict = (PdfDictionary) kid;
			if (PageTree.getType(kidDict) == PageTree.PAGES) {
				int count = PdfUtil.getIntValue(kidDict.get("Count"));
				// Example: for Kids [Pages with Count 3, page] and index 3, the subtree is skipped
				// (3 < 3 is false) and remaining drops to 0. The page after it is then returned.
				if (remaining < count)
					return findPage(kidDict, remaining, depth + 1);
				remaining -= count;
			} else {
				// getRaw returns the kid as stored in Kids, a reference when Kids holds one,
				// rather than the resolved dictionary used for the type test.
				if (remaining == 0)
					return kids.getRaw(i);
				remaining--;
			}
		}
		return null;
	}
}
