package com.solvalio.pdfNotes;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.IAnnotationManager;

/**
 * The annotation manager of the notes bean: the viewer's selection of annotation components, and
 * the review states a reviewer gives annotations (each an undoable edit).
 */
public interface IAnnotationManagerNotes extends IAnnotationManager {

	/**
	 * Marks the annotation with a check mark (a "Marked" state reply) or takes the mark away.
	 */
	public void setMarked(Annotation annot, boolean bMarked, PdfPage page);

	/**
	 * Gives the annotation a review state ("Accepted", "Rejected", "Cancelled", "Completed",
	 * "None") as a "Review" state reply.
	 */
	public void setReviewStatus(Annotation annot, String status, PdfPage page);
}
