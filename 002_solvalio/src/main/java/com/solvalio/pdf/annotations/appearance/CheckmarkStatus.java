/*
 * Holds the check mark read from an annotation's marked state. The date, creator and marked flag
 * are fixed at construction, and this class returns only the flag.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.annotations.AnnotationCheckmarkStatus;

import java.util.Date;

/**
 * The check mark of an annotation, read from the first reply of its "Marked" state model.
 */
class CheckmarkStatus implements AnnotationCheckmarkStatus {
	private Date date;
	private String creator;
	private boolean marked;

	CheckmarkStatus(Date date, String creator, boolean marked) {
		this.date = date;
		this.creator = creator;
		this.marked = marked;
	}

	@Override
	public boolean isMarked() {
		return marked;
	}
}
