/*
 * Adds new content streams to a page and makes sure the page has resources of its own for them.
 * The class has only static helpers, so its constructor is private.
 */
package com.solvalio.graphics;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.resources.PageResources;

/**
 * Content streams written onto a page beside the ones it has, and the names of the page's
 * resources that they use.
 */
public class ContentStreams {
	private ContentStreams() {
	}

	/**
	 * A new, empty content stream put last in the page's /Contents, so that what is written into
	 * it is drawn over the page's content.
	 */
	public static ContentStream createStream(PdfPage page) throws PDFException {
		ContentStream stream = new ContentStream();
		// The stream is added through the page into its /Contents, which getOrCreateContents makes
		// when the page has none.
		page.addReference(page.getOrCreateContents(), stream);
		return stream;
	}

	/**
	 * The resources of the page, with a /Resources dictionary of its own (made from those it
	 * inherits when it has none), so that what the new streams use is named there.
	 */
	public static PageResources getPageResources(PdfPage page) throws PDFException {
		page.resourceNames.ensureResources(page.getPageDictionary(), true);
		return page.resourceNames;
	}
}
