/*
 * Runs as a Runnable that posts itself again on the event thread: each run loads one page's
 * annotations and queues the next, and after the last page it fills the comment panel.
 */
package com.solvalio.pdf.viewer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.attachments.CommentTreePanel;

/**
 * Loads the annotations of a document's pages after the document is shown, one page for each
 * turn of the event thread so the viewer answers meanwhile, and then the comment panel. It stops
 * when the viewer's document changes.
 */
public class IncrementalLoader implements Runnable {
	private final PDFViewerBean viewer;
	private final IPDFDocument document;
	/**
	 * Page numbers run from 1 up to getPageCount, as the loop bound reads them.
	 */
	private int nextPage = 1;

	private IncrementalLoader(PDFViewerBean viewer) {
		this.viewer = viewer;
		this.document = viewer.getDocument();
	}

	/**
	 * Starts loading the annotations of the viewer's current document.
	 */
	public static void start(PDFViewerBean viewer) {
		if (viewer.getDocument() != null) {
			SwingUtilities.invokeLater(new IncrementalLoader(viewer));
		}
	}

	public void run() {
		// Compared by identity, so once another document is loaded the queued run ends the chain.
		if (viewer.getDocument() != document) {
			return;
		}

		// The page count is read on each turn, so the chain follows the viewer's current count.
		if (nextPage <= viewer.getPageCount()) {
			JComponent view = viewer.getPageView(nextPage);
			if (view instanceof PageView) {
				((PageView) view).loadAnnotations();
			}
			nextPage++;
			SwingUtilities.invokeLater(this);
			return;
		}

		CommentTreePanel commentPanel = (CommentTreePanel) viewer.getCommentPanel();
		commentPanel.setDocument(document, null);
		commentPanel.setActive(commentPanel.resolveActive(!commentPanel.isCommentsEmpty()));
	}
}
