/*
 * Edits an ellipse annotation on a page view. The constructor adds edge and corner handles, and
 * setSelected shows or hides them as selection changes. Hit testing maps a component point into
 * page space and compares the sum of its distances to the ellipse's two foci with the major axis
 * length. Dragging handle 0 or 1 resizes the bounds to the rectangle spanned by the drag origin
 * and the current point. Property editing goes through AnnotationPropertiesController, and
 * createFor builds a fresh editor from the annotation's source.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.CircleAnnotation;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.settings.CircleTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * 
 * Circle Annotation Editor
 *
 */
public class CircleEditor extends EditableShapeComponent implements AnnotationView {

	private PDFViewerBean viewer;
	/**
	 * Owns the resize handles; its visibility follows setSelected.
	 */
	private AnnotationHandles support;
	
	/**
	 * Create a circle annotation editor
	 */
	public CircleEditor(CircleAnnotation circleAnnot, Point2D mouseDownPt, PDFViewerBean viewer) {
		super(circleAnnot, mouseDownPt, viewer);
		this.viewer = viewer;
		
		support = new AnnotationHandles(this, viewer);
		support.attachListeners();
		support.addEdgeHandles();
		support.addCornerHandles();
	}
	
	/**
	 * Return true if properties dialog will be shown.
	 */
	@Override
	public boolean isShowPropDialog() {
		return CircleTool.isShowPropDialog();
	}

	/**
	 * Return minimum annotation size.
	 */
	@Override
	public Dimension getMinimumAnnotSize() {
		return CircleTool.getMinimumAnnotSize();
	}
	
	/**
	 * Determines whether the specified point (x,y) is within this circle annotation.
	 */
	@Override
	public boolean contains(int x, int y) {
		// Points outside the component's own bounds are rejected before any page-space conversion.
		if (x < 0 || y < 0 || x >= getBounds().width || y >= getBounds().height) {
			return false;
		}
		
		// Turns the component-local point into page space: add the component origin, apply the
		// parent's view transform, then add the page's display offset.
		Point2D.Double dPt = new Point2D.Double(x + getBounds().x, y + getBounds().y);
		((PageView)getParent()).getViewTransform().transform(dPt, dPt);

        dPt.x += ((PageView) getParent()).getPage().getDisplayX();
        dPt.y += ((PageView) getParent()).getPage().getDisplayY();
		
        //allow some tolerance near the border...
		Rectangle2D rect = getAnnotation().getRectangle();
		
        // Use the Pythagorean theorem to compute the focal point of the ellipse.
        // The focal point is used to determine if the point is inside the ellipse.
        double a = Math.max( rect.getWidth(), rect.getHeight() ) / 2;
        double b = Math.min( rect.getWidth(), rect.getHeight() ) / 2;
        // Focal distance: a is the semi-major and b the semi-minor axis, so for a 10 by 6
        // rectangle a=5, b=3, c=4.
        double c = Math.sqrt( a * a - b * b );
        
        double d = 0;

		// A wider-than-tall ellipse has its foci on the horizontal axis. Equal sides fall to the
		// vertical branch with c=0, where both foci sit at the centre and the shape is a circle.
		if (rect.getWidth() > rect.getHeight()){
		    // A point is on the ellipse when the two focal distances sum to the major axis. In the
		    // 10 by 6 case the centre gives 4+4=8, which is inside, and the point 5 right of
		    // centre gives 9+1=10, which is on the edge.
		    d = dPt.distance(rect.getCenterX() - c, rect.getCenterY()) +
			        dPt.distance(rect.getCenterX() + c, rect.getCenterY());
		    
		    // Without a fill colour only the outline is hit: d must lie within tolerance plus
		    // border width of the axis length, so clicks in the hollow middle miss.
		    if (((MeasuredLineAnnotation)annotation).getInternalColor() == null) {
		    	if (isInCornerRegion(x, y) || 
		    			Math.abs(d - rect.getWidth()) < ((ViewerSettings.useLargeHandles(viewer)) ? wideHitTolerance : hitTolerance) + ((MeasuredLineAnnotation)annotation).getBorderWidth()) {
		    		return true;
		    	}
				
				return false;				
		    }
		    
		    // A filled ellipse accepts any point whose focal sum stays below the axis length plus
		    // tolerance and border width.
		    if (isInCornerRegion(x, y) || 
					d < rect.getWidth() + ((ViewerSettings.useLargeHandles(viewer)) ? wideHitTolerance : hitTolerance) + ((MeasuredLineAnnotation)annotation).getBorderWidth())  {
		    	return true;
		    }
		    
			return false;	    
		} 
		
		// Vertical major axis: the foci lie above and below the centre, and d is compared against
		// the height.
		d = dPt.distance(rect.getCenterX(), rect.getCenterY() - c) +
		     	dPt.distance(rect.getCenterX(), rect.getCenterY() + c);
		
		if (((MeasuredLineAnnotation)annotation).getInternalColor() == null) {
	    	if (isInCornerRegion(x, y) || 
	    			Math.abs(d - rect.getHeight()) < ((ViewerSettings.useLargeHandles(viewer)) ? wideHitTolerance : hitTolerance) + ((MeasuredLineAnnotation)annotation).getBorderWidth()) {
	    		return true;
	    	}
			
			return false;				
	    }
	    
	    if (isInCornerRegion(x, y) || 
				d < rect.getHeight() + ((ViewerSettings.useLargeHandles(viewer)) ? wideHitTolerance : hitTolerance) + ((MeasuredLineAnnotation)annotation).getBorderWidth())  {
	    	return true;
	    }
	    
		return false;	
	}

