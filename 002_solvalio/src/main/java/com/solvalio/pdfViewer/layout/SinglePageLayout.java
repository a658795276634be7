/*
 * Implements the single page mode, where the content pane shows one page component at a time
 * through a SinglePageLayoutManager. Navigation switches the visible page only when the target
 * differs from the one shown, then scrolls within it through the base class helpers.
 * computeLayoutSize measures just the requested page at a given zoom. Page arguments to navigation
 * are zero-based component indexes, and getPageAtOffset answers with a 1-based number.
 */
package com.solvalio.pdfViewer.layout;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * Show a single page at a time
 */

public class SinglePageLayout extends PageLayoutBase {

	@Override
	public int getPageMode() {
		return PDFViewerBean.PAGEMODE_SINGLEPAGE;
	}

	@Override
	public void goToPage(PDFViewerBean bv, int zpg) {
		Container panel = bv.getRootPane().getContentPane();
		SinglePageLayoutManager zlm = (SinglePageLayoutManager)panel.getLayout();

		zlm.showPage(panel, zpg, false);
		// doLayout places the newly shown page.
		panel.doLayout();
	}

	@Override
	public void scrollToPage(PDFViewerBean bv, int zpg, int x, int y) {
		scrollToPageLocation(bv, zpg, x, y, false);
	}

	@Override
	public void scrollToPageLocation(PDFViewerBean bv, int zpg, int x, int y, boolean zanimate) {
		Container panel = bv.getRootPane().getContentPane();
		SinglePageLayoutManager zlm = (SinglePageLayoutManager)panel.getLayout();
		
		// Skipped when zpg is already shown; layoutContainer runs at once so scrollToLocation
		// reads the page's new position.
		if (zpg != zlm.getVisiblePageIndex(panel)) {
			zlm.showPage(panel, zpg, false);
			zlm.layoutContainer(panel);
		}
		
		PdfConstants page = (PdfConstants)(bv.getRootPane().getContentPane().getComponent(zpg));
		scrollToLocation(page, bv.getScrollPane(), x, y, zanimate);
	}
	
	@Override
	public void jumpToPage(PDFViewerBean bv, int zpg, int x, int y) {
		Container panel = bv.getRootPane().getContentPane();
		SinglePageLayoutManager zlm = (SinglePageLayoutManager)panel.getLayout();
		
		if (zpg != zlm.getVisiblePageIndex(panel)) {
			zlm.showPage(panel, zpg, false);
			zlm.layoutContainer(panel);
		}
		
		PdfConstants page = (PdfConstants)(bv.getRootPane().getContentPane().getComponent(zpg));
		scrollToLocation(page, bv.getScrollPane(), x, y, false);
	}

	@Override
	public int getPageAtOffset(PDFViewerBean bv, int pos) {
		Container panel = bv.getRootPane().getContentPane();
		SinglePageLayoutManager zlm = (SinglePageLayoutManager)panel.getLayout();
		// pos is ignored; the answer depends only on which page the layout manager reports as
		// visible.
		return zlm.getVisiblePageIndex(panel) + 1;
	}

	@Override
	public double getFitZoom(PDFViewerBean bv, int zpg) {
		// Uses the single page fit helper rather than computeFitZoom.
		return computeSinglePageFitZoom(bv, zpg);
	}

	@Override
	protected Dimension computeLayoutSize(PDFViewerBean bv, int ipage, double zzoomPercent) {
		double h = 0, w = 0;
		double pageWidth = 0, pageHeight = 0;
		
		PageView pv = null;

		Container panel = bv.getRootPane().getContentPane();
		SpacedLayout lm = (SpacedLayout)panel.getLayout();

		pv = (PageView)panel.getComponent(ipage);
		IPDFPage p = pv.getPage();
		pageWidth = p.getDisplayWidth();
		pageHeight = p.getDisplayHeight();
		
		//exchange width and height for odd number of 90 degree rotations
		int rotation = (int) Math.floor(0.5 + pv.getRotation() / Math.PI * 180);
		// The swap reads the page's display sizes again, so the unrotated values are exchanged.
		if (rotation % 180 != 0) {
			pageWidth = p.getDisplayHeight();
			pageHeight = p.getDisplayWidth();
		}
		
		//multiply by reference scale
		pageWidth = pageWidth * PdfConstants.baseScale;
		pageHeight = pageHeight * PdfConstants.baseScale;

		Insets insets = pv.getInsets();

		// Example: a scaled width of 800 at zoom 150 with gap 10 and no insets gives 800 * 1.5 +
		// 20 = 1220.
		w = pageWidth * zzoomPercent / 100 + lm.getHorizontalGap() * 2 + insets.left + insets.right;
		h = pageHeight * zzoomPercent / 100 + lm.getVerticalGap() * 2 + insets.top + insets.bottom;

		return new Dimension((int) w, (int) h);
	}

	@Override
	public boolean hasSizeChange(PDFViewerBean bv, int oldpg, int newpg) {
		// True only in the fit zoom modes, for a real page change where the two page views differ
		// in size.
		return ((bv.getZoomMode() == PDFViewerBean.ZOOMMODE_FITPAGE || bv.getZoomMode() == PDFViewerBean.ZOOMMODE_FITWIDTH) 
					&& oldpg != newpg && !bv.getPageView(oldpg).getSize().equals(bv.getPageView(newpg).getSize()));
	}

	@Override
	public int getSpanBefore(int zpg) {
		// A span of one page, in both directions.
		return 1;
	}

	@Override
	public int getSpanAfter(int zpg) {
		return 1;
	}

	@Override
	public boolean isContinuous() {
		return false;
	}

}
