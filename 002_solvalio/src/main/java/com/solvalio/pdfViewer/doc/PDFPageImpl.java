package com.solvalio.pdfViewer.doc;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.page.PDFPage;

/**
 * A page of a document opened in the viewer.
 */
public class PDFPageImpl extends PDFPage {
	private int pageIndex;

	public PDFPageImpl(PDFDocumentImpl document, PdfDictionary pageDictionary, int pageIndex) throws PDFException {
		super(document, pageDictionary);
		this.pageIndex = pageIndex;
	}

	/**
	 * The index the page had when the document was read.
	 */
	@Override
	public int getPageIndex() {
		return pageIndex;
	}
}
