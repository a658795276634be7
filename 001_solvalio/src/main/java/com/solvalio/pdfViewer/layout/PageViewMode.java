/*
 * Holds the scrolling and zoom arithmetic shared by the viewer's page display modes; subclasses
 * decide how pages are shown and how big a page is at a given zoom. computeFitWidthZoom and
 * computeSpreadZoom gather the unscaled size of one page or a two-page spread, plus insets and
 * layout gaps, and pass them to computeFitZoom. computeFitZoom divides the viewport by that size,
 * then corrects for scroll bars that would appear or vanish at the new zoom, checking with the
 * subclass's computePageSize. The content pane's components are cast to PageView and its layout to
 * SpacedLayout.
 */
package com.solvalio.pdfViewer.layout;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JScrollPane;

/**
 * A base class defining the services used in various viewing modes of the bean.
 */
public abstract class PageViewMode {
	abstract public int getPageMode();
	
	abstract public void showPage(PDFViewerBean pdfViewer, int pageIndex);
	
	abstract public int getCurrentPageNumber(PDFViewerBean pdfViewer, int pageIndex);

	abstract public int getPageStep();
	
	abstract public void scrollToPoint(PDFViewerBean pdfViewerBean, int page, int x, int y);
	
	abstract public void ensurePageShown(PDFViewerBean pdfViewerBean, int page, int x, int y);

	abstract public double getZoomForPage(PDFViewerBean pdfViewer, int pageIndex);

	abstract protected Dimension computePageSize(PDFViewerBean pdfViewer, int pageIndex, double zoom);
	
	abstract public boolean pageSizesDiffer(PDFViewerBean pdfViewer, int fromPageIndex, int toPageIndex);
	
	/**
	 * Converts a point from page coordinates to container coordinates using the page's position
	 * and scale. Each scroll bar moves only when the point lies outside the visible rectangle on
	 * its axis, so a point already in view causes no jump.
	 */
	protected void scrollPageToPoint(PdfConstants pv, JScrollPane scrollPane, int x, int y) {
		if (pv == null)
			return;
		
		int xCoord = pv.getX() + (int)(x * pv.getScale());
		int yCoord = pv.getY() + (int)(y * pv.getScale());
		
		Rectangle visible = scrollPane.getViewport().getViewRect();
		if (yCoord < (int)visible.getY() || yCoord > (int)visible.getMaxY()) {
			scrollPane.getVerticalScrollBar().setValue(yCoord);
		}
		
		if (xCoord < (int)visible.getX() || xCoord > (int)visible.getMaxX()) {
			scrollPane.getHorizontalScrollBar().setValue(xCoord);
		}
	}

	/**
	 * Unlike scrollPageToPoint, this always moves both bars and places the point offsetX and
	 * offsetY pixels from the viewport's top-left corner. For example, a page at y 40 with scale
	 * 2, y 100 and offsetY 50 gives 40+150 = 190.
	 */
	protected void scrollPageWithOffset(PdfConstants pv, JScrollPane scrollPane, int x, int y, int offsetX, int offsetY) {
		if (pv == null)
			return;
		
		int xCoord = pv.getX() + (int)(x * pv.getScale() - offsetX);
		int yCoord = pv.getY() + (int)(y * pv.getScale() - offsetY);
		
		scrollPane.getVerticalScrollBar().setValue(yCoord);
		scrollPane.getHorizontalScrollBar().setValue(xCoord);
	}
	
