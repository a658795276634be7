/*
 * Base of the viewer's page modes: subclasses decide scrolling, paging and layout size, while the
 * shared methods here do the scroll arithmetic and the fit zoom. Both fit-zoom entry points
 * measure page views in the content pane, turned by their view rotation and padded by the
 * SpacedLayout gaps and the view insets. They hand pixel sizes to computeFitZoom, which calls back
 * into the subclass's computeLayoutSize to predict whether scroll bars appear. The content pane's
 * layout must be a SpacedLayout and its components PageViews, since both are cast without checks.
 */
package com.solvalio.pdfViewer.layout;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JScrollPane;

/**
 * Base of the page display modes of the viewer (single page, facing, cover, continuous): how
 * pages are shown, scrolled to, found at a scroll offset and fitted in the view. Page indexes
 * named zpg are 0-based; getPageMode gives the mode's number, the PAGEMODE_ constant of
 * PDFViewerBean.
 */
public abstract class PageLayoutBase {

	abstract public int getPageMode();

	abstract public void goToPage(PDFViewerBean bv, int zpg);

	abstract public void scrollToPage(PDFViewerBean bv, int zpg, int x, int y);

	abstract public void scrollToPageLocation(PDFViewerBean bv, int zpg, int x, int y, boolean zanimate);

	abstract public void jumpToPage(PDFViewerBean bv, int zpg, int x, int y);

	/**
	 * @return the 1-based number of the page at the vertical scroll position pos
	 */
	abstract public int getPageAtOffset(PDFViewerBean bv, int pos);

	/**
	 * @return the zoom in percent that fits page zpg in the view, for the viewer's zoom mode
	 */
	abstract public double getFitZoom(PDFViewerBean bv, int zpg);

	/**
	 * @return the size in pixels the layout needs to show page ipage at zzoomPercent
	 */
	abstract protected Dimension computeLayoutSize(PDFViewerBean bv, int ipage, double zzoomPercent);

	/**
	 * @return whether going from oldpg to newpg changes the size of what is shown, so that the
	 *         fit zoom has to be worked out again
	 */
	abstract public boolean hasSizeChange(PDFViewerBean bv, int oldpg, int newpg);

	/**
	 * @return how many pages back the previous view starts
	 */
	abstract public int getSpanBefore(int zpg);

	/**
	 * @return how many pages on the next view starts
	 */
	abstract public int getSpanAfter(int zpg);

	abstract public boolean isContinuous();

	/**
	 * Whether the 1-based page p is the left page of its pair: page 1 with 2, 3 with 4.
	 */
	public boolean isLeftPage(int p) {
		return p % 2 == 1;
	}

	/**
	 * After a page change, a two-page view wider than the scroll pane in zoom mode 0 shows the
	 * side of the page: left pages scroll to the left edge and right pages to the middle.
	 */
	protected void onPageChanged(PDFViewerBean bv, int zpg) {
		JScrollPane scrollPane = bv.getScrollPane();
		if (bv.getZoomMode() == PDFViewerBean.ZOOMMODE_NORMAL && scrollPane.getHorizontalScrollBar().isVisible()) {
			// isLeftPage takes a 1-based number, so the 0-based zpg is moved up by one: zpg 0 is
			// page 1, a left page in the default pairing.
			if (isLeftPage(zpg + 1)) {
				scrollPane.getHorizontalScrollBar().setValue(0);
			} else {
				int max = scrollPane.getHorizontalScrollBar().getMaximum();
				// Half the bar's maximum is about half the width of the view component, the middle
				// of a two-page row.
				scrollPane.getHorizontalScrollBar().setValue(max / 2);
			}
		}
	}

