/*
 * Wraps a viewer whose document is a portfolio and shows or hides the attachments pane for it;
 * construction refuses any other document.
 */
package com.solvalio.pdfViewer.panels.impl;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;

/**
 * Shows a PDF portfolio (a document whose catalog has a /Collection): its pages are only a cover
 * sheet, its content is the files embedded in it, so the viewer opens the attachments pane that
 * lists them.
 */
public class PortfolioHandler {
	private final PDFViewerBean viewer;

	/**
	 * @throws PDFException when the viewer's document is not a portfolio or its catalog cannot
	 *             be read
	 */
	public PortfolioHandler(PDFViewerBean viewer) throws PDFException {
		// A document that is not a PDFDocumentImpl is refused before the cast, and so is one that
		// is not a portfolio.
		if (!(viewer.getDocument() instanceof PDFDocumentImpl) || !((PDFDocumentImpl) viewer.getDocument()).isPortfolio())
			throw new PDFException("The document is not a portfolio"); //$NON-NLS-1$
		this.viewer = viewer;
	}

	/**
	 * Opens the pane that lists the files of the portfolio.
	 */
	public void show() {
		viewer.getAttachmentPanel().setPaneVisible(true);
	}

	/**
	 * Closes the files pane when it is still the one shown.
	 */
	public void close() {
		// Hiding only when this pane is selected leaves alone another pane the user has switched
		// to.
		if (viewer.getAttachmentPanel().isPaneSelected())
			viewer.getAttachmentPanel().setPaneVisible(false);
	}
}