	/**
	 * Returns a percentage: the viewport extent minus the insets, divided by the page size. A
	 * viewport 820 wide, inset 20 and page width 800 give 100. Zoom mode 1 takes the smaller of
	 * the width and height ratios; any other mode takes the width ratio.
	 */
	protected double computeFitZoom(PDFViewerBean pdfViewer, int pageIndex, double pageWidth, double pageHeight, int maxHorizontalInset, int maxVerticalInset) {
		Dimension viewSize = pdfViewer.getScrollPane().getViewport().getExtentSize();
		double horz = (viewSize.width - maxHorizontalInset) /  pageWidth;
		double vert = (viewSize.height - maxVerticalInset) / pageHeight;
		
		double zoom = horz * 100;
		if (pdfViewer.getZoomMode() == 1)
			zoom = Math.min(horz, vert) * 100;
		
		Dimension docSize = computePageSize(pdfViewer, pageIndex, zoom);
		boolean vscrollVisible = pdfViewer.getScrollPane().getVerticalScrollBar().isVisible();
		boolean hscrollVisible = pdfViewer.getScrollPane().getHorizontalScrollBar().isVisible();
		// A hidden vertical bar will appear once the page is taller than the viewport, so the
		// width ratio is recomputed without the bar's width. In zoom mode 2 the page may then fit
		// in height after all, and the height ratio is used instead.
		if (!vscrollVisible && docSize.height > viewSize.height) {
			viewSize.width -= pdfViewer.getScrollPane().getVerticalScrollBar().getPreferredSize().width;
			horz = (viewSize.width - maxHorizontalInset) /  pageWidth;
			if (pdfViewer.getZoomMode() == 2) {
				docSize = computePageSize(pdfViewer, pageIndex, horz * 100);
				if (docSize.height < viewSize.height) {
					// Fall back to the height-based scale
					horz = vert;
				}
			}
		} else if (vscrollVisible && docSize.height < viewSize.height) {
			// The opposite case: a visible bar that will no longer be needed gives its width back
			// before the ratio is recomputed.
			viewSize.width += pdfViewer.getScrollPane().getVerticalScrollBar().getPreferredSize().width;
			horz = (viewSize.width - maxHorizontalInset) /  pageWidth;
			if (pdfViewer.getZoomMode() == 2) {
				docSize = computePageSize(pdfViewer, pageIndex, horz * 100);
				if (docSize.height > viewSize.height) {
					// Fall back to the height-based scale
					horz = vert;
				}
			}
		}
		
		// A horizontal bar that will disappear gives its height back to the height ratio.
		if (hscrollVisible && docSize.width < viewSize.width) {
			viewSize.height += pdfViewer.getScrollPane().getHorizontalScrollBar().getPreferredSize().height;
			vert = (viewSize.height - maxVerticalInset) /  pageHeight;
		}
		
		if (pdfViewer.getZoomMode() == 1)
			return Math.min(horz, vert) * 100;
		return horz * 100;
	}

	protected double computeFitWidthZoom(PDFViewerBean pdfViewer, int pageIndex) {
		int pages = pdfViewer.getRootPane().getContentPane().getComponentCount();
		if (pageIndex < 0 || pageIndex >= pages)
			throw new IllegalArgumentException("Invalid page index");
		
		PageView page = (PageView) pdfViewer.getRootPane().getContentPane().getComponent(pageIndex);
		
		IPDFPage pdfPage = page.getPage();
		double pageWidth = pdfPage.getDisplayWidth();
		double pageHeight = pdfPage.getDisplayHeight();
		
		// Rounds the rotation from radians to whole degrees modulo 180. Rotations of 90 or 270
		// degrees give a nonzero value and swap the page's sides; 0 or 180 degrees give zero and
		// leave them as they are.
		int rotation = (int) Math.floor(page.getRotation() / Math.PI * 180 + 0.5) % 180;
		if (rotation != 0) {
			// Landscape or portrait orientation so completely swap the width and height
			pageWidth = pdfPage.getDisplayHeight();
			pageHeight = pdfPage.getDisplayWidth();
		}		

		// In ContinuousPageMode the widest page of the whole document sets the width, with rotated
		// pages measured by their displayed height, so one zoom fits every page.
		if (this instanceof ContinuousPageMode) {
			for (int i = 0; i < pdfViewer.getRootPane().getContentPane().getComponentCount(); i++) {
				PageView otherPage = (PageView) pdfViewer.getRootPane().getContentPane().getComponent(i);				
				rotation = (int) Math.floor(otherPage.getRotation() / Math.PI * 180 + 0.5) % 180;
				if (rotation != 0) {
					// Rotated page: its height is its displayed width
					pageWidth = Math.max(pageWidth, otherPage.getPage().getDisplayHeight());
				} else {
					pageWidth = Math.max(pageWidth, otherPage.getPage().getDisplayWidth());
				}
			}
		}
		
		double horz = pageWidth * PdfConstants.baseScale;
		double vert = pageHeight * PdfConstants.baseScale; 
		
		SpacedLayout layout = (SpacedLayout) pdfViewer.getRootPane().getContentPane().getLayout();
		// Two outer gaps plus this page's insets, the same amounts SinglePageMode.computePageSize
		// adds to a page's size.
		int maxHorizontalInset = layout.getHorizontalGap() * 2;
		int maxVerticalInset = layout.getVerticalGap() * 2;
		Insets insets = page.getInsets();
		maxHorizontalInset += insets.left + insets.right;
		maxVerticalInset += insets.top + insets.bottom;

		return computeFitZoom(pdfViewer, pageIndex, horz, vert, maxHorizontalInset, maxVerticalInset);
	}

