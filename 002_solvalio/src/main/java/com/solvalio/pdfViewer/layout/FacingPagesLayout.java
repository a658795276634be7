/*
 * Implements the non-continuous facing mode, where the content pane shows one pair of pages at a
 * time through a FacingLayoutManager. Navigation asks that manager which pair is visible, switches
 * pairs only when the target lies outside it, and then scrolls within the pair through the base
 * class helpers. computeLayoutSize measures only the pair holding the requested page.
 * hasSizeChange reports when a move to another pair in a fit zoom mode changes the combined page
 * size. Navigation arguments are zero-based component indexes, while getPageAtOffset and
 * getFirstPageIndex use 1-based page numbers.
 */
package com.solvalio.pdfViewer.layout;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

public class FacingPagesLayout extends PageLayoutBase implements PageLayoutMode {

	@Override
	public int getPageMode() {
		return PDFViewerBean.PAGEMODE_FACING;
	}

	@Override
	public void goToPage(PDFViewerBean bv, int zpg) {
		Container panel = bv.getRootPane().getContentPane();
		FacingLayoutManager flm = (FacingLayoutManager)panel.getLayout();
		flm.showPage(panel, zpg, false);
		// Each new pair starts scrolled to the top.
		bv.getScrollPane().getVerticalScrollBar().setValue(0);
		onPageChanged(bv, zpg);
		// doLayout places the newly shown pair after the change is reported.
		panel.doLayout();
	}


	@Override
	public int getPageAtOffset(PDFViewerBean bv, int pos) {
		Container panel = bv.getRootPane().getContentPane();
		FacingLayoutManager flm = (FacingLayoutManager)panel.getLayout();
		// pos is ignored: the result is the visible pair's first page as a 1-based number, or -1
		// when none is visible.
		return flm.getVisiblePageIndex(panel) + 1;
	}

	@Override
	public void scrollToPage(PDFViewerBean bv, int zpg, int x, int y) {
		scrollToPageLocation(bv, zpg, x, y, false);
	}

	@Override
	public void scrollToPageLocation(PDFViewerBean bv, int zpg, int x, int y, boolean zanimate) {
		Container panel = bv.getRootPane().getContentPane();
		FacingLayoutManager flm = (FacingLayoutManager)panel.getLayout();
		int currpg = flm.getVisiblePageIndex(panel);
		// Switch only when zpg is neither the visible first page nor its partner; a -2 from
		// getVisiblePageIndex never matches, so a pane with nothing visible always switches.
		// layoutContainer runs at once so the scroll below reads the new positions.
		if (zpg != currpg && zpg != currpg + 1) {
			flm.showPage(panel, zpg, false);
			flm.layoutContainer(panel);
		}

		PdfConstants page = (PdfConstants)(bv.getRootPane().getContentPane().getComponent(zpg));
		scrollToLocation(page, bv.getScrollPane(), x, y, zanimate);
	}
	
	@Override
	public void jumpToPage(PDFViewerBean bv, int zpg, int x, int y) {
		Container panel = bv.getRootPane().getContentPane();
		FacingLayoutManager flm = (FacingLayoutManager)panel.getLayout();
		int currpg = flm.getVisiblePageIndex(panel);
		if (zpg != currpg && zpg != currpg + 1) {
			flm.showPage(panel, zpg, false);
			flm.layoutContainer(panel);
		}

		PdfConstants page = (PdfConstants)(bv.getRootPane().getContentPane().getComponent(zpg));
		// Same steps as scrollToPageLocation, always without animation.
		scrollToLocation(page, bv.getScrollPane(), x, y, false);
	}

	@Override
	public double getFitZoom(PDFViewerBean bv, int zpg) {
		return computeFitZoom(bv, zpg, this);
	}

