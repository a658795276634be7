/*
 * Exposes PDFViewerBean operations through static methods, most of which take the bean as their
 * first argument and forward one call to it. Only hasPageGraphics checks for a null bean; the
 * others dereference it directly.
 */
package com.solvalio.pdfViewer;

import com.solvalio.pdf.viewer.MagnifyRectTool;
import com.solvalio.pdfViewer.layout.PageLayoutBase;

/**
 * Static helpers that forward to PDFViewerBean functionality.
 */
public class PDFViewerBeanHelper {

	public static void runStaticAction(int i) {
		PDFViewerBean.runStaticAction(i);
	}

	public static PageLayoutBase getPageModeObject(PDFViewerBean pdfViewerBean) {
		return pdfViewerBean.getPageModeObj();
	}

	public static void repaintPages(PDFViewerBean pdfViewerBean) {
		pdfViewerBean.repaintPages();
	}

	public static void selectTool(PDFViewerBean pdfViewerBean, String toolName) {
		pdfViewerBean.selectTool(null, toolName);
	}

	public static boolean isToolActive(PDFViewerBean pdfViewerBean) {
		return pdfViewerBean.isToolActive();
	}

	public static void setFlag(PDFViewerBean pdfViewerBean, boolean scanflag) {
		pdfViewerBean.setFlag(scanflag);
	}

	public static void setPageIndex(PDFViewerBean pdfViewerBean, int pageIndex) {
		pdfViewerBean.setPageIndex(pageIndex);
	}

	public static double getZoomFactor(PDFViewerBean pdfViewerBean) {
		return pdfViewerBean.getZoomFactor();
	}

	public static MagnifyRectTool getMagRectToolOf(PDFViewerBean pdfViewerBean) {
		return pdfViewerBean.getMagRectTool();
	}

	/**
	 * The second argument is the receiver: pdfBean2 is asked to link to pdfViewerBean, so swapping
	 * the arguments changes which bean does the linking.
	 */
	public static void linkViewers(PDFViewerBean pdfViewerBean, PDFViewerBean pdfBean2) {
		pdfBean2.linkViewer(pdfViewerBean);
	}

	public static void closeChildren(PDFViewerBean pdfViewerBean) {
		pdfViewerBean.closeChildren();
	}

	public static void resetTool(PDFViewerBean pdfViewerBean) {
		pdfViewerBean.toolReset();
	}

	public static String getDefaultToolName(PDFViewerBean pdfViewerBean) {
		return pdfViewerBean.getDefaultTool();
	}

	public static void releaseGraphics(PDFViewerBean pdfViewerBean) {
		pdfViewerBean.releaseGraphics();
	}

	/**
	 * Returns false for a null bean instead of throwing, so callers may pass a viewer that may be
	 * absent.
	 */
	public static boolean hasPageGraphics(PDFViewerBean pdfViewerBean) {
		if (pdfViewerBean == null)
			return false;

		return pdfViewerBean.hasPageGraphics();
	}

	/**
	 * Navigates to pageno before asking the page layout object for its fit zoom, so the result
	 * reflects the viewer's state after the move. The viewer stays on that page once the call
	 * returns.
	 */
	public static double computeScaleForPage(PDFViewerBean pdfViewerBean, int pageno) {
		pdfViewerBean.gotoPage(pageno, true);
		return pdfViewerBean.getPageModeObj().getFitZoom(pdfViewerBean, 0);
	}

}
