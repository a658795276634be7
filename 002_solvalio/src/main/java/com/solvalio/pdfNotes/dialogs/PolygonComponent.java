/*
 * Edits a polygon annotation on a page view and changes its behaviour by whether the annotation's
 * intent is dimension, which is what isComplete reports. Dimension polygons take their
 * property-dialog flag, minimum size and initial show-measurement choice from AreaTool. Plain
 * polygons use PolygonTool, apart from the measurement setting. Hit testing turns local pixels
 * into page units, then uses a crossing test for filled polygons and the inherited hitTest
 * otherwise. While a measurement dialog is open, setComplete sends it figures for the last edge
 * and the area.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.measure.MeasurementController;
import com.solvalio.pdfNotes.settings.AreaTool;
import com.solvalio.pdfNotes.settings.PolygonTool;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.graphics.PdfPage;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class PolygonComponent extends VertexShapeEditor {
	/**
	 * Only dimension-intent polygons start with AreaTool's shared setting; plain polygons start
	 * with false.
	 */
	private boolean showMeasurement = isComplete() ? AreaTool.isShowMeasurement() : false;

	public PolygonComponent(PolygonAnnotation ann, Point2D location, PDFViewerBean viewer) {
		super(ann, location, viewer);
	}
	
	/**
	 * Gets whether we should show the dimension/measurement lines
	 */
	@Override
	public boolean getShowMeasurement() {
		return showMeasurement;
	}
	
	/**
	 * Sets whether we should show the dimension lines for the annotation
	 */
	@Override
	public void setShowMeasurement(boolean b) {
		showMeasurement = b;
		// This also writes the shared AreaTool setting, even from a plain polygon, so later area
		// components start with the same choice.
		AreaTool.setShowMeasurement(b);
	}
	
	@Override
	public void refreshVertices() {
		((PolygonAnnotation)annotation).revalidateRectangle();
	}

	@Override
	public boolean isComplete() {
		return ((PolygonAnnotation)annotation).isIntentDimension();
	}
	
	@Override
	public boolean isShowPropDialog() {
		if (isComplete()) {
			return AreaTool.isShowPropDialog();
		} else {
			return PolygonTool.isShowPropDialog();
		}
	}
	
	@Override
	public Dimension getMinimumAnnotSize() {
		if (isComplete()) {
			return AreaTool.getMinimumAnnotSize();
		}
		
		return PolygonTool.getMinimumAnnotSize();
	}
	
	@Override
	public boolean contains(int x, int y) {
		// Points outside the component's own size are rejected before any transform is done.
		if ( x < 0  || y < 0 || x >= getBounds().width || y >= getBounds().height) {
			return false;
		}

		// Local point plus the bounds origin gives parent coordinates. The parent transform is
		// then inverted (pixels to page units) and the page display offset added to reach the vertices' space.
		Point2D.Double pt = new Point2D.Double(x + getBounds().x, y + getBounds().y);

		
		((PdfConstants)getParent()).getInverseTransform().transform(pt, pt);
		pt.x = pt.x + ((PageView)getParent()).getPage().getDisplayX();
		pt.y = pt.y + ((PageView)getParent()).getPage().getDisplayY();

		
		// A filled polygon is hit anywhere inside its outline, while an unfilled one goes through
		// hitTest; a selected component is also hit wherever containsPoint accepts the
		// untransformed local point.
		if (((PolygonAnnotation)annotation).getInternalColor() != null) {
			if (isInsidePolygon(pt) || (isSelected() && containsPoint(x, y))) {
				return true;
			} else {
				return false;
			}
		}
		
		if (hitTest(pt) || (isSelected() && containsPoint(x, y))) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public int showProperties(Window owner, boolean makeChanges) {
		String title = Messages.LocalizedStrings.getString("Polygon") + " - " + com.solvalio.pdfNotes.resources.Resources.Messages.getString("AnnotationProperties");
		if (((PolygonAnnotation)annotation).isIntentDimension()) {
			title = Messages.LocalizedStrings.getString("Area") + " - " + com.solvalio.pdfNotes.resources.Resources.Messages.getString("AnnotationProperties");
		}
		
		AnnotationPropertiesController apc = new AnnotationPropertiesController();
		PdfPage pdfPage = (PdfPage) getPage();
		// Falls back to page index 0 when the component has no page.
		int pageIndex = 0;
		if (pdfPage != null) {
			pageIndex = pdfPage.getPageIndex();
		}
		return apc.showForAnnotation(owner, viewer, pageIndex, makeChanges, (MeasuredLineAnnotation) annotation, title);
	}

	
	/**
	 * Even-odd test in page units: a point within 5 units of any edge counts as inside, and the
	 * closing edge comes from the modulo index. Otherwise a ray is cast rightwards, with
	 * Integer.MAX_VALUE as its far end, and the signs from relativeCCW for each crossed edge are
	 * summed. Square (0,0),(10,0),(10,10),(0,10) with point (5,5): only the edge x=10 is crossed,
	 * so the count is ±1 and odd. Because -1 & 1 is 1, negative odd sums also count as inside.
	 * With no vertices the loop never runs and the result is false.
	 */
	private boolean isInsidePolygon(Point2D.Double src) {
		
		Vertices vrArr = ((PolygonAnnotation)annotation).getVertices();
		
		int count = 0;
		for(int i = 0; i < vrArr.getVertexCount(); i++) {
			
			Point2D seg1 = vrArr.getVertex(i); 
			Point2D seg2 = vrArr.getVertex((i + 1) % vrArr.getVertexCount()); 
			if (Line2D.ptSegDist(seg1.getX(), seg1.getY(), seg2.getX(), seg2.getY(), src.x, src.y) < 5.0) {
				return true;
			}
			
			if (Line2D.linesIntersect(
					seg1.getX(), seg1.getY(), 
					seg2.getX(), seg2.getY(),
					src.x, src.y,
					src.x + Integer.MAX_VALUE, src.y )) {
				
				int relativeCCW = Line2D.relativeCCW(
						seg1.getX(), seg1.getY(), 
						seg2.getX(), seg2.getY(),
						src.x, src.y);
				
				// When the ray meets an edge end at the point's own height, only one of the two
				// edges that share that vertex is counted, so the vertex is not counted twice.
				if (relativeCCW > 0 && src.y != seg2.getY()) {
					count += relativeCCW;
				} else if (relativeCCW < 0 && src.y != seg1.getY()) {
					count += relativeCCW;
				}				
			}
		}
		
		if ((count & 0x01) != 0) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public void setComplete(boolean complete) {
		// Nothing happens unless a measurement controller exists and its dialog is showing, and
		// the flag is not stored here.
		MeasurementController mc = getDimensionController();
		if (mc != null && mc.isDialogVisible()) {
			PolygonAnnotation pa = (PolygonAnnotation)annotation;
			Vertices vertices = getVertices2();
			if (complete) {
				// The last two vertices form the edge being drawn, so at least two vertices are
				// needed.
				Point2D ptStart = vertices.getVertex(vertices.getVertexCount() - 2);
				Point2D ptEnd = vertices.getVertex(vertices.getVertexCount() - 1);
				
				mc.updateAngle(ptStart.getX(), ptStart.getY(), ptEnd.getX(), ptEnd.getY());
				// getFirstX and getLength serve as x and y scale factors, and getFirstAngle serves
				// as an extra area factor. Each axis is scaled before the distance is taken: with
				// (0,0) to (3,4) and both factors 1, the distance is 5.
				double sx = pa.getFirstX();
				double sy = pa.getLength();
				mc.updateDistance(Point2D.distance(ptStart.getX() * sx, ptStart.getY() * sy, ptEnd.getX() * sx, ptEnd.getY() * sy));
				mc.updateArea(pa.computeArea(false) * sx * sy * pa.getFirstAngle());
				
			} else {
				// When not complete, only the stored area is sent, with the same factors, and
				// angle and distance stay as they were.
				mc.updateArea(pa.getArea() * pa.getFirstX() * pa.getLength() *pa.getFirstAngle());
			}
		}
	}

	@Override
	public AnnotationView createFor(PDFNotesBean source, PageView pageView) {
		BaseAnnotation annot = getAnnotation().getSource();
		
		// Returns null when the annotation has no source.
		if (annot != null) {
			PolygonComponent pc = 
				new PolygonComponent((PolygonAnnotation)annot, 
						new Point2D.Double(0, 0), 
						source);			
			// getScale2D is a percentage, so 150 gives a zoom of 1.5.
			pc.setZoom(source.getScale2D() / 100.0);
			return pc;
		}

		return null;
	}
}
