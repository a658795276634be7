/*
 * Adapts a PDF document to AWT printing: each page gets the job's default format stretched to the
 * full sheet, and the document itself renders every page.
 */
package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.dom.IPDFDocument;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

public class DocumentPageable implements Pageable {
	private IPDFDocument document;
	private PrinterJob printJob;

	public DocumentPageable(PrinterJob pj, IPDFDocument doc) {
		printJob = pj;
		document = doc;
	}

	public PageFormat getPageFormat(int pageIndex) {
		PageFormat pf = printJob.defaultPage();
		Paper p = pf.getPaper();
		/*
		 * Use the whole paper as the imageable area.
		 */
		p.setImageableArea(0, 0, p.getWidth(), p.getHeight());
		pf.setPaper(p);
		// validatePage may shrink the full-sheet imageable area to what the current printer
		// supports.
		return printJob.validatePage(pf);
	}

	public int getNumberOfPages() {
		return document.getPageCount();
	}

	public Printable getPrintable(int pageIndex)
			throws IndexOutOfBoundsException {
		// pageIndex is ignored; the same document is returned for every index.
		return document;
	}
}
