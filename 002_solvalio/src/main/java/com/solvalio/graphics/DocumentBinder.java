/*
 * Moves a rubber stamp onto a document. The context must be set before createAppearance runs,
 * because the appearance is built with whatever context is set at that moment. The document's
 * resource manager is cast to DocumentContext.
 */
package com.solvalio.graphics;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.font.DocumentContext;

/**
 * Binds an annotation made for (or copied from) another document to a document: it takes the
 * document's context (its fonts and resources) and its appearance is built again in it.
 */
public class DocumentBinder {

	public static void bind(PdfResources document, RubberStampAnnotation stamp) throws PDFException {
		stamp.setDocumentContext((DocumentContext) document.getResourceManager());
		stamp.createAppearance();
	}
}
