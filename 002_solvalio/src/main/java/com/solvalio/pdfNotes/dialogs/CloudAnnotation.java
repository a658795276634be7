/*
 * Wraps a polygon cloud annotation as an on-page view that the viewer can hit-test, select and
 * edit. Whether the annotation carries the dimension intent decides which tool settings apply:
 * Area tool settings when it does, Cloud tool settings otherwise. contains maps a component-local
 * point into page space and then tests the perimeter for unfilled shapes or the interior for
 * filled ones. showProperties opens the properties controller for the annotation's page. createFor
 * builds a fresh view of the same source annotation for another page view.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonCloudAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.settings.AreaTool;
import com.solvalio.pdfNotes.settings.CloudTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class CloudAnnotation extends VertexShapeEditor {

    
    public CloudAnnotation(PolygonCloudAnnotation annotation, Point2D location, PDFViewerBean viewer) {
	super(annotation, location, viewer);
    }
	
    /**
     * Recomputes the annotation's bounding rectangle after its vertices change.
     */
    @Override
    public void refreshVertices() {
	((PolygonCloudAnnotation)annotation).revalidateRectangle();
    }
	
    @Override
    public boolean isComplete() {
	// Completion is not stored in this view; it is read from the annotation's dimension intent
	// each time.
	return ((PolygonCloudAnnotation)annotation).isIntentDimension();
    }
	
    /**
     * The body is empty, so the value passed in has no effect and isComplete keeps reporting the
     * annotation's intent.
     */
    @Override
    public void setComplete(boolean newStatus) {
    }
			
    @Override
    public boolean isShowPropDialog() {
		
	if (isComplete()) {
	    return AreaTool.isShowPropDialog();
	} else {
	    return CloudTool.isShowPropDialog();
	}
    }
	
    @Override
    public Dimension getMinimumAnnotSize() {
	if (isComplete()) {
	    return AreaTool.getMinimumAnnotSize();
	} else {
	    return CloudTool.getMinimumAnnotSize();
	}
    }
	
    @Override
    public boolean contains(int x, int y) {
		
	// Points outside the component's own bounds are rejected before any coordinate conversion.
	if (x < 0 || y < 0 || x >= getBounds().width || y >= getBounds().height) {
	    return false;
	}

	// Shifting by the bounds origin moves the local point into parent coordinates. The inverse
	// transform and the page display offset then bring it into the annotation's page space, where
	// the vertices live.
	Point2D.Double relPt = new Point2D.Double(x + getBounds().x, y + getBounds().y);
	((PdfConstants) getParent()).getInverseTransform().transform(relPt, relPt);
	relPt.x += ((PageView) getParent()).getPage().getDisplayX();
	relPt.y += ((PageView) getParent()).getPage().getDisplayY();
		
	if (((PolygonCloudAnnotation)annotation).getInternalColor() == null) {
	    // special case: non-filled annotations can be selected only by hitting the perimeter
	    if (hitTest(relPt) || (isSelected() && containsPoint(x, y))) {
		return true;
	    } else {
		return false;
	    }
	} else {
	    if (isInsidePolygon(relPt) || (isSelected() && containsPoint(x, y))) {
		return true;
	    } else {
		return false;
	    }
	}
    }
	
    @Override
    protected boolean hitTest(Point2D.Double relPt) {
	// instead of forcing the user to select precisely the line,
	// we give a more relaxed hitTest the annot
	Vertices v = getVertices2();
		
	// The tolerance grows with the stroke. For example, a border width of 4 adds 2 to the fixed 5
	// plus the mode's tolerance, so clicks just outside a thick line still count.
	double distance = (double) 5 + 
			(ViewerSettings.isAlternateMode(viewer) ? wideHitTolerance : hitTolerance) + 
	((MeasuredLineAnnotation)annotation).getBorderWidth() / 2.0;
	// Only pairs of consecutive vertices in list order are measured.
	for (int j = 0; j < v.getVertexCount() - 1; j++) {
	    Point2D p1 = v.getVertex(j);
	    Point2D p2 = v.getVertex(j + 1);
	    if (Line2D.ptSegDist(p1.getX(), p1.getY(), p2.getX(), p2.getY(), relPt.x, relPt.y) < distance) {
		return true;
	    }
	}
	return false;
    }	
	
    @Override
    public int showProperties(Window frame, boolean recordUndo) {
	String title = Messages.localizedStrings.getString("Cloud") 
	+ " - " + com.solvalio.pdfNotes.resources.Resources.bundle.getString("AnnotationProperties");

	AnnotationPropertiesController prop = new  AnnotationPropertiesController();
	
	// the page may not be set; fall back to the first page
	PdfPage ap = (PdfPage) getPage();
	int pgIndex = 0;
	if (ap != null){
	    pgIndex = ap.getPageIndex();
	}
	return prop.showForAnnotation(frame, viewer, pgIndex, recordUndo, (MeasuredLineAnnotation) annotation, title);
    }
	
    private boolean isInsidePolygon(Point2D.Double relPt) {
	int hitCrossings = 0;
		
	for (int j = 0; j < getVertices2().getVertexCount() - 1; j++) {
			
	    // Points within 5 units of an edge count as inside before any crossing test.
	    if (Line2D.ptSegDist(getVertices2().getVertex(j).getX(), getVertices2().getVertex(j).getY(), getVertices2().getVertex(j + 1).getX(), 
		    getVertices2().getVertex(j + 1).getY(), relPt.x, relPt.y) < 5) {
		return true;
	    } else if (Line2D.linesIntersect(getVertices2().getVertex(j).getX(), getVertices2().getVertex(j).getY(), getVertices2().getVertex(j + 1).getX(), 
		    getVertices2().getVertex(j + 1).getY(), relPt.x, relPt.y, 	relPt.x + Integer.MAX_VALUE, relPt.y)) {
		// relativeCCW gives the crossing its direction. Skipping the edge's end vertex on upward
		// crossings, and its start vertex on downward ones, keeps a ray through a shared vertex
		// from being counted twice.
		int crossType = 	Line2D.relativeCCW(getVertices2().getVertex(j).getX(), getVertices2().getVertex(j).getY(), getVertices2().getVertex(j + 1).getX(), 
			getVertices2().getVertex(j + 1).getY(), relPt.x, relPt.y);
		if(crossType > 0 && relPt.y != getVertices2().getVertex(j + 1).getY()) {
		    // We've crossed the line going up (or right)
		    hitCrossings += crossType;
		} else if(crossType < 0 && relPt.y != getVertices2().getVertex(j).getY()) {
		    // We've crossed the line going down (or left)
		    hitCrossings += crossType;
		}
	    }
	}
		
	// an odd number of crossings means the point is inside
	if((hitCrossings & 0x1) != 0) {
	    return true;
	}
	return false;
    }
	
    @Override
    public AnnotationView createFor(PDFNotesBean viewer, PageView pageView) {
	BaseAnnotation  annot = getAnnotation().getSource();
	if (annot != null) {
	    CloudAnnotation copy = new CloudAnnotation((PolygonCloudAnnotation)annot, new Point2D.Double(0, 0), viewer);
	    // A viewer scale of 150 gives a zoom of 1.5.
	    copy.setZoom(viewer.getScale2D()/100.0);
	    return copy;
	} else {
	    // With no source annotation there is nothing to copy, so no view is created.
	    return null;
	}
    }

	
}
