package com.solvalio.pdf;

import com.solvalio.pdf.dom.IPDFDocument;

/**
 * Told by a document each time it prints one of its pages, e.g. to show the progress of a print
 * job. A page may be reported more than once, as a printer job may render it more than once.
 */
public interface PrintListener {
	/**
	 * @param pageIndex the 0-based index of the page being printed
	 */
	public void pagePrinting(IPDFDocument doc, int pageIndex);
}
