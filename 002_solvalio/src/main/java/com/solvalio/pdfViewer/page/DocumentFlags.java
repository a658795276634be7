/*
 * A static holder, never instanced, whose one check answers true for a document exactly when
 * LayerRegistry does not report it as in evaluation.
 */
package com.solvalio.pdfViewer.page;

import com.solvalio.pdfViewer.layers.LayerRegistry;

/**
 * What a document was opened as, for the pages that write into it.
 */
public class DocumentFlags {
	/**
	 * Private, so the class is used only through its static method.
	 */
	private DocumentFlags() {
	}

	/**
	 * Whether the document was registered at the level of the licence validated, so that text
	 * written onto its pages goes without the brand stamp. A document never registered, or
	 * registered in the evaluation mode, is not: its pages get the stamp (as the viewer draws its
	 * evaluation mark for {@link LayerRegistry#isEvaluation(Object)}).
	 */
	public static boolean isFormDocument(Object document) {
		return !LayerRegistry.isEvaluation(document);
	}
}
