/*
 * Adapts a page to IFlattener, so code handed only that interface draws each widget through the
 * page it was made for.
 */
package com.solvalio.graphics.dither;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.IFlattener;
import com.solvalio.pdf.annotations.appearance.FormWidget;

/**
 * Flattens the form widgets of an editor's page: a widget asked to flatten itself is drawn into
 * the page's content and taken off the page (PdfPage.drawWidget).
 */
public class AnnotationHelper implements IFlattener {
	private PdfPage page;

	public AnnotationHelper(PdfPage page) {
		this.page = page;
	}

	/**
	 * Hands the widget straight to the page, and any PDFException from drawing goes to the caller.
	 */
	public void flattenWidget(FormWidget widget) throws PDFException {
		page.drawWidget(widget);
	}
}
