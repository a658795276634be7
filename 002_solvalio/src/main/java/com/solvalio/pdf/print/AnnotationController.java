/*
 * Forwards page events to one MagnifierController that is created on the first show call and
 * reused afterwards. Until then, every other method does nothing and isActive returns false.
 * Refresh, invert and close events reach the controller only while it reports itself visible.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.views.PageViewManager;

public class AnnotationController {
	private final PDFViewerBean viewer;
	private final PageViewManager document;
	private MagnifierController session;

	public AnnotationController(PDFViewerBean viewer, PageViewManager document) {
		this.viewer = viewer;
		this.document = document;
	}

	public void show(PageView view) {
		if (session == null) {
			session = new MagnifierController(viewer, document);
		}
		session.showPage(view);

	}

	public void select(PageView view) {
		if (session != null) {
			session.onPageSelected(view);
		}

	}

	public void setEnabled(boolean enabled) {
		if (session != null) {
			session.setEnabled(enabled);
		}
	}

	public boolean isActive() {
		if (session != null) {
			return session.isVisible();
		} else {
			return false;
		}
	}

	public void cancel() {
		if (session != null) {
			session.hide();
		}
	}

	public void refresh(PageView view) {
		// isActive also covers the null case, because it returns false before the first show.
		if (isActive()) {
			session.onPageRefreshed(view);
		}
	}

	public void invert(PageView view) {
		if (isActive()) {
			session.onInvertChanged(view);
		}
	}

	public void close(PageView view) {
		if (isActive()) {
			session.onPageClosed(view);
		}
	}
}
