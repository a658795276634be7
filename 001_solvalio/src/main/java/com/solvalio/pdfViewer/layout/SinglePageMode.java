/*
 * Shows one page at a time through a SinglePageLayoutManager, which is the content pane's layout,
 * and moves one page per step. Zoom fitting uses the base class's computeFitWidthZoom, which calls
 * back into computePageSize here to size a page at a trial zoom.
 */
package com.solvalio.pdfViewer.layout;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

public class SinglePageMode extends PageViewMode {
	@Override
	public int getPageMode() {
		return 1;
	}

	@Override
	public void showPage(PDFViewerBean pdfViewer, int pageIndex) {
		// Assumes the content pane's layout is a SinglePageLayoutManager; any other layout gives a
		// ClassCastException.
		Container c = pdfViewer.getRootPane().getContentPane();
		SinglePageLayoutManager layout = (SinglePageLayoutManager) c.getLayout();
		layout.showPage(c, pageIndex, false);
		c.doLayout();
	}

	@Override
	public int getPageStep() {
		return 1;
	}
	
	@Override
	public void scrollToPoint(PDFViewerBean pdfViewerBean, int page, int x, int y) {
		Container PDFContainer = pdfViewerBean.getRootPane().getContentPane();
		SinglePageLayoutManager layout = (SinglePageLayoutManager)PDFContainer.getLayout();
		// The page is switched and laid out at once, so its component already has its location
		// when scrollPageToPoint reads it.
		if (page != layout.getVisiblePageIndex(PDFContainer)){
			layout.showPage(PDFContainer, page, false);
			layout.layoutContainer(PDFContainer);
		}
		
		scrollPageToPoint((PdfConstants) pdfViewerBean.getRootPane().getContentPane().getComponent(page), pdfViewerBean.getScrollPane(), x, y);
		
	}

	@Override
	public void ensurePageShown(PDFViewerBean pdfViewerBean, int page, int x, int y) {
		Container PDFContainer = pdfViewerBean.getRootPane().getContentPane();
		SinglePageLayoutManager layout = (SinglePageLayoutManager)PDFContainer.getLayout();
		if (page != layout.getVisiblePageIndex(PDFContainer)){
			layout.showPage(PDFContainer, page, false);
			layout.layoutContainer(PDFContainer);
		}
	}

	@Override
	public int getCurrentPageNumber(PDFViewerBean pdfViewer, int pageIndex) {
		Container PDFContainer = pdfViewer.getRootPane().getContentPane();
		SinglePageLayoutManager layout = (SinglePageLayoutManager)PDFContainer.getLayout();
		return layout.getVisiblePageIndex(PDFContainer) + 1;
	}

	@Override
	public double getZoomForPage(PDFViewerBean pdfViewer, int pageIndex) {
		return computeFitWidthZoom(pdfViewer, pageIndex);
	}

	@Override
	protected Dimension computePageSize(PDFViewerBean pdfViewer, int pageIndex, double zoom) {
		double horz = 0;
		double vert = 0;
		
		SpacedLayout layout = (SpacedLayout) pdfViewer.getRootPane().getContentPane().getLayout();
		PageView page = (PageView) pdfViewer.getRootPane().getContentPane().getComponent(pageIndex);
		
		IPDFPage pdfPage = page.getPage();
		double pageWidth = pdfPage.getDisplayWidth();
		double pageHeight = pdfPage.getDisplayHeight();
		
		int rotation = (int) Math.floor(page.getRotation() / Math.PI * 180 + 0.5) % 180;
		if (rotation != 0) {
			// Landscape or portrait orientation so completely swap the width and height
			pageWidth = pdfPage.getDisplayHeight();
			pageHeight = pdfPage.getDisplayWidth();
		}
		
		horz = pageWidth * PdfConstants.baseScale;
		vert = pageHeight * PdfConstants.baseScale;
		Insets insets = page.getInsets();
		return new Dimension((int)(horz * zoom / 100 + layout.getHorizontalGap() * 2 + (insets.left + insets.right)), (int)(vert * zoom / 100 + layout.getVerticalGap() * 2 + (insets.top + insets.bottom)));
	}

	@Override
	public boolean pageSizesDiffer(PDFViewerBean pdfViewer,	int fromPageIndex, int toPageIndex) {
		// Only zoom modes 2 and 1 with two different indices can return true. The check compares
		// the two page views' current sizes, not sizes computed for a zoom.
		if ((pdfViewer.getZoomMode() == 2 || pdfViewer.getZoomMode() == 1) && fromPageIndex != toPageIndex) {
			if (!pdfViewer.getPageView(fromPageIndex).getSize().equals(pdfViewer.getPageView(toPageIndex).getSize())) {
				return true;
			}
		}
		return false;
	}
}
