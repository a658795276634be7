/*
 * Exposes, as static methods, a page's content state and its font loading to the editor's graphic
 * elements, passing each call straight to the page.
 */
package com.solvalio.graphics;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.markup.paint.ContentState;

/**
 * What the editor's graphic elements take from a page that the page keeps to its package.
 */
public class PageHelper {

	/**
	 * The content state the elements built from the page's content share.
	 */
	public static ContentState getContentState(PdfPage page) {
		return page.getContentState();
	}

	/**
	 * A font dictionary (a copied text's font) loaded for the page at a size, through the fonts of
	 * the page's document.
	 */
	public static FontBase loadFont(PdfPage page, PdfDictionary fontDict, float size) throws PDFException {
		return page.getFormFieldContext().getFontFactory().createFont(fontDict, size);
	}
}
