package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.util.DebugLog;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * 
 * This class is used to move the callout inner box and the arrow in a movable 
 * callout annotation
 */
public class CalloutEditor extends DragHandler {
	/**
	 * FreeTextCallout object being edited
	 */
	private FreeTextCallout annotation;

	/**
	 * Constructor
	 * @param fFreeText the callout annotation
	 * @param arectAnnotationEditor the component showing the annotation
	 */
	public CalloutEditor(FreeTextCallout fFreeText, SelectableAnnotationComponent arectAnnotationEditor) {
		super(arectAnnotationEditor);
		this.annotation = fFreeText;
	}

	/**
	 * This method is used to move the callout inner box to a new location
	 */
	@Override
	public void setPosition(Point2D aNewLoc) {
		//inner rectangle size stays constant when it is moved
		double dNewX = aNewLoc.getX();
		double dNewY = aNewLoc.getY();

		//compute change in x and y
		double dDeltaX = dNewX - super.annotation.getX();
		// The delta is in device pixels relative to the component origin and is converted to page
		// units by the inverse transform.
		double dDeltaY = dNewY - super.annotation.getY();

		//create a new point with the differences in x and y
		Point2D.Double diffPoint = new Point2D.Double(dDeltaX, dDeltaY);
		
		//convert the offset into page coordinates
		super.annotation.getInverseTransform().transform(diffPoint, diffPoint);

		double dXInPage = diffPoint.getX();
		double dYInPage = diffPoint.getY();

		//get a new x and y that is relative to the inner rect's previous position
		dXInPage = dXInPage - annotation.getInnerRect().getCenterX() +
		annotation.getInnerRect().getX();
		dYInPage = dYInPage - annotation.getInnerRect().getCenterY() +
		annotation.getInnerRect().getY();

		double width = annotation.getInnerRect().getWidth();
		double height = annotation.getInnerRect().getHeight();

		//create a new inner rect
		Rectangle2D.Double alignedRect = new Rectangle2D.Double(dXInPage, dYInPage, width, height);

		//set new inner rectangle
		annotation.setInnerRect(alignedRect);

		//need to recalculate the arrow

		//will need to draw a new arrow if inner rect has moved to the right, left,
		//above or below the arrow
		boolean right = false;
		boolean left = false;
		boolean up = false;
		boolean down = false;

		// An elbow more than 15 units left or right of the box places the arrow on that side.
		// Otherwise its vertical position picks top or bottom, so exactly one direction is set.
		if (annotation.getArrow()[0] <= alignedRect.getX() - 15.0){
			//arrow on the left
			left = true;
		}
		else if (annotation.getArrow()[0] >= alignedRect.getX() + alignedRect.getWidth() + 15.0) {
			//on the right
			right = true;
		}
		else if (annotation.getArrow()[1] <= alignedRect.getY()) {
			//above
			up = true;
		}
		else {
			//below
			down = true;
		}

		// The elbow stays fixed, while the knee is placed 15 units out from the middle of the
		// chosen box edge and the tip sits on that edge.
		double dElbowX = annotation.getArrow()[0];
		double dElbowY = annotation.getArrow()[1];
		double dKneeX, dKneeY, dTipX, dTipY;
		dTipX = dKneeX = dTipY = dKneeY = 0.0;
		if (left) {
			dTipX = alignedRect.getX();
			dTipY = alignedRect.getY() + (alignedRect.getHeight() / 2.0);

			dKneeX = dTipX - 15;
			dKneeY = dTipY;
		}
		else if (right){
			dTipX = alignedRect.getX() + alignedRect.getWidth();
			dTipY = alignedRect.getY() + (alignedRect.getHeight() / 2.0);

			dKneeX = dTipX + 15;
			dKneeY = dTipY;
		}
		else if (up) {
			dTipX = alignedRect.getX() + (alignedRect.getWidth() / 2.0);
			dTipY = alignedRect.getY();

			dKneeX = dTipX;
			dKneeY = dTipY - 15;
		}
		else if (down) {
			dTipX = alignedRect.getX() + (alignedRect.getWidth() / 2.0);
			dTipY = alignedRect.getY() + alignedRect.getHeight();

			dKneeX = dTipX;
			dKneeY = dTipY + 15;
		}

		//set new arrow
		annotation.setArrow(new double [] {dElbowX, dElbowY, 
				dKneeX, dKneeY, dTipX, dTipY});

		//redraw annotation
		super.annotation.recomputeOffsets();

	}

	/**
	 * This method is used to get the location of the callout handle
	 */
	@Override
	public Point2D getPosition() {
		//need a point for the handle
		Rectangle2D inRect = annotation.getInnerRect();
		Point2D ptHandle = null;
		try {
			// With large handles the point is moved 4 units up and left before transforming, to
			// center the larger handle.
			double dXInPage = inRect.getCenterX() - ((ViewerSettings.useLargeHandles(super.annotation.getViewerBean())) ? 4 : 0);
			double dYInPage = inRect.getCenterY() - ((ViewerSettings.useLargeHandles(super.annotation.getViewerBean())) ? 4 : 0);
			ptHandle = new Point2D.Double(dXInPage, dYInPage);
			super.annotation.getTransform().transform(ptHandle, ptHandle);
			
			int handleWidth = (ViewerSettings.useLargeHandles(super.annotation.getViewerBean())) ? 
					CalloutHandleComponent.LARGE_HANDLE_SIZE : CalloutHandleComponent.HANDLE_SIZE;
			// The handle is pulled back inside the component so it is never drawn past the right
			// or bottom edge.
			if (ptHandle.getX() + handleWidth > super.annotation.getWidth()) {
				ptHandle.setLocation(super.annotation.getWidth() - handleWidth, ptHandle.getY());
			}
			
			if (ptHandle.getY() + handleWidth > super.annotation.getHeight()) {
				ptHandle.setLocation(ptHandle.getX(), super.annotation.getHeight() - handleWidth);
			}
			
			return ptHandle;
		} catch (Exception e) {
			if (DebugLog.isDebug()) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean isInsideParent(Point2D newLocation) {
		// The inner rectangle is cloned so transforming it does not change the annotation.
		Rectangle2D modelRect = (Rectangle2D)annotation.getInnerRect().clone();
		Shape scaledShape = super.annotation.getTransform().createTransformedShape(modelRect);
		Rectangle2D copyRect = scaledShape.getBounds2D();
		double width = copyRect.getWidth();
		double height = copyRect.getHeight();
		double parentWidth = super.annotation.getParent().getWidth();
		double parentHeight = super.annotation.getParent().getHeight();

		boolean retVal = true;
		// The location is treated as the box center; the whole transformed box must fit inside the
		// parent.
		if ((newLocation.getX() - width/2) < 0){
			retVal = false;
		} else if ((newLocation.getX() + width/2) > parentWidth){
			retVal = false;
		} else if ((newLocation.getY() - height/2) < 0){
			retVal = false;
		} else if ((newLocation.getY() + height/2) > parentHeight){
			retVal = false;
		}
		return retVal;
	}
}
