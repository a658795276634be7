/*
 * Drag handle for one corner of a FreeTextCallout's inner text box. setPosition takes the dragged
 * point from component space into annotation space, rebuilds the inner rectangle with the opposite
 * corner held fixed, and moves the arrow end point to the middle of the edge it touched before.
 * getPosition does the reverse: it maps the stored corner back through the annotation transform
 * and keeps the handle square inside the component.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.dialogs.ViewerSettings;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class CalloutCornerHandle extends DragHandler {
	private FreeTextCallout callout;
	private int handle;
	
	/**
	 * Corner indices passed to the constructor; setPosition treats any value not matched as top
	 * left.
	 */
	public static int TOP_LEFT = 0;
	public static int TOP_RIGHT = 1;
	public static int BOTTOM_LEFT = 2;
	public static int BOTTOM_RIGHT = 3;
	
	/**
	 * Edge codes returned by edgeAt; NO_EDGE places the arrow end point at the middle of the left
	 * edge.
	 */
	private static int NO_EDGE = 1;
	private static int TOP_EDGE = 2;
	private static int BOTTOM_EDGE = 3;
	private static int RIGHT_EDGE = 4;

	public CalloutCornerHandle(FreeTextCallout callout,  SelectableAnnotationComponent component, int handle) {
		super(component);
		this.callout = callout;
		this.annotation = component;
		this.handle = handle;
	}
	
	/**
	 * Sets a new position for the corner handle. The new position is transformed to PDF
	 * coordinates and the inner rectangle and end point of the FreeTextCallout are updated.
	 * 
	 * @param p
	 * New location of this handle
	 */
	@Override
	public void setPosition(Point2D p) {
		double x = p.getX(), y = p.getY();
		
		// Transform this point based on the Callout's translation offset relative to the origin
		double newX = (x - annotation.getX());
		// Drops the component's location first, then the inverse transform gives coordinates in
		// the same space as getInnerRect and getEndPoint.
		double newY = (y - annotation.getY());
		Point2D.Double neworigin = new Point2D.Double(newX, newY);
		annotation.getInverseTransform().transform(neworigin, neworigin);
		newX = neworigin.getX();
		newY = neworigin.getY();
		
		// find edge
		Rectangle2D.Double parent = null;
		Point2D.Double origin = null;
		// The edge is taken from the rectangle before it is resized. For an inner rect of (10, 20,
		// 100, 50) and an end point with y = 21, the first test accepts y from 19 to 21, so
		// TOP_EDGE is chosen and the arrow follows the new top edge's midpoint.
		int arrowEdge = edgeAt(callout.getEndPoint(), callout.getInnerRect());
		
		// resize
		if (handle == TOP_RIGHT) {
			// Bottom and left stay fixed: height = oldHeight - newY + oldY, so newY + height
			// equals the old bottom.
			parent = new Rectangle2D.Double(	callout.getInnerRect().getX(), 
												newY, 
												newX - callout.getInnerRect().getX(),
												callout.getInnerRect().getHeight() - newY + callout.getInnerRect().getY());
			
			
		} else if (handle == BOTTOM_LEFT) {
			// Right and top stay fixed: width = oldX - newX + oldWidth keeps the old right edge.
			parent = new Rectangle2D.Double(	newX, 
												callout.getInnerRect().getY(), 
												callout.getInnerRect().getX() - newX + callout.getInnerRect().getWidth ()  ,
												newY - callout.getInnerRect().getY());
			
			
		} else if (handle == BOTTOM_RIGHT) {
			parent = new Rectangle2D.Double(	callout.getInnerRect().getX(), 
												callout.getInnerRect().getY(), 
												newX - callout.getInnerRect().getX(),
												newY - callout.getInnerRect().getY());
			
		} else { // TOP_LEFT / default
			parent = new Rectangle2D.Double(	newX, 
											newY, 
											callout.getInnerRect().getX() - newX + callout.getInnerRect().getWidth(),
											callout.getInnerRect().getHeight() - newY + callout.getInnerRect().getY());

		}
		
		// get new arrow endpoint
		if (arrowEdge == TOP_EDGE) {
			origin = new Point2D.Double(parent.getX() + parent.getWidth() / 2.0, parent.getY());
		} else if (arrowEdge == RIGHT_EDGE) {
			origin = new Point2D.Double(parent.getX() + parent.getWidth(), parent.getY() + parent.getHeight() / 2.0);
		} else if (arrowEdge == BOTTOM_EDGE) {
			origin = new Point2D.Double(parent.getX() + parent.getWidth() / 2.0, parent.getY() + parent.getHeight());
		} else {
			origin = new Point2D.Double(parent.getX(), parent.getY() + parent.getHeight() / 2.0);
		}
		
		//Don't make it too small
		if ((parent.getHeight() >= callout.getArrowSize())  && (parent.getWidth() >= callout.getArrowSize())) {
			// Rectangle and end point are skipped together when either side is below the arrow
			// size, so the callout keeps its last valid shape; offsets are still recomputed.
			callout.setInnerRect(parent);
			callout.setEndPoint(origin);
		}
		
		// update offsets
		annotation.recomputeOffsets();
	}

	@Override
	public Point2D getPosition() {
		Rectangle2D r = callout.getInnerRect();

		try {

			Point2D p = null;
			// Each corner is nudged one unit inward before being mapped into component space.
			if (handle == TOP_LEFT)
				p = new Point2D.Double(r.getX() + 1, r.getY() + 1);
			else if (handle == TOP_RIGHT)
				p = new Point2D.Double(r.getX() + 1 + r.getWidth(), r.getY() + 1);
			else if (handle == BOTTOM_LEFT)
				p = new Point2D.Double(r.getX() + 1, r.getY() + r.getHeight() + 1);
			else
				p = new Point2D.Double(r.getX() + r.getWidth() + 1, r.getY() + r.getHeight() + 1);

			annotation.getTransform().transform(p, p);

			// adjust the point to the upper left of the appropriate handle
			int handleSize = ViewerSettings.useLargeHandles(annotation.getViewerBean()) ? CalloutHandleComponent.LARGE_HANDLE_SIZE - 4 : CalloutHandleComponent.HANDLE_SIZE - 1;
			// Shifts the point so the handle square lies inside the box from its corner: left for
			// right corners, up for bottom ones.
			if (handle == TOP_RIGHT)
				p.setLocation(p.getX() - handleSize, p.getY());
			else if (handle == BOTTOM_LEFT)
				p.setLocation(p.getX(), p.getY() - handleSize);
			else if (handle == BOTTOM_RIGHT)
				p.setLocation(p.getX() - handleSize, p.getY() - handleSize);

			// Clamps the square to the component's width and height so the handle stays visible at
			// the far edges.
			if (p.getX() + handleSize > annotation.getWidth()) {
				p.setLocation(annotation.getWidth() - handleSize, p.getY());
			}

			if (p.getY() + handleSize > annotation.getHeight()) {
				p.setLocation(p.getX(), annotation.getHeight() - handleSize);
			}

			return p;
		} catch (Exception e) {
			// Any failure during the transform is printed only in debug mode, and the method
			// returns null.
			if (DebugLog.isDebug()) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Only one coordinate is tested per edge, with a tolerance of one unit; top wins over right,
	 * right over bottom.
	 */
	private int edgeAt(Point2D endPoint, Rectangle2D innerRect) {
		int edge = NO_EDGE;

		if (innerRect.getY() - 1 <= endPoint.getY() && endPoint.getY() <= innerRect.getY() + 1) {
			edge = TOP_EDGE;
		} else if (innerRect.getX() + innerRect.getWidth() - 1 <= endPoint.getX()
				&& endPoint.getX() <= innerRect.getX() + innerRect.getWidth() + 1) {
			edge = RIGHT_EDGE;
		} else if (innerRect.getY() + innerRect.getHeight() - 1 <= endPoint.getY()
				&& endPoint.getY() <= innerRect.getY() + innerRect.getHeight() + 1) {
			edge = BOTTOM_EDGE;
		}

		return edge;
	}
}