	/**
	 * Brings the point x, y of the page (in page units, scaled by the page's scale into view
	 * coordinates) into view; an axis scrolls only when the point lies outside the visible part.
	 * The move is immediate also when zanimate is set.
	 */
	protected void scrollToLocation(PdfConstants page, JScrollPane scrollPane, int x, int y, boolean zanimate) {
		if (page == null)
			return;

		// Page units scale into view pixels and are offset by the page view's position: with getX
		// 20, scale 1.5 and x 100, the view x is 170.
		int xCoord = page.getX() + (int) (x * page.getScale());
		int yCoord = page.getY() + (int) (y * page.getScale());

		Rectangle visible = scrollPane.getViewport().getViewRect();
		// Setting the bar to the coordinate puts the point at the top or left edge of the view; a
		// point already visible, edges included, leaves that axis still.
		if (yCoord < (int) visible.getY() || yCoord > (int) visible.getMaxY()) {
			scrollPane.getVerticalScrollBar().setValue(yCoord);
		}
		if (xCoord < (int) visible.getX() || xCoord > (int) visible.getMaxX()) {
			scrollPane.getHorizontalScrollBar().setValue(xCoord);
		}
	}

	/**
	 * Scrolls both bars so that the point x, y of the page shows h_gap, v_gap from the top-left
	 * corner of the view.
	 */
	protected void jumpToLocation(PdfConstants page, JScrollPane scrollPane, int x, int y, int h_gap, int v_gap) {
		if (page == null)
			return;

		// The gaps are taken off before the cast, so the point lands h_gap and v_gap inside the
		// view's corner; values past the bar's range are clamped by the bar's model.
		int xCoord = page.getX() + (int) (x * page.getScale() - h_gap);
		int yCoord = page.getY() + (int) (y * page.getScale() - v_gap);

		scrollPane.getVerticalScrollBar().setValue(yCoord);
		scrollPane.getHorizontalScrollBar().setValue(xCoord);
	}

	/**
	 * Fit zoom of one page: its display size, turned for odd quarter rotations, plus the layout's
	 * gaps and the page view's insets.
	 */
	protected double computeSinglePageFitZoom(PDFViewerBean bv, int zpg) {
		Container panel = bv.getRootPane().getContentPane();
		// zpg must be a valid component index; out of range throws before any cast.
		if (zpg < 0 || zpg >= panel.getComponentCount())
			throw new IllegalArgumentException("Invalid page index");

		PageView pv = (PageView) panel.getComponent(zpg);
		IPDFPage p = pv.getPage();
		double pageWidth = p.getDisplayWidth();
		double pageHeight = p.getDisplayHeight();
		// The view's rotation in radians is rounded to whole degrees, so π/2 with float error
		// still gives 90 and swaps width and height: a 612 by 792 page turned a quarter is fitted
		// as 792 wide.
		int rotation = (int) Math.floor(0.5 + pv.getRotation() / Math.PI * 180);
		if (rotation % 180 != 0) {
			pageWidth = p.getDisplayHeight();
			pageHeight = p.getDisplayWidth();
		}

		SpacedLayout lm = (SpacedLayout) panel.getLayout();
		Insets insets = pv.getInsets();
		// Gaps count twice, one on each side of the page, plus the view's own left and right
		// insets.
		int hInset = lm.getHorizontalGap() * 2 + insets.left + insets.right;
		int vInset = lm.getVerticalGap() * 2 + insets.top + insets.bottom;
		return computeFitZoom(bv, zpg, pageWidth * PdfConstants.baseScale, pageHeight * PdfConstants.baseScale, hInset, vInset);
	}

	/**
	 * Fit zoom of the row of two pages that holds page zpg: both widths side by side, the taller
	 * height, with three gaps across (both edges and between the pages).
	 */
	protected double computeFitZoom(PDFViewerBean bv, int zpg, PageLayoutMode mode) {
		Container panel = bv.getRootPane().getContentPane();
		if (zpg < 0 || zpg >= panel.getComponentCount())
			throw new IllegalArgumentException("Invalid page index");

		// PageLayoutMode takes 1-based numbers, hence zpg + 1; the two indexes are the first and
		// second page of zpg's row.
		PageView pv1 = (PageView) panel.getComponent(mode.getFirstPageIndex(zpg + 1));
		PageView pv2 = (PageView) panel.getComponent(mode.getSecondPageIndex(bv, zpg + 1));

		double w1 = pv1.getPage().getDisplayWidth();
		double h1 = pv1.getPage().getDisplayHeight();
		if ((int) Math.floor(0.5 + pv1.getRotation() / Math.PI * 180) % 180 != 0) {
			double t = w1;
			w1 = h1;
			h1 = t;
		}
		double w2 = pv2.getPage().getDisplayWidth();
		double h2 = pv2.getPage().getDisplayHeight();
		if ((int) Math.floor(0.5 + pv2.getRotation() / Math.PI * 180) % 180 != 0) {
			double t = w2;
			w2 = h2;
			h2 = t;
		}

		SpacedLayout lm = (SpacedLayout) panel.getLayout();
		Insets insets1 = pv1.getInsets();
		Insets insets2 = pv2.getInsets();
		// Three horizontal gaps (left edge, between the pages, right edge); vertically only the
		// larger pair of insets counts, as the pages sit in one row.
		int hInset = insets1.left + insets1.right + insets2.left + insets2.right + lm.getHorizontalGap() * 3;
		int vInset = Math.max(insets1.top + insets1.bottom, insets2.top + insets2.bottom) + lm.getVerticalGap() * 2;
		return computeFitZoom(bv, zpg, (w1 + w2) * PdfConstants.baseScale, Math.max(h1, h2) * PdfConstants.baseScale, hInset, vInset);
	}

