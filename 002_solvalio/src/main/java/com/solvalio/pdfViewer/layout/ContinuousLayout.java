/*
 * Implements the facing-continuous page mode, where every page component stays in the content pane
 * and pairs of pages are stacked as rows in one scrolling column. Navigation reads component y
 * positions and the gaps of the pane's ContinuousLayoutManager, then either sets the vertical
 * scroll bar itself or hands off to the base class scroll helpers. getPageAtOffset maps a scroll
 * offset back to a 1-based page number by binary search over component positions.
 * computeLayoutSize totals the size of all rows at a given zoom. Page arguments to the navigation
 * methods are zero-based component indexes.
 */
package com.solvalio.pdfViewer.layout;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * layout that arranges pairs of facing pages top to bottom
 */

public class ContinuousLayout extends PageLayoutBase implements PageLayoutMode {

	@Override
	public int getPageMode() {
		return PDFViewerBean.PAGEMODE_FACING_CONTINUOUS;
	}

	@Override
	public void goToPage(PDFViewerBean bv, int zpg) {
		Component comp = bv.getRootPane().getContentPane().getComponent(zpg);
		ContinuousLayoutManager zlm = (ContinuousLayoutManager)bv.getRootPane().getContentPane().getLayout();
		// Subtracting the vertical gap keeps the gap above the page in view, so the page top is
		// not flush with the viewport edge.
		bv.getScrollPane().getVerticalScrollBar().setValue(comp.getY() - zlm.getVerticalGap());
		onPageChanged(bv, zpg);
	}

	@Override
	public void scrollToPage(PDFViewerBean bv, int zpg, int x, int y) {
		scrollToPageLocation(bv, zpg, x, y, false);
	}

	@Override
	public void scrollToPageLocation(PDFViewerBean bv, int zpg, int x, int y, boolean zanimate) {
		PdfConstants page = (PdfConstants)(bv.getRootPane().getContentPane().getComponent(zpg));
		scrollToLocation(page, bv.getScrollPane(), x, y, zanimate);
	}
	
	@Override
	public void jumpToPage(PDFViewerBean bv, int zpg, int x, int y) {
		PdfConstants page = (PdfConstants)(bv.getRootPane().getContentPane().getComponent(zpg));
		ContinuousLayoutManager zlm = (ContinuousLayoutManager)bv.getRootPane().getContentPane().getLayout();
		int v_gap = zlm.getVerticalGap();
		int h_gap = zlm.getHorizontalGap();

		jumpToLocation(page, bv.getScrollPane(), x, y, h_gap, v_gap);
	}

	@Override
	public int getPageAtOffset(PDFViewerBean bv, int pos) {
		Container panel = bv.getRootPane().getContentPane();
		ContinuousLayoutManager zlm = ((ContinuousLayoutManager)bv.getRootPane().getContentPane().getLayout());
		int v_gap = zlm.getVerticalGap();
		if (pos <= panel.getComponent(0).getY()) {
			/* position is before first page */
			return 1;
		}
		// Binary search over components ordered by y; a and b are zero-based indexes, while the
		// result is a 1-based page number. Example with rows at y 10 and 820, page height 800 and
		// gap 10: pos 500 hits component 1, whose partner shares y 10, so page 1 is returned; pos
		// 900 moves a to 2, then hits component 2 and returns page 3. When a meets b the loop
		// stops without testing that component.
		int a = 0;
		int b = panel.getComponentCount() - 1;
		while (a < b) {
			int c = (a + b) / 2;
			Component comp = panel.getComponent(c);
			if (pos > comp.getY() && pos <= comp.getY() + comp.getHeight() + v_gap) {
				/* position is at or below the top of this page and before the beginning of the page after the gap */
				if (c > 0 && panel.getComponent(c-1).getY() == comp.getY()) {
					/* if the previous page has the same y, return this page */
					return c;
				} else {
					// Component c starts its row, so its own 1-based number is returned.
					return c + 1;
				}
			} else if (pos <= comp.getY()) {
				b = c - 1;
			} else {
				a = c + 1;
			}
		}
		/* pos is between component a and component a - 1 */
		return a + 1;
	}

	@Override
	public double getFitZoom(PDFViewerBean bv, int zpg) {
		return computeFitZoom(bv, zpg, this);
	}

	@Override
	protected Dimension computeLayoutSize(PDFViewerBean bv, int ipageWidth, double zzoomPercent) {
		// Walks the components two at a time: the width is that of the widest row, and the height
		// sums every row's height plus one vertical gap per row, with a final gap below the last
		// row.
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

		for (int i = 0; i < panel.getComponentCount(); i += 2) {
			pagepv = i / 2 * 2;
			pv1 = (PageView)panel.getComponent(i);
			IPDFPage p = pv1.getPage();
			w1 = p.getDisplayWidth();
			h1 = p.getDisplayHeight();
			
			// An odd last page has no partner, so it is measured twice and its row is as wide as a
			// full pair.
			if (pagepv + 1 < panel.getComponentCount()) {
				pv2 = (PageView)panel.getComponent(pagepv + 1);
			} else {
				pv2 = pv1;
			}
			p = pv2.getPage();
			w2 = p.getDisplayWidth();
			h2 = p.getDisplayHeight();
			
			//exchange width and height for odd number of 90 degree rotations
			int rotation = (int) Math.floor(0.5 + pv1.getRotation() / Math.PI * 180);
			// Radians are rounded to whole degrees: a rotation of π/2 gives floor(90.5) = 90, and
			// 90 % 180 is nonzero, so width and height swap; -π/2 gives -90 and swaps as well.
			if (rotation % 180 != 0) {
				double t = w1;
				w1 = h1;
				h1 = t;
			}

			rotation = (int) Math.floor(0.5 + pv2.getRotation() / Math.PI * 180);
			if (rotation % 180 != 0) {
				// For a rotated second page, its height counts toward the row width and its width
				// toward the row height.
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
			// Pages in a row sit side by side, so horizontal insets add up, while the vertical
			// insets take the larger of the two pages.
			int vinsets = Math.max(insets1.top + insets1.bottom, insets2.top + insets2.bottom);
			// Zoom is a percentage, so 150 scales by 1.5; two horizontal gaps frame the row.
			w = Math.max(w, pageWidth * zzoomPercent / 100 + lm.getHorizontalGap() * 2 + hinsets);
			h += pageHeight * zzoomPercent / 100 + lm.getVerticalGap() + vinsets;
		}
		
		h += lm.getVerticalGap();
		return new Dimension((int) w, (int) h);
	}

	@Override
	public boolean hasSizeChange(PDFViewerBean bv, int oldpg, int newpg) {
		// computeLayoutSize measures every row regardless of the current page, so a page change
		// never alters the size here.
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
		return true;
	}

	@Override
	public int getFirstPageIndex(int c) {
		// Converts a 1-based page number to the zero-based index of its row's first page: 4
		// becomes 3 and then 2, and 1 becomes 0.
		c = c - 1;
		c = c / 2 * 2;
		return c;
	}

	@Override
	public int getSecondPageIndex(PDFViewerBean bv, int c) {
		c = getFirstPageIndex(c);
		// When the row has no second page, the first index is returned again.
		if (c + 1 < bv.getRootPane().getContentPane().getComponentCount())
			return c + 1;
		return c;
	}

}
