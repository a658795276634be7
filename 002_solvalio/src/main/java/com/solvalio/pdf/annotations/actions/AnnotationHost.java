package com.solvalio.pdf.annotations.actions;

/**
 * A component that shows an annotation on a page view: it shows the annotation's popup menu and
 * is told when the annotation has changed.
 */
public interface AnnotationHost {
	/**
	 * Shows the popup menu of the annotation at x, y of the component.
	 */
	public void showPopup(int x, int y);

	/**
	 * The annotation has changed: its bounds and look are taken over again.
	 */
	public void annotUpdated();
}
