package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdfNotes.PDFNotesBean;

/**
 * Told by the notes bean when an annotation of its document is deleted or changed.
 */
public interface AnnotationChangeListener {

	/**
	 * The annotation was taken off the page pageIndex (0 based).
	 */
	public void annotDeleted(PDFNotesBean pdfNotesBean, Annotation annot, int pageIndex);

	/**
	 * The annotation on the page pageIndex (0 based) was changed.
	 */
	public void annotModified(PDFNotesBean pdfNotesBean, Annotation annot, int pageIndex);
}
