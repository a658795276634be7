package com.solvalio.pdfViewer;

import com.solvalio.pdf.PDFException;

/**
 * Handles a viewer's request to open a file (its open button or PDFViewerBean.openFile). The
 * viewer is its own opener unless the host sets another one with setPDFOpener.
 */
public interface IPDFOpener {
	/**
	 * Asks for a document and loads it into the viewer.
	 */
	void openFile(PDFViewerBean viewer) throws PDFException;
}
