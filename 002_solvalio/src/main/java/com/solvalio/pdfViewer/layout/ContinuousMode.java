/*
 * Maps page indexes to components of the viewer's content pane and drives its vertical scroll bar.
 * zpg is always a zero-based component index, while getPageAtOffset answers with a one-based page
 * number. Sizes come from each page's display size in points, swapped when it is rotated a quarter
 * turn, scaled by baseScale and the zoom percent, with the layout gaps and the page view's insets
 * added. A page change never resizes the layout, and each page spans only itself.
 */
package com.solvalio.pdfViewer.layout;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * All pages in one column, top to bottom (laid out by PageFlowLayout); paging scrolls to the
 * page.
 */
public class ContinuousMode extends PageLayoutBase {

	@Override
	public int getPageMode() {
		return PDFViewerBean.PAGEMODE_CONTINUOUS;
	}

	@Override
	public void goToPage(PDFViewerBean bv, int zpg) {
		// The content pane's layout must implement SpacedLayout; any other layout fails on the
		// cast.
		Component comp = bv.getRootPane().getContentPane().getComponent(zpg);
		SpacedLayout lm = (SpacedLayout) bv.getRootPane().getContentPane().getLayout();
		// Puts the page's top one gap below the viewport top, so the gap stays visible above it.
		bv.getScrollPane().getVerticalScrollBar().setValue(comp.getY() - lm.getVerticalGap());
	}

	@Override
	public void scrollToPage(PDFViewerBean bv, int zpg, int x, int y) {
		// This is scrollToPageLocation without animation.
		scrollToPageLocation(bv, zpg, x, y, false);
	}

	@Override
	public void scrollToPageLocation(PDFViewerBean bv, int zpg, int x, int y, boolean zanimate) {
		PdfConstants page = (PdfConstants) (bv.getRootPane().getContentPane().getComponent(zpg));
		scrollToLocation(page, bv.getScrollPane(), x, y, zanimate);
	}

	@Override
	public void jumpToPage(PDFViewerBean bv, int zpg, int x, int y) {
		PdfConstants page = (PdfConstants) (bv.getRootPane().getContentPane().getComponent(zpg));
		SpacedLayout lm = (SpacedLayout) bv.getRootPane().getContentPane().getLayout();
		// Unlike scrollToPageLocation, this passes both layout gaps on to jumpToLocation.
		jumpToLocation(page, bv.getScrollPane(), x, y, lm.getHorizontalGap(), lm.getVerticalGap());
	}

	@Override
	public int getPageAtOffset(PDFViewerBean bv, int pos) {
		Container panel = bv.getRootPane().getContentPane();
		int gap = ((SpacedLayout) panel.getLayout()).getVerticalGap();
		// An offset at or above the first page's top, and an empty pane, both count as page 1.
		if (panel.getComponentCount() == 0 || pos <= panel.getComponent(0).getY()) {
			return 1;
		}
		// Binary search over the page tops, which grow in component order; a page owns the gap
		// below it.
		int a = 0;
		int b = panel.getComponentCount() - 1;
		// For example, with page tops at 10, 820 and 1630, each page 800 high and a gap of 10, pos
		// 900 checks index 1 first; 900 is above 820 and at most 1630, so page 2 is returned.
		while (a < b) {
			int c = (a + b) / 2;
			Component comp = panel.getComponent(c);
			if (pos > comp.getY() && pos <= comp.getY() + comp.getHeight() + gap) {
				return c + 1;
			} else if (pos <= comp.getY()) {
				b = c - 1;
			} else {
				a = c + 1;
			}
		}
		// This is reached when the range narrows to one index; that index's page is returned
		// without a further range check.
		return a + 1;
	}

	/**
	 * The column is as wide as its widest page, so that page sets the fit width; the height is
	 * that of page zpg.
	 */
	@Override
	public double getFitZoom(PDFViewerBean bv, int zpg) {
		Container panel = bv.getRootPane().getContentPane();
		if (zpg < 0 || zpg >= panel.getComponentCount())
			throw new IllegalArgumentException("Invalid page index");

		double pageWidth = 0;
		for (int i = 0; i < panel.getComponentCount(); i++) {
			// Every page is scanned, so a single wide page sets the fit width for all of them.
			pageWidth = Math.max(pageWidth, getDisplaySize((PageView) panel.getComponent(i)).width);
		}
		PageView pv = (PageView) panel.getComponent(zpg);
		double pageHeight = getDisplaySize(pv).height;

		SpacedLayout lm = (SpacedLayout) panel.getLayout();
		Insets insets = pv.getInsets();
		int hInset = lm.getHorizontalGap() * 2 + insets.left + insets.right;
		// Each inset counts two gaps plus the page view's insets on that axis.
		int vInset = lm.getVerticalGap() * 2 + insets.top + insets.bottom;
		return computeFitZoom(bv, zpg, pageWidth * PdfConstants.baseScale, pageHeight * PdfConstants.baseScale, hInset, vInset);
	}

	/**
	 * The page's display size in points, width and height swapped for odd quarter rotations.
	 */
	private Dimension getDisplaySize(PageView pv) {
		IPDFPage p = pv.getPage();
		// Converts radians to whole degrees, rounding: π/2 gives 90, so width and height swap; π
		// gives 180, with no swap.
		int rotation = (int) Math.floor(0.5 + pv.getRotation() / Math.PI * 180);
		if (rotation % 180 != 0)
			return new Dimension((int) p.getDisplayHeight(), (int) p.getDisplayWidth());
		return new Dimension((int) p.getDisplayWidth(), (int) p.getDisplayHeight());
	}

	@Override
	protected Dimension computeLayoutSize(PDFViewerBean bv, int ipage, double zzoomPercent) {
		Container panel = bv.getRootPane().getContentPane();
		SpacedLayout lm = (SpacedLayout) panel.getLayout();
		double w = 0;
		double h = 0;
		for (int i = 0; i < panel.getComponentCount(); i++) {
			PageView pv = (PageView) panel.getComponent(i);
			Dimension d = getDisplaySize(pv);
			Insets insets = pv.getInsets();
			// The width is the widest scaled page plus both gaps and its side insets; at 50
			// percent, each page's scaled size halves.
			w = Math.max(w, d.width * PdfConstants.baseScale * zzoomPercent / 100 + lm.getHorizontalGap() * 2 + insets.left + insets.right);
			// Each page adds its scaled height, one gap and its vertical insets; one more gap then
			// closes the column.
			h += d.height * PdfConstants.baseScale * zzoomPercent / 100 + lm.getVerticalGap() + insets.top + insets.bottom;
		}
		h += lm.getVerticalGap();
		return new Dimension((int) w, (int) h);
	}

	@Override
	public boolean hasSizeChange(PDFViewerBean bv, int oldpg, int newpg) {
		// All pages are laid out at once, so a page change never alters the layout size.
		return false;
	}

	@Override
	public int getSpanBefore(int zpg) {
		return 1;
	}

	@Override
	public int getSpanAfter(int zpg) {
		return 1;
	}

	@Override
	public boolean isContinuous() {
		return true;
	}
}
