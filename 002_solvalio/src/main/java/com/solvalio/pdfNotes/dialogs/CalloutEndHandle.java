/*
 * Reads and moves one x/y pair of a free text callout's arrow array, chosen by its index.
 * setPosition maps a pointer position from the parent's pixels into annotation units, writes it
 * into a copy of the array and hands the copy back before asking the component to refresh.
 * getPosition maps the stored pair forward and clamps it so a handle of the current size fits
 * inside the component.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.dialogs.ViewerSettings;

import java.awt.geom.Point2D;

/**
 * Drag handle for one point of a callout line: index 0 is the point the arrow points at, index 2
 * the knee. The point is stored, like the rest of the callout line, relative to the annotation
 * rectangle. ArrowHandle moves the line's last point, where it meets the text box.
 */
public class CalloutEndHandle extends DragHandler {
	private final FreeTextCallout callout;
	private final int index;

	public CalloutEndHandle(FreeTextCallout callout, int index, SelectableAnnotationComponent component) {
		super(component);
		this.callout = callout;
		this.index = index;
	}

	@Override
	public void setPosition(Point2D point) {
		double[] arrow = callout.getArrow();
		// index and index + 1 hold x and y, so with an array of length 4, index 2 is accepted but
		// 3 is not.
		if (arrow == null || index + 1 >= arrow.length) {
			return;
		}
		// As in ArrowHandle: from the parent's pixels to the component's, then to annotation units.
		Point2D.Double p = new Point2D.Double(point.getX() - annotation.getX(), point.getY() - annotation.getY());
		annotation.getInverseTransform().transform(p, p);
		double[] moved = arrow.clone();
		moved[index] = p.getX();
		moved[index + 1] = p.getY();
		callout.setArrow(moved);
		annotation.annotUpdated();
	}

	@Override
	public Point2D getPosition() {
		double[] arrow = callout.getArrow();
		if (arrow == null || index + 1 >= arrow.length) {
			return null;
		}
		boolean large = ViewerSettings.useLargeHandles(annotation.getViewerBean());
		// With large handles, 4 annotation units are taken off both coordinates before the
		// transform.
		Point2D.Double p = new Point2D.Double(arrow[index] - (large ? 4 : 0), arrow[index + 1] - (large ? 4 : 0));
		annotation.getTransform().transform(p, p);

		// Kept inside the component, as ArrowHandle does, so the whole handle shows.
		int size = large ? CalloutHandleComponent.LARGE_HANDLE_SIZE : CalloutHandleComponent.HANDLE_SIZE;
		p.x = Math.max(0, Math.min(p.x, annotation.getWidth() - size));
		p.y = Math.max(0, Math.min(p.y, annotation.getHeight() - size));
		return p;
	}
}
