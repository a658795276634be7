/*
 * Editable view for a freehand ink annotation. Pointer drags grow the component's bounds and
 * append page-space vertices to the annotation's gestures. Moves and parent adjustments shift
 * every stored vertex, and hit testing measures the distance to the drawn segments. An
 * AnnotationHandles controller supplies handles whose visibility follows selection, and resizing
 * goes through setAnnotationRect to fitToRect with the keepRatio flag. handleDrag, moveBy and
 * adjustToParent each call revalidateRectangle after changing the gestures.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.GestureList;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.InkAnnotation;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.settings.PencilTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class PencilAnnotationView extends EditableShapeComponent implements AnnotationView, MovableAnnotationComponent {
	/**
	 * The gesture that receives vertices during a drag. It is set only by events 0 and 2, so event
	 * 1 needs one of them to have run first or it meets null.
	 */
	private Vertices currentGesture;
	private PDFViewerBean viewer;
	private AnnotationHandles controller;
	/**
	 * Passed to fitToRect on every resize. Views made by createFor always use false.
	 */
	private boolean keepRatio;

	public PencilAnnotationView(InkAnnotation inkAnnotation, Point2D location, PDFViewerBean viewer, boolean keepRatio) {
		super(inkAnnotation, location, viewer);
		this.viewer = viewer;
		// Corner handles are added before the listeners are attached and edge handles after.
		// setSelected later shows or hides them through this controller.
		controller = new AnnotationHandles(this, viewer);
		controller.addCornerHandles();
		controller.attachListeners();
		controller.addEdgeHandles();

		this.keepRatio = keepRatio;
	}

	@Override
	public boolean isShowPropDialog() {
		return PencilTool.isShowPropDialog();
	}

	public void reset() {
		recomputeOffsets();
	}

	@Override
	public Dimension getMinimumAnnotSize() {
		return new Dimension(-1, -1);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// Children are painted after the annotation so they draw over it.
		paintChildren(g);
	}

	@Override
	public boolean handleDrag(int event, Point2D anchor, Point2D lastPoint, Point2D currentPoint) {
		// Event codes: 0 starts the first gesture at the anchor, 1 extends the current one, 2
		// begins a new gesture and 4 drops the last. Any other code changes nothing but still
		// returns true.
		if (event == 0) {
			// start the first gesture
			setBoundsScaled((int) anchor.getX(), (int) anchor.getY(), 0, 0, viewer.getScale2D() / 100.0);
			Point2D desktopPoint = getPageTransform().transform(anchor, null);
			
			InkAnnotation inkAnnotation = (InkAnnotation) annotation;
			inkAnnotation.setSmoothed(false);
			currentGesture = inkAnnotation.addGesture();
			currentGesture.addVertex(desktopPoint.getX(), desktopPoint.getY());
			inkAnnotation.revalidateRectangle();

		} else if (event == 1) {
			// extend the current gesture
			if (currentPoint.equals(lastPoint)) return false;

			// The bounds are unioned with the new point, plus one pixel so the point falls inside.
			// Example: bounds (10,10,5,5) and point (20,8) give x 10, y 8, w 11 and h 8.
			int x = (int) Math.min(getBounds().x, currentPoint.getX());
			int y = (int) Math.min(getBounds().y, currentPoint.getY());
			int w = (int) Math.max(getBounds().x + getBounds().width, currentPoint.getX()) - x + 1;
			int h = (int) Math.max(getBounds().y + getBounds().height, currentPoint.getY()) - y + 1;

			setBoundsScaled(x, y, w, h, viewer.getScale2D() / 100.0);
			
			// Vertices are stored in the page transform's output space, not in component pixels.
			Point2D desktopPoint = getPageTransform().transform(currentPoint, null);
			currentGesture.addVertex(desktopPoint.getX(), desktopPoint.getY());

			((InkAnnotation) annotation).revalidateRectangle();
		} else if (event == 2) {
			// start another gesture
			int x = (int) Math.min(getBounds().x, currentPoint.getX());
			int y = (int) Math.min(getBounds().y, currentPoint.getY());
			int w = (int) Math.max(getBounds().x + getBounds().width, currentPoint.getX()) - x + 1;
			int h = (int) Math.max(getBounds().y + getBounds().height, currentPoint.getY()) - y + 1;

			setBoundsScaled(x, y, w, h, viewer.getScale2D() / 100.0);
			
			Point2D desktopPoint = getPageTransform().transform(currentPoint, null);
			InkAnnotation ink = (InkAnnotation) annotation;
			currentGesture = ink.addGesture();
			currentGesture.addVertex(desktopPoint.getX(), desktopPoint.getY());
			ink.revalidateRectangle();
		} else if (event == 4) {
			// remove the last gesture, if any
			InkAnnotation ink = (InkAnnotation) annotation;

			// The guard leaves an empty gesture list unchanged.
			if (ink.getGestures().getGestureCount() > 0) {
				ink.getGestures().removeGesture(ink.getGestures().getGestureCount() - 1);
			}
			ink.revalidateRectangle();
		}

		return true;
	}

	@Override
	public void moveBy(int dx, int dy) {
		// clampOffset may shrink the requested delta. The clamped values drive both the component
		// move and the vertex shift, so the two stay in step.
		int tran[] = clampOffset(dx, dy);

		dx = tran[0];
		dy = tran[1];

		super.moveBy(dx, dy);

		Point2D tran1 = new Point2D.Double(dx, dy);
		// deltaTransform converts the pixel offset to page units without translation, as it is a displacement rather
		// than a position.
		getInverseTransform().deltaTransform(tran1, tran1);

		InkAnnotation ink = (InkAnnotation) annotation;
		GestureList gestures = ink.getGestures();

		// Every vertex of every gesture is shifted by the same page-unit delta.
		for (int gestureIndex = 0; gestureIndex < gestures.getGestureCount(); gestureIndex++) {
			Vertices vertices = gestures.getGesture(gestureIndex);
			for (int vertexIndex = 0; vertexIndex < vertices.getVertexCount(); vertexIndex++) {
				Point2D pt = vertices.getVertex(vertexIndex);
				pt.setLocation(pt.getX() + tran1.getX(), pt.getY() + tran1.getY());
			}
		}

		ink.revalidateRectangle();

		// The component is revalidated only after the ink rectangle has been recomputed from the
		// moved vertices.
		revalidateAnnotation();
	}

	@Override
	public void adjustToParent(PdfConstants orientation) {
		Point2D tran1 = new Point2D.Double(-orientation.getX(), -orientation.getY()); // convert the delta to a relative value
		getPageTransform().deltaTransform(tran1, tran1);
		// add a one-unit adjustment
		tran1.setLocation(tran1.getX() + 1, tran1.getY() + 1);

		AffineTransform rotation = orientation.getTransform();
		// An identity rotation is dropped, so the loop transforms points only when the rotation
		// would change them.
		if (rotation.isIdentity()) rotation = null;

		InkAnnotation ink = (InkAnnotation) annotation;
		GestureList gestures = ink.getGestures();

		// The offset is applied before the rotation, so the rotation acts on points that have
		// already been shifted.
		for (int gestureIndex = 0; gestureIndex < gestures.getGestureCount(); gestureIndex++) {
			Vertices vertices = gestures.getGesture(gestureIndex);
			for (int vertexIndex = 0; vertexIndex < vertices.getVertexCount(); vertexIndex++) {
				Point2D pt = vertices.getVertex(vertexIndex);
				// offset the point
				pt.setLocation(pt.getX() + tran1.getX(), pt.getY() + tran1.getY());
				// apply the transform to the point
				if (rotation != null) {
					rotation.transform(pt, pt);
				}
			}
		}

		ink.revalidateRectangle();
	}

	@Override
	public int showProperties(Window owner, boolean bModal) {
		AnnotationPropertiesController tfc = new AnnotationPropertiesController();

		PdfPage page = (PdfPage) getPage();
		// Falls back to page index 0 when the view has no page.
		int pageIndex = 0;
		if (page != null) {
			pageIndex = page.getPageIndex();
		}
		return tfc.showForAnnotation(owner, viewer, pageIndex, bModal, (MeasuredLineAnnotation) annotation, Messages.LocalizedStrings.getString("Pencil") + " - " + Resources.Messages.getString("AnnotationProperties"));
	}

	@Override
	public AnnotationView createFor(PDFNotesBean pdfNotesBean, PageView pageView) {
		// A null copy yields no view and the method returns null. Otherwise the copy gets a view
		// at the origin with keepRatio off, zoomed to the bean's current scale.
		BaseAnnotation dupe = getAnnotation().copy();

		if (dupe != null) {
			PencilAnnotationView view = new PencilAnnotationView((InkAnnotation) dupe, new Point2D.Double(0, 0), pdfNotesBean, false);
			view.setZoom(pdfNotesBean.getScale2D() / 100.0);
			return view;
		}

		return null;
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		controller.setHandlesVisible(selected);
	}

	@Override
	protected void setAnnotationRect(Rectangle2D newInnerBounds) {
		((InkAnnotation) annotation).fitToRect(newInnerBounds, keepRatio);
	}

	@Override
	public boolean contains(int x, int y) {
		// x and y are component-local, so anything outside the bounds misses before any geometry
		// work.
		if (x < 0 || y < 0 || x >= getBounds().width || y >= getBounds().height) return false;

		// create a point in page coordinates
		Point2D.Double pt = new Point2D.Double(x + getBounds().x, y + getBounds().y);
		// translate to desktop and to screen
		((PageView) getParent()).getViewTransform().transform(pt, pt);
		pt.x += ((PageView) getParent()).getPage().getDisplayX();
		pt.y += ((PageView) getParent()).getPage().getDisplayY();

		// A point off the stroke still hits when the view is selected and the point lies over a
		// child component.
		if (hitsGesture(pt)) {
			return true;
		} else {
			if (isSelected()) {
				return hitsChildComponent(x, y);
			} else {
				return false;
			}
		}
	}

	private boolean hitsChildComponent(int x, int y) {
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i].getBounds().contains(x, y)) return true;
		}
		return false;
	}

	private boolean hitsGesture(Point2D.Double pt) {
		GestureList gestureList = ((InkAnnotation) annotation).getGestures();
		for (int gestureIndex = 0; gestureIndex < gestureList.getGestureCount(); gestureIndex++) {
			Vertices vertices = gestureList.getGesture(gestureIndex);
			// The loop stops one short because each step tests the segment from a vertex to the
			// next. A gesture with a single vertex therefore never hits.
			for (int vertexIndex = 0; vertexIndex < vertices.getVertexCount() - 1; vertexIndex++) {
				Point2D v1 = vertices.getVertex(vertexIndex);
				Point2D v2 = vertices.getVertex(vertexIndex + 1);

				// The tolerance widens by half the border width. Example: hitTolerance 3 and
				// border width 4 accept points closer than 5.
				if (Line2D.ptSegDist(v1.getX(), v1.getY(), v2.getX(), v2.getY(), pt.x, pt.y) < hitTolerance + ((MeasuredLineAnnotation) annotation).getBorderWidth() / 2.0) {
					return true;
				}
			}
		}
		return false;
	}

}
