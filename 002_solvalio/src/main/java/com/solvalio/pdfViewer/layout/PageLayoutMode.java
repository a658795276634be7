package com.solvalio.pdfViewer.layout;

import com.solvalio.pdfViewer.PDFViewerBean;

/**
 * A page layout that shows pages in rows of two; it names the two pages of the row that holds a
 * page.
 */
public interface PageLayoutMode {
	/**
	 * @param c a 1-based page number
	 * @return the 0-based index of the first page of its row
	 */
	int getFirstPageIndex(int c);

	/**
	 * @param c a 1-based page number
	 * @return the 0-based index of the second page of its row, or of the first when the row has
	 *         only one
	 */
	int getSecondPageIndex(PDFViewerBean bv, int c);
}
