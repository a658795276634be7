/*
 * Places a selectable annotation component on the page by turning the annotation rectangle into
 * screen bounds under the page's rotation and transform.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.print.PdfConstants;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class RotatedBoundsAnnotation extends SelectableAnnotationComponent {
    
    public RotatedBoundsAnnotation(BaseAnnotation baseAnnotation, Point2D pageSlug, IPDFActionHandler handler) {
        super(baseAnnotation, pageSlug, handler);
        
        initComponent();
        addMouseListener(this);
    }
    

    

    /*
     * (non-Javadoc)
     * @see com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent#transformedRect(com.solvalio.pdf.print.PdfConstants, java.awt.geom.Point2D)
     */
    @Override
    protected Rectangle2D transformedRect(PdfConstants consts, Point2D pageSlug) {
	// Cloned so that moving and resizing here leaves the annotation's own rectangle unchanged.
	Rectangle2D bounds = (Rectangle2D)annotation.getRectangle().clone();
	bounds.setRect(bounds.getX() + pageSlug.getX(), bounds.getY() + pageSlug.getY(), bounds.getWidth(), bounds.getHeight());
	double w = bounds.getWidth(), h = bounds.getHeight();
	AffineTransform xfrm = consts.getTransform();
	if (!xfrm.isIdentity()) {
	    // At 90 or 270 degrees width and height are swapped before transforming, so a 100 by 20
	    // rectangle is turned as 20 by 100; the transform then yields its bounding box. An
	    // identity transform skips both steps.
	    if (Math.toDegrees(consts.getRotation()) == 90d || Math.toDegrees(consts.getRotation()) == 270d)
		bounds.setRect(bounds.getX(),bounds.getY(),h,w);
	    bounds = xfrm.createTransformedShape(bounds).getBounds2D();
	}
	return bounds;
    }
}
