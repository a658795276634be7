/*
 * Opens a linked file at a destination, with fallback and new-window options, or a URL in a
 * viewer; both may throw PDFException.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.net.URL;

public interface BookmarkOptions {
	public void openFile(PDFViewerBean viewer, String file, String destination,
			int fallback, boolean newWindow) throws PDFException;
	
	public void openUrl(PDFViewerBean viewer, URL contextURL)
			throws PDFException;
}
