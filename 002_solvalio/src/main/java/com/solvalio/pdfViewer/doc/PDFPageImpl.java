package com.solvalio.pdfViewer.doc;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.page.PDFPage;

/**
 * A page of a document opened in the viewer. Its content is read with the document's context, so
 * it belongs to the document's layers.
 */
public class PDFPageImpl extends PDFPage {
	private int pageIndex;

	public PDFPageImpl(PDFDocumentImpl document, PdfDictionary pageDictionary, int pageIndex) throws PDFException {
		super(document, pageDictionary);
		this.pageIndex = pageIndex;
		formContext = document.formContext;
	}

	/**
	 * The index the page had when the document was read.
	 */
	@Override
	public int getPageIndex() {
		return pageIndex;
	}
}
