package com.solvalio.dither;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.PDFException;

/**
 * A mark written into the content of the pages of a document.
 */
public interface Watermark {

	/**
	 * Writes the mark into the page's content, over what the page shows.
	 */
	public void drawWatermark(PdfPage page) throws PDFException;
}