	@Override
	protected Dimension computeLayoutSize(PDFViewerBean bv, int ipage, double zzoomPercent) {
		double h = 0, w = 0;
		double pageWidth = 0, pageHeight = 0;
		
		double w1 = 0;
		double h1 = 0;
		double w2 = 0;
		double h2 = 0;
		PageView pv1 = null;
		PageView pv2 = null;
		int pagepv = 0;

		Container panel = bv.getRootPane().getContentPane();
		SpacedLayout lm = (SpacedLayout)panel.getLayout();
		
		// Only the pair containing ipage is measured; ipage 5 selects components 4 and 5.
		pagepv = ipage / 2 * 2;
		
		pv1 = (PageView)panel.getComponent(pagepv);
		IPDFPage p = pv1.getPage();
		w1 = p.getDisplayWidth();
		h1 = p.getDisplayHeight();
		
		if (pagepv + 1 < panel.getComponentCount()) {
			pv2 = (PageView)panel.getComponent(pagepv + 1);
		} else {
			// A lone last page is measured twice, matching the doubled width in
			// FacingLayoutManager.
			pv2 = pv1;
		}
		p = pv2.getPage();
		w2 = p.getDisplayWidth();
		h2 = p.getDisplayHeight();
		
		//exchange width and height for odd number of 90 degree rotations
		int rotation = (int) Math.floor(0.5 + pv1.getRotation() / Math.PI * 180);
		if (rotation % 180 != 0) {
			double t = w1;
			w1 = h1;
			h1 = t;
		}

		rotation = (int) Math.floor(0.5 + pv2.getRotation() / Math.PI * 180);
		if (rotation % 180 != 0) {
			pageWidth = w1 + h2;
			pageHeight = Math.max(h1, w2);
		} else {
			pageWidth = w1 + w2;
			pageHeight = Math.max(h1, h2);
		}

		//multiply by reference scale
		pageWidth = pageWidth * PdfConstants.baseScale;
		pageHeight = pageHeight * PdfConstants.baseScale;

		Insets insets1 = pv1.getInsets();
		Insets insets2 = pv2.getInsets();
		int hinsets = insets1.left + insets1.right + insets2.left + insets2.right;
		int vinsets = Math.max(insets1.top + insets1.bottom, insets2.top + insets2.bottom);
		w = Math.max(w, pageWidth * zzoomPercent / 100 + lm.getHorizontalGap() * 2 + hinsets);
		// The vertical gap counts twice, once above and once below the single row.
		h += pageHeight * zzoomPercent / 100 + lm.getVerticalGap() * 2 + vinsets;

		return new Dimension((int)w, (int)h);
	}

	@Override
	public boolean hasSizeChange(PDFViewerBean bv, int oldpg, int newpg) {
		// Only the fit zoom modes are checked, and only a move into another pair counts.
		if ((bv.getZoomMode() == PDFViewerBean.ZOOMMODE_FITPAGE || bv.getZoomMode() == PDFViewerBean.ZOOMMODE_FITWIDTH) && oldpg != newpg) {
			// op and np are zero-based first indexes, so getPageView receives the 1-based numbers
			// op + 1 and op + 2. Pages 3 and 4 share op 2, so they never count as a change.
			int op = getFirstPageIndex(oldpg);
			int np = getFirstPageIndex(newpg);
			if (op != np){ 
				Dimension olddim = bv.getPageView(op + 1).getSize();
				Dimension newdim = bv.getPageView(np + 1).getSize();
				// A null view for op + 2 is treated as a pair without a second page.
				if (bv.getPageView(op + 2) != null) {
					// Width and height are both summed; the sums only serve to compare the two
					// pairs with each other.
					olddim.width += bv.getPageView(op + 2).getSize().width;
					olddim.height += bv.getPageView(op + 2).getSize().height;
				}
				if (bv.getPageView(np + 2) != null) {
					newdim.width += bv.getPageView(np + 2).getSize().width;
					newdim.height += bv.getPageView(np + 2).getSize().height;
				}
				if (!olddim.equals(newdim))
					return true;
			}
		}
		return false;
	}

	@Override
	public int getSpanBefore(int zpg) {
		return 2;
	}

	@Override
	public int getSpanAfter(int zpg) {
		return 2;
	}

	@Override
	public boolean isContinuous() {
		return false;
	}

	@Override
	public int getFirstPageIndex(int c) {
		// A c of 0 also gives 0, since -1 / 2 truncates toward zero.
		c = c - 1;
		c = c / 2 * 2;
		return c;
	}

	@Override
	public int getSecondPageIndex(PDFViewerBean bv, int c) {
		c = getFirstPageIndex(c);
		if (c + 1 < bv.getRootPane().getContentPane().getComponentCount())
			return c + 1;
		return c;
	}
}
