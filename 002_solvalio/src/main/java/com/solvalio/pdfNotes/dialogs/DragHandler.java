package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;

import java.awt.geom.Point2D;

/**
 * For exposing how to get and set the location.
 */
public abstract class DragHandler {
	protected SelectableAnnotationComponent annotation;

	public DragHandler(SelectableAnnotationComponent annotation) {
		this.annotation = annotation;
	}

	/**
	 * Returns the drag handles position with respect to the annotation
	 * component it belongs to.
	 * 
	 * @return the position of the drag handle
	 */
	public abstract Point2D getPosition();

	/**
	 * Sets the drag handles position with respect to the annotation
	 * component it belongs to.
	 * 
	 * @param p
	 *            - the new position of the drag handle
	 */
	public abstract void setPosition(Point2D p);

	/**
	 * Checks the point against the annotation component's parent size. Edges are inclusive, so x
	 * equal to the width still counts as inside. The component must already have a parent.
	 */
	public boolean isInsideParent(Point2D point) {
		boolean rc = true;

		double width = (annotation.getParent()).getWidth();
		double height = (annotation.getParent()).getHeight();

		if (point.getX() < 0) {
			rc = false;
		} else if (point.getX() > width) {
			rc = false;
		} else if (point.getY() < 0) {
			rc = false;
		} else if (point.getY() > height) {
			rc = false;
		}

		return rc;
	}

}
