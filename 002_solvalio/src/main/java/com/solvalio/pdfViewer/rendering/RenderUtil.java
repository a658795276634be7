/*
 * Prepares a document for painting by reloading the content of each page in turn.
 */
package com.solvalio.pdfViewer.rendering;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.util.DebugLog;

/**
 * Helps render the pages of a document outside a viewer.
 */
public class RenderUtil {

	/**
	 * Reads the content of every page of the document anew, so that what is painted next is what
	 * the pages hold now (also what was just drawn into them), and so that a page whose content
	 * cannot be read fails here with its exception rather than painting blank. A failure is logged
	 * under the context name before it is thrown.
	 */
	public static void prepareDocument(PdfResources doc, String context) throws PDFException {
		for (int i = 0; i < doc.getPageCount(); i++) {
			try {
				// The cache is flushed before the content list is read, so the list comes from the
				// page as it is now.
				doc.getPdfPage(i).flushCache();
				doc.getPdfPage(i).getContentList();
			} catch (PDFException e) {
				DebugLog.log(context + ": page " + (i + 1) + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				// The exception is rethrown at once, so pages after the failing one are not
				// prepared. The log numbers pages from 1.
				throw e;
			}
		}
	}
}
