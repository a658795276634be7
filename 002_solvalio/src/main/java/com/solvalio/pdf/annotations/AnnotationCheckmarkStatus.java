package com.solvalio.pdf.annotations;

/**
 * The check mark of an annotation: whether a reviewer marked it, taken from its "Marked" reply.
 */
public interface AnnotationCheckmarkStatus {

	/**
	 * True if the annotation is marked (its reply's /State is Marked), false if unmarked.
	 */
	public boolean isMarked();
}
