/*
 * Facing mode with a lone cover. It reuses FacingPagesLayout and changes the pair arithmetic so
 * that page 1 stands alone and later pages pair as 2 with 3, 4 with 5. It relies on the pane's
 * FacingLayoutManager to decide which components are shown together.
 */
package com.solvalio.pdfViewer.layout;

import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Container;

/**
 * Shows the first page alone and subsequently show pairs of facing pages.
 */
public class CoverFacingPagesLayout extends FacingPagesLayout {

	@Override
	public void scrollToPageLocation(PDFViewerBean bv, int zpg, int x, int y, boolean zanimate) {
		Container panel = bv.getRootPane().getContentPane();
		FacingLayoutManager flm = (FacingLayoutManager)panel.getLayout();
		int currpg = flm.getVisiblePageIndex(panel);
		// currpg is the zero-based first index of the visible row, or -2 when none is visible. No
		// switch is needed when zpg is that page or its partner, but the cover at 0 has no
		// partner.
		if (zpg != currpg && (zpg != currpg + 1 || currpg == 0)) {
			flm.showPage(panel, zpg, false);
			flm.layoutContainer(panel);
		}

		PdfConstants page = (PdfConstants)(bv.getRootPane().getContentPane().getComponent(zpg));
		scrollToLocation(page, bv.getScrollPane(), x, y, zanimate);
	}

	@Override
	public void jumpToPage(PDFViewerBean bv, int zpg, int x, int y) {
		scrollToPageLocation(bv, zpg, x, y, false);
	}

	@Override
	public int getPageMode() {
		return PDFViewerBean.PAGEMODE_COVER;
	}
	
	@Override
	public int getSpanBefore(int zpg) {
		// Page 1 is the cover, which spans only itself.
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
		if (p%2 == 0)
			return true;
		return false;
	}

	@Override
	public int getFirstPageIndex(int c) {
		c = c - 1;
		// Works on 1-based c: page 1 gives 0, pages 2 and 3 give 1, and pages 4 and 5 give 3.
		if (c % 2 != 1 && c != 0)
			return c - 1;
		return c;
	}

	@Override
	public int getSecondPageIndex(PDFViewerBean bv, int c) {
		c = getFirstPageIndex(c);
		// The cover at index 0 never has a second page.
		if (c > 0 && c + 1 < bv.getRootPane().getContentPane().getComponentCount())
			return c + 1;
		return c;
	}
}
