package com.solvalio.pdf.util;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;

/**
 * Picks the annotations a list of comments shows (by author, type, state...): a comment tree
 * loaded with a filter lists only the annotations it accepts.
 */
public interface AnnotationFilter {

	/**
	 * @return true when the annotation is to be listed
	 */
	public boolean accept(BaseAnnotation annotation);
}