	/**
	 * Acts only in zoom mode 0 with a horizontal bar showing. An odd pageIndex, the right page of
	 * a spread, scrolls to half the bar's maximum, and an even one to the left edge; pageIndex 3
	 * gives (3+1)%2 == 0 and lands at max/2.
	 */
	protected void alignHorizontalScroll(PDFViewerBean pdfViewer, int pageIndex) {
		if (pdfViewer.getZoomMode() == 0 && pdfViewer.getScrollPane().getHorizontalScrollBar().isVisible()) {
			if ((pageIndex + 1) % 2 == 0) {
				int max = pdfViewer.getScrollPane().getHorizontalScrollBar().getMaximum();
				pdfViewer.getScrollPane().getHorizontalScrollBar().setValue(max/2);
			} else {
				pdfViewer.getScrollPane().getHorizontalScrollBar().setValue(0);
			}
		}
	}

	protected double computeSpreadZoom(PDFViewerBean pdfViewer, int pageIndex) {
		int pages = pdfViewer.getRootPane().getContentPane().getComponentCount();
		if (pageIndex < 0 || pageIndex >= pages)
			throw new IllegalArgumentException("Invalid page index");
		
		// Rounds down to the spread's left page, as PageSpreadLayout.showPages does, so pageIndex
		// 5 measures pages 4 and 5.
		int index = (pageIndex / 2) * 2;
		
		PageView page1 = (PageView) pdfViewer.getRootPane().getContentPane().getComponent(index);
		
		IPDFPage pdfPage1 = page1.getPage();
		double pageWidth1 = pdfPage1.getDisplayWidth();
		double pageHeight1 = pdfPage1.getDisplayHeight();
		
		PageView page2 = null;
		if (index + 1 < pdfViewer.getRootPane().getContentPane().getComponentCount())
			page2 = (PageView) pdfViewer.getRootPane().getContentPane().getComponent(index + 1);
		else
			// 2nd page of spread didn't exist, so just use the first page as a copy
			page2 = page1;
		
		IPDFPage pdfPage2 = page2.getPage();
		double pageWidth2 = pdfPage2.getDisplayWidth();
		double pageHeight2 = pdfPage2.getDisplayHeight();
		double pageWidth = 0;
		double pageHeight = 0;
		
		int rotation = (int) Math.floor(page1.getRotation() / Math.PI * 180 + 0.5) % 180;
		if (rotation != 0) {
			// Landscape or portrait orientation so completely swap the width and height
			pageWidth1 = pdfPage1.getDisplayHeight();
			pageHeight1 = pdfPage1.getDisplayWidth();
		}

		rotation = (int) Math.floor(page2.getRotation() / Math.PI * 180 + 0.5) % 180;
		// A rotated second page contributes its display height to the width and its display width
		// to the height.
		if (rotation != 0) {
			// Landscape or portrait orientation so completely swap the width and height
			pageWidth = pageWidth1 + pageHeight2;
			pageHeight = Math.max(pageHeight1, pageWidth2);
		} else {
			pageWidth = pageWidth1 + pageWidth2;
			pageHeight = Math.max(pageHeight1, pageHeight2);
		}
		
		double horz = pageWidth * PdfConstants.baseScale;
		double vert = pageHeight * PdfConstants.baseScale; 
		
		Insets insets1 = page1.getInsets();
		Insets insets2 = page2.getInsets();
		
		// Horizontal insets of both pages add up because the pages sit side by side; vertically,
		// only the larger pair counts.
		int maxHorizontalInset = insets1.left + insets1.right + insets2.left + insets2.right;
		int maxVerticalInset = Math.max(insets1.top + insets1.bottom, insets2.top + insets2.bottom);
		
		SpacedLayout layout = (SpacedLayout) pdfViewer.getRootPane().getContentPane().getLayout();
		// Three gaps in all, one beyond each outer edge and one between the pages, matching where
		// PageSpreadLayout places them.
		maxHorizontalInset += layout.getHorizontalGap() * 2 + layout.getHorizontalGap();
		maxVerticalInset += layout.getVerticalGap() * 2;
		
		return computeFitZoom(pdfViewer, pageIndex, horz, vert, maxHorizontalInset, maxVerticalInset);
	}
}
