/*
 * Value holder for one review state: the date, creator and status are set once by the constructor
 * and only read back.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.annotations.AnnotationReviewStatus;

import java.util.Date;

/**
 * One state a reviewer gave an annotation, read from a reply of its "Review" state model.
 */
class ReviewStatus implements AnnotationReviewStatus {
	private Date date;
	private String creator;
	private String status;

	/**
	 * The constructor is package-private, so only code in this package creates review states.
	 */
	ReviewStatus(Date date, String creator, String status) {
		this.date = date;
		this.creator = creator;
		this.status = status;
	}

	@Override
	public Date getDate() {
		return date;
	}

	@Override
	public String getCreator() {
		return creator;
	}

	@Override
	public String getStatus() {
		return status;
	}
}
