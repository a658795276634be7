/*
 * Drag handle for a free-text callout's arrow. setPosition converts the pointer from component
 * pixels into the annotation's own space and snaps the callout end point to the nearest side
 * midpoint of the inner rectangle. getPosition goes the other way: it takes the arrow's last
 * coordinate pair through the forward transform and keeps the handle inside the component.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.util.DebugLog;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ArrowHandle extends DragHandler {
	/**
	 * The callout whose end point setPosition moves and whose arrow array getPosition reads to
	 * place the handle.
	 */
	FreeTextCallout callout;

	public ArrowHandle(FreeTextCallout callout, SelectableAnnotationComponent component) {
		super(component);
		this.callout = callout;
	}

	@Override
	public void setPosition(Point2D point) {
		double r, s;
		r = point.getX();
		s = point.getY();
		// translate the coordinates to annotation reference, not annotation component
		r -= annotation.getX();
		s -= annotation.getY();
		Point2D.Double dr = new Point2D.Double(r, s);
		// The inverse transform maps the offset into the callout's own space, where getInnerRect
		// is measured, so the distance comparison below uses consistent units.
		annotation.getInverseTransform().transform(dr, dr);
		r = dr.getX();
		s = dr.getY();

		Rectangle2D rect = callout.getInnerRect();
		// 4 candidate anchors for the arrow start
		Point2D.Double left = new Point2D.Double(rect.getX(), rect.getY() + rect.getHeight() / 2);
		Point2D.Double top = new Point2D.Double(rect.getX() + rect.getWidth() / 2, rect.getY());
		Point2D.Double right = new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight() / 2);
		Point2D.Double bottom = new Point2D.Double(rect.getX() + rect.getWidth() / 2, rect.getY() + rect.getHeight());

		// find the closest one
		Point2D.Double closest = left;
		// Strict < comparisons keep the earlier candidate on ties, so the order left, top, right,
		// bottom settles equal distances. Example: inner rect (0,0,100,40) and point (90,25) give
		// distances of about 90.1, 47.2, 11.2 and 42.7, so right (100,20) wins.
		double dist = Point2D.distance(r, s, left.x, left.y);
		if (Point2D.distance(r, s, top.x, top.y) < dist) {
			closest = top;
			dist = Point2D.distance(r, s, top.x, top.y);
		}

		if (Point2D.distance(r, s, right.x, right.y) < dist) {
			closest = right;
			dist = Point2D.distance(r, s, right.x, right.y);
		}
		if (Point2D.distance(r, s, bottom.x, bottom.y) < dist) {
			closest = bottom;
			dist = Point2D.distance(r, s, bottom.x, bottom.y);
		}

		callout.setEndPoint(new Point2D.Double(closest.x, closest.y));
		annotation.annotUpdated();
	}

	@Override
	public Point2D getPosition() {
		try {
			double[] arrow = callout.getArrow();
			double x = arrow[arrow.length - 2]; // last point of the arrow
			double y = arrow[arrow.length - 1];
			// With large handles the point is shifted 4 units left and up in annotation space
			// before it is transformed into component pixels.
			Point2D.Double p = new Point2D.Double(x - (ViewerSettings.useLargeHandles(annotation.getViewerBean()) ? 4 : 0), y - (ViewerSettings.useLargeHandles(annotation.getViewerBean()) ? 4 : 0));
			annotation.getTransform().transform(p, p);

			// make sure our handle is visible within the component
			int paintBlockSize = ViewerSettings.useLargeHandles(annotation.getViewerBean()) ? CalloutHandleComponent.LARGE_HANDLE_SIZE : CalloutHandleComponent.HANDLE_SIZE;
			
			// Only the right and bottom edges are clamped: a handle that would spill past the
			// width or height is pulled back by one handle size. Example: width 100 and size 8 cap
			// x at 92.
			if (p.getX() + paintBlockSize > annotation.getWidth()) {
				p.setLocation(annotation.getWidth() - paintBlockSize, p.getY());
			}

			if (p.getY() + paintBlockSize > annotation.getHeight()) {
				p.setLocation(p.getX(), annotation.getHeight() - paintBlockSize);
			}
			return p;

		} catch (Exception e) {
			// Any failure, such as an empty arrow array making the index negative, makes the
			// method return null. The stack trace prints only in debug mode.
			if (DebugLog.isDebug())
				e.printStackTrace();
		}
		return null;
	}

}
