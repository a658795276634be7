/*
 * A callback contract for a viewer's history. Each method receives the viewer concerned, so one
 * listener can serve several viewers. Its calls report recorded or revisited locations, requests
 * to step past either end, and the points before and after a document is set.
 */
package com.solvalio.pdfViewer.history;

import com.solvalio.pdfViewer.PDFViewerBean;

/**
 * Told of changes to a viewer's location history, and of requests to move past its ends to
 * another document.
 */
public interface HistoryListener {
	/**
	 * @param added whether a location was recorded (true) or the viewer moved back or forward in
	 *            the history (false)
	 */
	void locationChanged(PDFViewerBean viewer, boolean added);

	/**
	 * Going back at the start of the history asks for the previous document.
	 */
	void previousDocument(PDFViewerBean viewer);

	/**
	 * Going forward at the end of the history asks for the next document.
	 */
	void nextDocument(PDFViewerBean viewer);

	void beforeDocumentSet(PDFViewerBean viewer);

	void afterDocumentSet(PDFViewerBean viewer);
}
