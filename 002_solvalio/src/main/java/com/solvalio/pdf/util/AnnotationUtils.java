/*
 * Checks whether an annotation is still on a page of a document by searching the pages' annotation
 * lists, not by trusting the annotation itself.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dom.IPDFDocument;

/**
 * Questions about annotations that the tool bars ask of the document shown.
 */
public class AnnotationUtils {

	/**
	 * Whether the annotation stands on a page of the document (an annotation of a document closed
	 * meanwhile, or taken off its page, does not).
	 */
	public static boolean isInDocument(BaseAnnotation annotation, IPDFDocument document) {
		if (document == null)
			return false;
		// Annotations read from the file do not know their page: then every page is looked at.
		int index = annotation.getPageIndex();
		// With a known index only that page is searched; an index at or past the page count leaves
		// first above last, so nothing is searched and the result is false.
		int first = index >= 0 ? index : 0;
		int last = index >= 0 ? Math.min(index, document.getPageCount() - 1) : document.getPageCount() - 1;
		try {
			for (int i = first; i <= last; i++) {
				if (document.getIPage(i).getAnnotations().contains(annotation))
					return true;
			}
		} catch (PDFException e) {
			// A page that cannot be read counts as not holding the annotation.
			return false;
		}
		return false;
	}
}
