/*
 * Edits a measured vertex annotation as a Swing component over the page, mapping between screen
 * and annotation units with getTransform and getInverseTransform. handleDrag builds the shape from
 * pointer events. A press adds an anchor vertex and a trailing vertex; moves and drags then
 * reposition the trailing vertex or append new ones. Finishing the shape closes every shape that
 * is not a polyline. Moving, reparenting and selecting change the vertices or the measurement
 * dialog, which is found as the viewer's "DimensionController" client property. Subclasses supply
 * refreshVertices, which most of these changes end with, and the complete flag.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.actions.NoteMarker;
import com.solvalio.pdf.annotations.appearance.DimensionAnnotation;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.annotations.appearance.VertexAnnotation;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfNotes.measure.MeasurementController;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class VertexShapeEditor extends EditableShapeComponent implements AnnotationView, MovableAnnotationComponent {
	
	protected PDFViewerBean viewer;
	/**
	 * Vertex handles are created hidden and shown only while the editor is selected.
	 */
	private AnnotationHandles controller;
	private static final int DEFAULT_HANDLE_SIZE = 3;
	
	
	public VertexShapeEditor(MeasuredLineAnnotation annotation, Point2D origin, PDFViewerBean viewer) {
		super(annotation, origin, viewer);
		
		this.viewer = viewer;
		
		controller = new AnnotationHandles(this, viewer);
		controller.attachListeners();
		
		controller.setHandlesShown(false);
		
		createVertexHandles();
	}

	public abstract void refreshVertices();

	public abstract boolean isComplete();
	public abstract void setComplete(boolean complete);

	public void annotUpdated() {
		
		refreshVertices();
		
		annotation.revalidate();
		
		// The bounds follow the annotation rectangle, which the vertices have just changed.
		recomputeOffsets();
		doLayout();
		repaint();
		
	}
	
	public Vertices getVertices2() {
		return ((VertexAnnotation)annotation).getVertices();
	}
	
	/**
	 * Callout handles are relocated before painting. The stroke is restored after super.paint so
	 * that paintChildren starts from the original stroke.
	 */
	public void paint(Graphics g) {

		for(int i = 0; i < getComponentCount(); i++) {
			if(getComponent(i) instanceof CalloutHandleComponent) {
				((CalloutHandleComponent)getComponent(i)).updateLocation();
			}
		}
		
		Stroke stroke = ((Graphics2D)g).getStroke();
		super.paint(g);
		((Graphics2D)g).setStroke(stroke);
		
		paintChildren(g);
	}

	/**
	 * Event IDs: 0 is press, 1 is drag, 2 is move, 3 is finish. The method returns false only when
	 * finishing with fewer than 3 vertices or when a drag has not moved.
	 */
	public boolean handleDrag(int eventID, Point2D pagePt, Point2D startPoint, Point2D movePt) {
		
		Vertices vertices = getVertices2();
		
		if(eventID == 3) {
			// finish the shape
			if(vertices.getVertexCount() < 3) {
				return false; // too few vertices, don't consume the event
			}
			
			// if the pointer barely moved, drop the last vertex
			if(startPoint != null && movePt != null && startPoint.distance(movePt) < 5) {
				((VertexAnnotation)annotation).getVertices().removeVertex(((VertexAnnotation)annotation).getVertices().getVertexCount()-1);
			}
			
			// The closing copy of the first vertex lets hitTest reach the closing edge.
			if (!(annotation instanceof PolyLineAnnotation)) {
				Point2D newPoint = vertices.getVertex(0);
				vertices.addVertex(newPoint.getX(), newPoint.getY());
			}
			
			if(isComplete()) {
				setComplete(true);
				((DimensionAnnotation)annotation).prepareDimension();
			}
			
			
			return true;
		} else if(eventID == 0) {
			// start the shape at the pressed point
			setBoundsScaled((int)pagePt.getX(), (int)pagePt.getY(), 0, 0, viewer.getScale2D() / 100.0);
			
			// Two identical vertices are added: the first stays at the press point, and later
			// events move the second.
			Point2D pt = getInverseTransform().transform(pagePt, null);
			getVertices2().addVertex(pt.getX(), pt.getY());
			getVertices2().addVertex(pt.getX(), pt.getY());
			
			// When the measurement dialog is open, its settings are applied to the new shape.
			if(isComplete()) {
				MeasurementController dController = getDimensionController();
				if(dController  != null && dController.isDialogVisible()) {
					dController.applyToAnnotation((MeasuredLineAnnotation)annotation);
				}
			}
								
			
			refreshVertices();
		} else if(eventID == 1) {
			// drag the last vertex
			if(movePt.equals(startPoint)) {
				return false;
			}
			
			Point2D pt = getInverseTransform().transform(movePt, null);
			getVertices2().getVertex(getVertices2().getVertexCount()-1).setLocation(pt);
			refreshVertices();
			 
			updateBounds();
			annotUpdated();
		} else if(eventID == 2) {
			
			// when mouse moves, change the coordinates of the last vertex
			Point2D pendingPt = getInverseTransform().transform(movePt, null);
			
			// Compares the pointer with the vertex before the trailing one. When they differ, the
			// trailing vertex is pinned at the pointer and a copy becomes the new trailing vertex,
			// growing the count by one. This needs the two vertices left by event 0.
			if(!pendingPt.equals(vertices.getVertex(vertices.getVertexCount()-2))) {
				vertices.getVertex(vertices.getVertexCount()-1).setLocation(pendingPt);
				vertices.addVertex(pendingPt.getX(), pendingPt.getY());
			}
			
			refreshVertices();
		}
		
		return true;
	}
	
	/**
	 * On selection with the dialog open, the labels are cleared. When isComplete() is true, the
	 * dialog switches to Perimeter for polylines or Area for polygons with the annotation's ratio,
	 * and the complete flag is cleared.
	 */
	public void setSelected(boolean selected) {
		
		if (selected) {
			MeasurementController dController = getDimensionController();
			
			if(dController  != null && dController.isDialogVisible()) {
				dController.clearLabels();
				
				if(isComplete()) {
					
					if(annotation instanceof PolyLineAnnotation) {
						dController.setMeasurementType("Perimeter");
						dController.setScaleText(((PolyLineAnnotation)annotation).getRatio());
					} else if(annotation instanceof PolygonAnnotation) {
						dController.setMeasurementType("Area");
						dController.setScaleText(((PolygonAnnotation)annotation).getRatio());
					}
					
					setComplete(false);
				}
			}
		}
		
		controller.setHandlesVisible(selected);
		super.setSelected(selected);
	}
	
	protected MeasurementController getDimensionController() {
		return (MeasurementController)viewer.getClientProperty("DimensionController");
	}
	
	/**
	 * The offset is clamped first so the component and its vertices shift equally. deltaTransform
	 * ignores translation: if the inverse transform only scales by 0.5, a 10-pixel move shifts
	 * each vertex by 5.
	 */
	public void moveBy (int tx, int ty) {
		int cTX [] = clampOffset(tx,ty);
		tx = cTX[0]; ty = cTX[1];
		
		super.moveBy(tx, ty);
		
		Point2D delta = new Point2D.Double(tx,ty);
		getInverseTransform().deltaTransform(delta,delta);
		
		Vertices vertices = getVertices2();
		for(int i = 0; i < vertices.getVertexCount(); i++) {
			Point2D vertex = vertices.getVertex(i);
			vertex.setLocation(vertex.getX()+delta.getX(), vertex.getY()+delta.getY());
		}

		refreshVertices();
		
	}
	
	@Override
	public void adjustToParent(PdfConstants ctm) {
		Point2D delta = new Point2D.Double(-ctm.getX(),-ctm.getY());
		getInverseTransform().deltaTransform(delta,delta);
		
		// The parent's turn taken back, without its zoom, as the vertices are in page units already.
		AffineTransform accumulatedCTM = ctm.getInverseTransform();
		accumulatedCTM.scale(ctm.getScale(), ctm.getScale());
		// An identity is replaced by null so that the loop skips the per-vertex transform.
		if (accumulatedCTM.isIdentity())
			accumulatedCTM = null;
		
		Vertices vertices = getVertices2();
		
		for(int i = 0; i < vertices.getVertexCount(); i++) {
			Point2D vertex = vertices.getVertex(i);
			vertex.setLocation(vertex.getX()+delta.getX(), vertex.getY()+delta.getY());
			
			if (accumulatedCTM != null)
				accumulatedCTM.transform (vertex, vertex);
		}
		
		refreshVertices();
		// On the page the annotation gets the page view's own component; this editor only drew it.
		annotation.setComponent(null);
	}
	
	/**
	 * Tests each consecutive vertex pair as a segment. The allowance is the normal or touch
	 * tolerance plus half the border width, so a border of 4 adds 2. Fewer than two vertices give
	 * false.
	 */
	protected boolean hitTest(Point2D.Double point) {
		Vertices vertices = getVertices2();
		
		for(int i = 0; i < vertices.getVertexCount()-1; i++) {
			Point2D p1 = vertices.getVertex(i);
			Point2D p2 = vertices.getVertex(i+1);
			if(Line2D.ptSegDist(p1.getX(), p1.getY(), p2.getX(), p2.getY(), point.x, point.y)< (ViewerSettings.isTouchEnabled(viewer) ? wideHitTolerance : hitTolerance) + ((MeasuredLineAnnotation)annotation).getBorderWidth()/2.0) {
				return true;
			}
		}
		
		return false;
	}
	
	protected void paintVertexHandle(Graphics g) {
		if(!PdfUtil.isEmpty((Object)annotation.getContents())) {
			Point2D vertex = getVertices2().getVertex(0);
			
			// The first vertex is taken relative to the annotation rectangle, then mapped to
			// component coordinates.
			Point2D.Double p = new Point2D.Double(vertex.getX() - annotation.getRectangle().getX(), vertex.getY() - annotation.getRectangle().getY());
			
			getTransform().transform(p, p);
			
			int maxRight = getWidth()-2-NoteMarker.DEFAULT.getWidth();
			int maxBottom = getHeight()-2-NoteMarker.DEFAULT.getHeight();
			
			// Only the right and bottom are clamped, keeping the marker 2 pixels inside the
			// component.
			if(p.x > maxRight ) {
				p.setLocation(maxRight, p.y);
			}
			
			if (p.y > maxBottom)  {
				p.setLocation(p.x, maxBottom);
			}
			

			NoteMarker.DEFAULT.paint(g, (int)p.x, (int)p.y, Color.yellow, Color.black, hasFocus());
		}
	}
	
	private void createVertexHandles() {
		Vertices shape = getVertices2();
		
		int vCount = shape.getVertexCount();
		
		// PolygonShape gets a handle on every vertex; other shapes get none on the last vertex.
		// With no vertices the count drops to -1 and no handle is added.
		if(!(this instanceof PolygonShape)) {
			vCount--;
		}
		
		for(int i = 0; i < vCount; i++) {
			controller.addCursorHandle(new VertexHandle((VertexAnnotation)annotation, i, this), getResizeCursor());
		}
	}
	
	public void updateBounds() {
		super.updateBounds();
		
		doLayout();
	}

	protected void setAnnotationRect(Rectangle2D rect) {
		((DimensionAnnotation)annotation).resizeTo(rect, true);
	}

	/**
	 * True only when the point lies inside a child component's bounds, not on the shape's own
	 * lines.
	 */
	protected boolean containsPoint(int x, int y) {
		Component[] components = getComponents();
		
		for(int i = 0; i < components.length; i++) {
			if(components[i].getBounds().contains(x, y)) {
				return true;
			}
		}
		
		return false;
	}

	public int getHandleSize() {
		// 15 pixels on touch viewers, otherwise 3, which also applies when there is no viewer.
		return (viewer != null && ViewerSettings.isTouchEnabled(viewer) ? 15 : DEFAULT_HANDLE_SIZE);
	}
}
