/*
 * Shows a line annotation and hit-tests it against its drawn segments instead of its whole
 * rectangle. contains maps a click into page space and measures the distance to each segment.
 * syncAnnotationRect and recomputeOffsets convert between the annotation rectangle and the
 * component bounds without the superclass border padding. paintLabel draws a note marker when a
 * plain line has contents.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.ViewerSettings;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Component used to hold line annotations.
 */
public class LineAnnotationComponent extends ShapeAnnotationComponent {
	public LineAnnotationComponent(LineAnnotation annotation, Point2D origin, IPDFActionHandler actionHandler) {
		super(annotation, origin, actionHandler);
	}

	/**
	 * Base hit distance in page units; the wide setting swaps in wideHitTolerance.
	 */
	private static final int hitTolerance = 4;

	@Override
	public boolean contains(int x, int y) {
		// only points within the component bounds can hit the line
		if (x < 0 || y < 0 || x >= getBounds().width || y >= getBounds().height) {
			return false;
		}

		// Converts the component-relative point into parent coordinates, undoes the page view's
		// zoom and rotation, then adds the page display offset so it matches the annotation's
		// coordinates.
		Point2D.Double pnt = new Point2D.Double(x + getBounds().x, y + getBounds().y);
		((PdfConstants) getParent()).getInverseTransform().transform(pnt, pnt);

		pnt.x += ((PageView) getParent()).getPage().getDisplayX();
		pnt.y += ((PageView) getParent()).getPage().getDisplayY();

		LineAnnotation a = (LineAnnotation) getAnnotation();

		// add extra pixels because of scaling issues
		if (a.isIntentDimension()) {
			// For dimension lines, the main shape segment accepts twice the base tolerance.
			if (Line2D.ptSegDist(a.getShapeStartX(), a.getShapeStartY(), a.getShapeEndX(), a.getShapeEndY(), pnt.x,
					pnt.y) < (ViewerSettings.useWideHitArea(getViewerBean()) ? wideHitTolerance
					: hitTolerance) * 2) {
				return true;
			}

			// The two leader segments, from each shape end to its line endpoint, accept the base
			// tolerance plus half the border width.
			if (Line2D.ptSegDist(a.getShapeStartX(), a.getShapeStartY(), a.getX1(), a.getY1(), pnt.x, pnt.y) < (ViewerSettings
					.useWideHitArea(getViewerBean()) ? wideHitTolerance : hitTolerance) + ((MeasuredLineAnnotation) getAnnotation()).getBorderWidth()
					/ 2.0) {
				return true;
			}

			if (Line2D.ptSegDist(a.getShapeEndX(), a.getShapeEndY(), a.getX2(), a.getY2(), pnt.x, pnt.y) < (ViewerSettings
					.useWideHitArea(getViewerBean()) ? wideHitTolerance : hitTolerance) + ((MeasuredLineAnnotation) getAnnotation()).getBorderWidth()
					/ 2.0) {
				return true;
			}
		} else {
			// A plain line is tested only against its single segment from (X1,Y1) to (X2,Y2).
			if (Line2D.ptSegDist(a.getX1(), a.getY1(), a.getX2(), a.getY2(), pnt.x, pnt.y) < (ViewerSettings
					.useWideHitArea(getViewerBean()) ? wideHitTolerance : hitTolerance) + ((MeasuredLineAnnotation) getAnnotation()).getBorderWidth()
					/ 2.0) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void syncAnnotationRect() {
		// The rectangle is the page bounds shifted back by the origin, with no padding removed.
		// The offsets are therefore zero.
		Rectangle2D.Double newAnnotBnds = new Rectangle2D.Double();
		newAnnotBnds.setRect(getPageBounds());
		newAnnotBnds.x += origin.getX();
		newAnnotBnds.y += origin.getY();

		annotation.setRectangle(newAnnotBnds);

		offsetY = offsetX = 0;
	}

	@Override
	public void recomputeOffsets() {
		Rectangle2D aRect = annotation.getRectangle();

		Rectangle2D.Double componentBounds = new Rectangle2D.Double(aRect.getX() - origin.getX(), aRect.getY()
				- origin.getY(), aRect.getWidth(), aRect.getHeight());

		// getBounds rounds outward to whole pixels, and the offsets keep the fractional remainder.
		// For example, x = 10.3 gives bnds.x = 10 and offsetX = 0.3.
		Rectangle bnds = componentBounds.getBounds();
		offsetX = componentBounds.getX() - bnds.x;
		offsetY = componentBounds.getY() - bnds.y;

		setPageBounds(bnds);
		updateBounds();
	}

	@Override
	protected void paintLabel(Graphics g) {
		// Measured Line Annotations already have their own label support.
		if (((LineAnnotation) annotation).isIntentDimension() || PdfUtil.isEmpty((Object) annotation.getContents())) {
			return;
		}

		// Centers the default note marker within the component.
		int labelX = getWidth() / 2 - NoteMarker.DEFAULT.getWidth() / 2;
		int labelY = getHeight() / 2 - NoteMarker.DEFAULT.getHeight() / 2;

		NoteMarker.DEFAULT.paint(g, labelX, labelY, markerFill, markerOutline, hasFocus());
	}
}
