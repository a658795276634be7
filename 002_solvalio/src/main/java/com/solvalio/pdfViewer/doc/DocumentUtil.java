/*
 * Static helpers the viewer uses on a PDFDocumentImpl: passing its licence state to LayerRegistry
 * and reading a page label, with read errors turned into null.
 */
package com.solvalio.pdfViewer.doc;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.layers.LayerRegistry;

/**
 * What the viewer sets on and asks of the documents it opens.
 */
public class DocumentUtil {

	/**
	 * Registers the licence state of the viewer that opened the document: the document is shown
	 * in the evaluation mode unless the state is that of the validated licence.
	 */
	public static void setLicenseState(PDFDocumentImpl document, int licenseState) {
		LayerRegistry.register(document, licenseState);
	}

	/**
	 * The label the document's PageLabels give a page, or null when they give it none.
	 */
	public static String getPageLabel(PDFDocumentImpl document, int pageIndex) {
		try {
			return document.readPageLabel(pageIndex);
		} catch (PDFException e) {
			return null;
		}
	}
}
