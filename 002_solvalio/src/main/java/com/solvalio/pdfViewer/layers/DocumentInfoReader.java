/*
 * Loads a PDF's cross-reference data and trailer, follows Root to the catalogue and its Pages, and
 * returns the page count, the Info dictionary and the catalogue together as one DocumentInfoImpl.
 */
package com.solvalio.pdfViewer.layers;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.DocumentInfoImpl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the document information of a PDF from its trailer, without opening its pages.
 */
public class DocumentInfoReader {
	/**
	 * The class is for static use only.
	 */
	private DocumentInfoReader() {
	}

	public static DocumentInfo readInfo(InputStream input, IPassword password) throws PDFException {
		try {
			XRefDocumentLoader doc = new XRefDocumentLoader(input, password);
			PdfDictionary trailer = doc.getTrailer();

			PdfObject root = trailer.get("Root"); //$NON-NLS-1$
			// A Root that is missing or is not a dictionary fails as a PDFException.
			if (!(root instanceof PdfDictionary))
				throw new PDFException("The document has no catalog."); //$NON-NLS-1$
			PdfObject pages = ((PdfDictionary) root).get("Pages"); //$NON-NLS-1$
			PdfObject info = trailer.get("Info"); //$NON-NLS-1$

			// The count comes from the page tree; it is 0 when Pages is not a dictionary.
			int pageCount = pages instanceof PdfDictionary ? PdfUtil.toInt(((PdfDictionary) pages).get("Count")) : 0; //$NON-NLS-1$

			// Info is passed as null when it is missing or is not a dictionary.
			return new DocumentInfoImpl(pageCount, info instanceof PdfDictionary ? (PdfDictionary) info : null,
					(PdfDictionary) root);
		} catch (IOException e) {
			// Read errors from the loader surface as PDFException, so callers handle a single
			// exception type.
			throw new PDFException("Error reading PDF document."); //$NON-NLS-1$
		}
	}
}