	/**
	 * Determines if the location falls within range of any corner in the annotation
	 */
	private boolean isInCornerRegion(int x, int y) {
		int tolerance = (ViewerSettings.useLargeHandles(viewer)) ? AnnotationTool.LARGE_HANDLE_SIZE : AnnotationTool.BASE_HANDLE_SIZE;
    	// Only while selected, each corner has a square the size of one handle, in component-local
    	// coordinates, so grabbing a handle outside the ellipse still counts as a hit.
    	if (isSelected() && (x < tolerance && (y < tolerance || y > getBounds().height - tolerance) || 
				x > getBounds().width - tolerance && (y < tolerance || y > getBounds().height - tolerance))) {
    		return true;
    	}
		
		return false;
	}

	/**
	 * Paint this circle annotation editor component
	 */
	@Override
	public void paint(Graphics g) {
		// save user original stroke before super call
		Stroke stroke = ((Graphics2D)g).getStroke();
		
		// Whatever stroke super.paint leaves set is replaced by the caller's stroke before the
		// child handles are painted.
		super.paint(g);
		
		// restore the user original stroke 
		((Graphics2D)g).setStroke(stroke);
		
		paintChildren(g);
	}


	public void dragTo(int newX, int newY) {
		// Turns an absolute target into the offset that dragBy expects.
		dragBy(newX - getX(), newY - getY());
	}

	@Override
	public boolean handleDrag(int handleIndex, Point2D originInPage, Point2D prevLocationInPage, Point2D currentLocationInPage) {
		
		// Only handles 0 and 1 resize; other indices change nothing but still return true. min and
		// abs let the drag cross the origin without a negative size, so origin (100,50) and
		// current (80,90) give bounds (80,50,20,40).
		if (handleIndex == 0 || handleIndex == 1) {
			// update the circle annotation bounds
		    setBoundsScaled((int)Math.min(originInPage.getX(), currentLocationInPage.getX()),
		    		(int)Math.min(originInPage.getY(), currentLocationInPage.getY()),
		    		(int)Math.abs(currentLocationInPage.getX() - originInPage.getX()),
		    		(int)Math.abs(currentLocationInPage.getY() - originInPage.getY()),
		    		viewer.getScale2D() / 100d);		
		}
		
		return true;
	}

	/**
	 * Override default Circle properties
	 */
	@Override
	public int showProperties(Window modelParent, boolean isMovable) {
		AnnotationPropertiesController controller = new AnnotationPropertiesController();
		PdfPage page = (PdfPage)getPage();
		int pageIndex = 0;
		if (page != null) {
			// Page index stays 0 when there is no page.
			pageIndex = page.getPageIndex();
		}
		
		return controller.showForAnnotation(modelParent, viewer, pageIndex, isMovable, (MeasuredLineAnnotation)annotation, Messages.LocalizedStrings.getString("Circle") + " - " + Resources.Strings.getString("AnnotationProperties")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Create a copy of this annotation view. 
	 */
	@Override
	public AnnotationView createFor(PDFNotesBean annotationSupport, PageView  toPage) {

		// The copy is built from the annotation's source, placed at (0,0) and zoomed to the target
		// bean's scale. Null comes back when there is no source.
		BaseAnnotation copyAnnotation = getAnnotation().getSource();
		if (copyAnnotation != null) {
			CircleEditor copyDrawAnnot = new CircleEditor((CircleAnnotation)copyAnnotation, new Point2D.Double(0, 0), annotationSupport);
			copyDrawAnnot.setZoom(annotationSupport.getScale2D() / 100d);
			return copyDrawAnnot;
		}
		
		return null;
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);
		
		support.setHandlesShown(b);
	}	
}
