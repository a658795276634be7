package com.solvalio.pdfViewer.panels.comments;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdfViewer.PDFViewerBean;

public interface EmbeddedFileOpener {
	
	/**
	 * Opens an attached file from a PDF using the given viewer bean.
	 */
	public void openEmbeddedFile(IEmbeddedFile pdfAttachment, PDFViewerBean viewerBean);

}
