/*
 * Cover continuous mode for the viewer. It pairs 1-based page numbers into 0-based rows matching
 * CoverContinuousLayout (the cover alone, then 2 with 3, 4 with 5) and names the first and second
 * index of a page's row.
 */
package com.solvalio.pdfViewer.layout;

import com.solvalio.pdfViewer.PDFViewerBean;

/**
 * Continuous facing pages with the cover alone at the top (laid out by CoverContinuousLayout).
 */
public class CoverContinuousMode extends ContinuousLayout {

	@Override
	public int getPageMode() {
		return PDFViewerBean.PAGEMODE_COVER_CONTINUOUS;
	}

	@Override
	public int getSpanBefore(int zpg) {
		// Page 1 is the cover and stands alone.
		if (zpg == 1) {
			return 1;
		}
		return 2;
	}

	@Override
	public int getSpanAfter(int zpg) {
		if (zpg == 1) {
			return 1;
		}
		return 2;
	}

	@Override
	public boolean isLeftPage(int p) {
		// Even page numbers open a pair, since page 1 stands alone: 2 with 3, 4 with 5.
		return p % 2 == 0;
	}

	@Override
	public int getFirstPageIndex(int c) {
		c = c - 1;
		// 1 gives 0, 2 and 3 give 1, 4 and 5 give 3.
		if (c % 2 != 1 && c != 0)
			return c - 1;
		return c;
	}

	@Override
	public int getSecondPageIndex(PDFViewerBean bv, int c) {
		c = getFirstPageIndex(c);
		// The cover at index 0 has no second page.
		if (c > 0 && c + 1 < bv.getRootPane().getContentPane().getComponentCount())
			return c + 1;
		return c;
	}
}
