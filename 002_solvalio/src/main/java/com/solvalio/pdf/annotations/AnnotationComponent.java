/*
 * Ties one annotation to its on-screen component. It gives the annotation, its page and page
 * index, and limits drags so that the component stays on its page view.
 */
package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dom.IPDFPage;

/**
 * The component that shows one annotation on a page view and lets the user select, move and
 * resize it.
 */
public interface AnnotationComponent {
	/**
	 * Returned as BaseAnnotation from the appearance package rather than as Annotation.
	 */
	public BaseAnnotation getAnnotation();

	/**
	 * The page the annotation is on, null when the component is not on a page view.
	 */
	public IPDFPage getPage();

	/**
	 * The 0-based index of the page the annotation is on.
	 */
	public int getPageIndex();

	/**
	 * Limits a move of the component by x, y pixels so that it stays inside its page view.
	 * 
	 * @return the allowed move, {x, y}
	 */
	public int[] clampOffset(int x, int y);
}
