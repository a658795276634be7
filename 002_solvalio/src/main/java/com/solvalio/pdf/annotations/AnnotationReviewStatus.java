/*
 * A read-only view of one history entry. Annotation.getReviewHistory returns these oldest first,
 * so the last entry holds the current state.
 */
package com.solvalio.pdf.annotations;

import java.util.Date;

/**
 * One entry of the review history of an annotation: a "Review" reply's state (Accepted,
 * Rejected, Cancelled, Completed or None), who set it and when.
 */
public interface AnnotationReviewStatus {

	public Date getDate();

	public String getCreator();

	public String getStatus();
}