	/**
	 * pageWidth and pageHeight are in pixels at zoom 100; the insets are the fixed margins of
	 * each axis. Zoom mode 1 fits the whole page, the others fit the width. A page that comes to
	 * fit or overflow changes whether the vertical scroll bar shows, and so the usable width: the
	 * zoom is then worked out again for the width the bar leaves.
	 */
	protected double computeFitZoom(PDFViewerBean bv, int zpg, double pageWidth, double pageHeight, int hInset, int vInset) {
		JScrollPane scrollPane = bv.getScrollPane();
		Dimension viewSize = scrollPane.getViewport().getExtentSize();
		// Scale per axis from the room left after insets: an extent 1000 wide, hInset 40 and a
		// page 800 pixels wide at zoom 100 give horz 1.2, a zoom of 120.
		double horz = (viewSize.width - hInset) / pageWidth;
		double vert = (viewSize.height - vInset) / pageHeight;

		double zoom = horz * 100;
		if (bv.getZoomMode() == PDFViewerBean.ZOOMMODE_FITPAGE)
			zoom = Math.min(horz, vert) * 100;

		// computeLayoutSize is the subclass's, so the prediction follows that mode's own layout.
		Dimension docSize = computeLayoutSize(bv, zpg, zoom);
		boolean vscrollVisible = scrollPane.getVerticalScrollBar().isVisible();
		boolean hscrollVisible = scrollPane.getHorizontalScrollBar().isVisible();
		if (!vscrollVisible && docSize.height > viewSize.height) {
			// The bar is about to appear: its preferred width comes off the view (1000 less 16
			// leaves 984) and the width scale is worked out again.
			viewSize.width -= scrollPane.getVerticalScrollBar().getPreferredSize().width;
			horz = (viewSize.width - hInset) / pageWidth;
			// In mode 2, a page that fits in height once the bar's room is left uses the height
			// scale, so that no bar is needed.
			if (bv.getZoomMode() == PDFViewerBean.ZOOMMODE_FITWIDTH && computeLayoutSize(bv, zpg, horz * 100).height < viewSize.height)
				horz = vert;
		} else if (vscrollVisible && docSize.height < viewSize.height) {
			// The bar is about to go away, so its width is given back to the view before the width
			// scale is recomputed.
			viewSize.width += scrollPane.getVerticalScrollBar().getPreferredSize().width;
			horz = (viewSize.width - hInset) / pageWidth;
			if (bv.getZoomMode() == PDFViewerBean.ZOOMMODE_FITWIDTH && computeLayoutSize(bv, zpg, horz * 100).height > viewSize.height)
				horz = vert;
		}

		// A horizontal bar that would go away gives its height back to the vertical fit.
		if (hscrollVisible && docSize.width < viewSize.width) {
			viewSize.height += scrollPane.getHorizontalScrollBar().getPreferredSize().height;
			vert = (viewSize.height - vInset) / pageHeight;
		}

		// Fit page takes the smaller scale so both axes fit; other modes return the width scale,
		// which FITWIDTH may have replaced by the height scale above.
		if (bv.getZoomMode() == PDFViewerBean.ZOOMMODE_FITPAGE)
			return Math.min(horz, vert) * 100;
		return horz * 100;
	}
}
