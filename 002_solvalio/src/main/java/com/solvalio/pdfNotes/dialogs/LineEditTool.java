/*
 * Lets the user drag a handle on a line annotation to reshape it: depending on the mode, a drag
 * moves the first endpoint, moves the second endpoint, or changes the leader length. mousePressed
 * snapshots the endpoints, the leader length and the press point in screen coordinates.
 * mouseDragged writes new geometry straight into the annotation on every event, snapping to
 * 45-degree directions while Shift is held. mouseReleased compares the result with the snapshot
 * and, only if something changed, notifies the viewer and, for a PDFNotesBean viewer, adds an undo
 * edit holding the old values; a press must therefore precede drag and release.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.AnnotationChangeEdit;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

/**
 * Mouse tool that drags one end of a line annotation or changes the length of its leader line.
 */
public class LineEditTool extends AnnotationTool {

	/**
	 * Mode constants: MOVE_LINE drags X1/Y1, END_POINT drags X2/Y2, and START_POINT changes the
	 * leader length rather than moving a point.
	 */
	public static final int MOVE_LINE = 1;
	public static final int END_POINT = 2;
	public static final int START_POINT = 3;
	/**
	 * One of the three constants above; getHandleOffset also returns this value.
	 */
	private int mode;
	private Point dragAnchor;
	/**
	 * Endpoints as they were at the last press, in annotation coordinates; both snapping and the
	 * change check on release measure against these, not the live values.
	 */
	private Point2D.Double startPoint;
	private Point2D.Double endPoint;
	/**
	 * Leader length at the last press, restored by the undo edit in START_POINT mode.
	 */
	private double originalValue;

	public LineEditTool(SelectableAnnotationComponent annotComp, Cursor defCursor, PDFViewerBean viewer, int mode) {
		super(annotComp, defCursor, viewer);
		this.mode = mode;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// The popup trigger is forwarded but does not end handling, so a left release still
		// finishes the drag.
		if (e.isPopupTrigger())
			forwardEvent(e);

		if (!canEdit())
			return;

		if (SwingUtilities.isLeftMouseButton(e)) {
			dragging = false;
			LineAnnotation line = (LineAnnotation) annotationComponent.getAnnotation();
			AnnotationChangeEdit edit = null;
			if (mode == START_POINT) {
				if (originalValue != line.getLeaderLength()) {
					// The edit receives the pre-drag leader length; the annotation already holds
					// the new one.
					edit = new AnnotationChangeEdit(line, originalValue, viewer);
					
					PdfPage page = (PdfPage) annotationComponent.getPage();
					if (page != null) {
						DocumentEvent docEvent = new DocumentEvent(null, 12, page.getPageIndex(), annotationComponent.getAnnotation());
						viewer.documentChanged(docEvent);
					}
				}
			} else {
				// Exact equality is enough here because the line is only changed through the drag,
				// so an untouched line keeps the snapshot values.
				if (startPoint.equals(new Point2D.Double(line.getX1(), line.getY1())) && endPoint.equals(new Point2D.Double(line.getX2(), line.getY2()))) {
					// No change. Don't issue an edit.
				} else {
					// The rectangle is used as a carrier for the two pre-drag endpoints: x,y is
					// the first point and width,height is the second, e.g. (10,20)-(110,20)
					// becomes x=10, y=20, w=110, h=20.
					edit = new AnnotationChangeEdit(line, new Rectangle2D.Double(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY()), viewer);
					
					PdfPage page = (PdfPage) annotationComponent.getPage();
					if (page != null) {
						DocumentEvent docEvent = new DocumentEvent(null, 12, page.getPageIndex(), annotationComponent.getAnnotation());
						viewer.documentChanged(docEvent);
					}
					
				}
			}

			if (viewer instanceof PDFNotesBean && edit != null)
				((PDFNotesBean) viewer).getUndoManager().addEdit(edit);
			
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger())
			forwardEvent(e);

		if (!canEdit())
			return;

		if (SwingUtilities.isLeftMouseButton(e)) {
			dragging = true;

			Point offset = getLocationOnScreen();
			// Press and drag positions are converted to screen coordinates so deltas stay correct
			// even if this handle component is relocated while the line changes.
			dragStartPoint = new Point(e.getPoint());
			dragStartPoint.translate(offset.x, offset.y);
			// The anchor starts at the press point but, unlike dragStartPoint, is advanced on every
			// drag event for the leader-length mode.
			dragAnchor = new Point(dragStartPoint);

			LineAnnotation line = (LineAnnotation) annotationComponent.getAnnotation();
			startPoint = new Point2D.Double(line.getX1(), line.getY1());
			endPoint = new Point2D.Double(line.getX2(), line.getY2());
			originalValue = line.getLeaderLength();
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (!canEdit() || !dragging)
			return;

		LineAnnotation line = (LineAnnotation) annotationComponent.getAnnotation();

		double angle, dist;

		// With shift held, the angle is snapped to 45 degree sectors centred on the axes and diagonals
		switch (mode) {
		case MOVE_LINE:
			// The delta is measured from the press, so the new point is always snapshot plus total
			// movement and rounding does not accumulate.
			Point2D delta = getDeltaFromPress(e);
			if (e.isShiftDown()) { // snap to 45 degree steps:
				angle = computeAngle(endPoint.x, endPoint.y, startPoint.x + delta.getX(), startPoint.y + delta.getY());
				// dist is the length divided by the square root of 2, the x and y offset of a
				// 45-degree diagonal of that length: length 10 gives about 7.07 on each axis.
				dist = Math.sqrt(Math.pow(Point2D.distance(endPoint.x, endPoint.y, startPoint.x + delta.getX(), startPoint.y + delta.getY()), 2) / 2);
				// Every bound is an odd multiple of pi/8 (22.5 degrees); the horizontal sector
				// wraps around zero, so both angle > 15pi/8 and angle <= pi/8 count.
				if (angle > 5.890486225480862 || angle <= 0.39269908169872414 || (angle > 2.748893571891069 && angle <= 3.5342917352885173)) {
					// Horizontal
					line.setX1(startPoint.x + delta.getX());
					// Horizontal keeps the dragged x but pins y to the fixed end, so the line
					// stays level.
					line.setY1(endPoint.y);
				} else if (angle > 0.39269908169872414 && angle <= 1.1780972450961724) {
					// Diagonal
					line.setX1(endPoint.x + dist);
					line.setY1(endPoint.y + dist);
				} else if ((angle > 1.1780972450961724 && angle <= 1.9634954084936207) || (angle > 4.319689898685965 && angle <= 5.105088062083414)) {
					// Vertical
					line.setX1(endPoint.x);
					line.setY1(startPoint.y + delta.getY());
				} else if (angle > 1.9634954084936207 && angle <= 2.748893571891069) {
					// Diagonal
					line.setX1(endPoint.x - dist);
					line.setY1(endPoint.y + dist);
				} else if (angle > 3.5342917352885173 && angle <= 4.319689898685965) {
					// Diagonal
					line.setX1(endPoint.x - dist);
					line.setY1(endPoint.y - dist);
				} else if (angle > 5.105088062083414 && angle <= 5.890486225480862) {
					// Diagonal
					line.setX1(endPoint.x + dist);
					line.setY1(endPoint.y - dist);
				}

			} else {
				line.setX1(startPoint.x + delta.getX());
				line.setY1(startPoint.y + delta.getY());
			}
			if (line.isIntentDimension()) {
				((ScaledDimensionAnnotation) annotationComponent).updateDimensionLabel();
			}

			break;

		case START_POINT:
			// Unlike the endpoint modes, this mode uses the movement since the previous drag
			// event, because the result is added to the current leader length.
			Point2D delta2 = getDeltaFromAnchor(e);

			Line2D.Double line2D = new Line2D.Double(line.getShapeStartX(), line.getShapeStartY(), line.getShapeEndX(), line.getShapeEndY());

			// Define a point at the line start plus the drag amount
			Point2D.Double newStart = new Point2D.Double(line.getShapeStartX() + delta2.getX(), line.getShapeStartY() + delta2.getY());

			// Get the distance to the line from the new point. The distance needs to be multiplied by 1 or -1
			// depending on whether the new start point is located to the left or to the right of the line
			double newYhDelta = line2D.ptLineDist(newStart) * line2D.relativeCCW(newStart);

			// Example: dragging 3 units away from the line on its counter-clockwise side adds
			// about +3; dragging to the other side subtracts.
			line.setLeaderLength(line.getLeaderLength() + newYhDelta);

			// Advancing the anchor makes the next event apply only new movement; without it, the
			// whole distance from the press would be added again on every event.
			dragAnchor.x = getLocationOnScreen().x + e.getX();
			dragAnchor.y = getLocationOnScreen().y + e.getY();
			break;

		case END_POINT:
			Point2D delta3 = getDeltaFromPress(e);
			if (e.isShiftDown()) { // snap to 45 degree steps:
				// The angle is taken from the fixed start snapshot to the dragged end, so snapping
				// pivots around the end that is not being moved.
				angle = computeAngle(startPoint.x, startPoint.y, endPoint.x + delta3.getX(), endPoint.y + delta3.getY());
				dist = Math.sqrt(Math.pow(Point2D.distance(startPoint.x, startPoint.y, endPoint.x + delta3.getX(), endPoint.y + delta3.getY()), 2) / 2);
				if (angle > 5.890486225480862 || angle <= 0.39269908169872414 || (angle > 2.748893571891069 && angle <= 3.5342917352885173)) {
					// Horizontal
					line.setX2(endPoint.x + delta3.getX());
					line.setY2(startPoint.y);
				} else if (angle > 0.39269908169872414 && angle <= 1.1780972450961724) {
					// Diagonal
					line.setX2(startPoint.x + dist);
					line.setY2(startPoint.y + dist);
				} else if ((angle > 1.1780972450961724 && angle <= 1.9634954084936207) || (angle > 4.319689898685965 && angle <= 5.105088062083414)) {
					// Vertical
					line.setX2(startPoint.x);
					line.setY2(endPoint.y + delta3.getY());
				} else if (angle > 1.9634954084936207 && angle <= 2.748893571891069) {
					// Diagonal
					line.setX2(startPoint.x - dist);
					line.setY2(startPoint.y + dist);
				} else if (angle > 3.5342917352885173 && angle <= 4.319689898685965) {
					// Diagonal
					line.setX2(startPoint.x - dist);
					line.setY2(startPoint.y - dist);
				} else if (angle > 5.105088062083414 && angle <= 5.890486225480862) {
					// Diagonal
					line.setX2(startPoint.x + dist);
					line.setY2(startPoint.y - dist);
				}

			} else {
				line.setX2(endPoint.x + delta3.getX());
				line.setY2(endPoint.y + delta3.getY());
			}

			if (line.isIntentDimension()) {
				((ScaledDimensionAnnotation) annotationComponent).updateDimensionLabel();
			}

			break;
		}

		((ScaledDimensionAnnotation) annotationComponent).refreshAll();
		// Offsets are recomputed after every change in geometry so the component matches the new
		// line bounds.
		annotationComponent.recomputeOffsets();
	}

	private Point2D getDeltaFromAnchor(MouseEvent e) {
		int newX = e.getX() + getLocationOnScreen().x - dragAnchor.x;
		int newY = e.getY() + getLocationOnScreen().y - dragAnchor.y;
		Point delta = new Point(newX, newY);
		// deltaTransform ignores translation, so only scale and rotation convert the pixel delta
		// into annotation units.
		return annotationComponent.getInverseTransform().deltaTransform(delta, null);
	}

	private Point2D getDeltaFromPress(MouseEvent e) {
		Point cursorPos = e.getPoint();
		cursorPos.translate(getLocationOnScreen().x, getLocationOnScreen().y);
		int dx = cursorPos.x - dragStartPoint.x;
		int dy = cursorPos.y - dragStartPoint.y;
		Point delta = new Point(dx, dy);
		return annotationComponent.getInverseTransform().deltaTransform(delta, null);
	}

	/**
	 * Returns the direction from (cx,cy) to (px,py) in the range [0, 2pi); e.g. a=-1, b=-1 gives
	 * pi + atan(1) = 5pi/4, which falls in the (9pi/8, 11pi/8] sector. Coincident points give 0,
	 * which snaps to horizontal.
	 */
	private double computeAngle(double cx, double cy, double px, double py) {
		double a = px - cx;
		double b = py - cy;
		double angle = 0;
		if (a == 0) {
			if (b == 0) {
				angle = 0;
			} else if (b > 0) {
				angle = Math.PI / 2;
			} else {
				angle = 3 * (Math.PI / 2);
			}
		} else if (b == 0) {
			if (a > 0) {
				angle = 0;
			} else {
				angle = Math.PI;
			}
		} else if (a < 0) {
			angle = Math.PI + Math.atan(b / a);
		} else if (b < 0) {
			// For a > 0 and b < 0 atan is negative, so 2pi is added to keep the result
			// non-negative.
			angle = 2 * (Math.PI) + Math.atan(b / a);
		} else {
			angle = Math.atan(b / a);
		}
		return angle;
	}

	@Override
	protected void updateLocation() {
		// With a custom cursor the base class repositioning is skipped and the component stays
		// where it is.
		if (getCursor().getType() == Cursor.CUSTOM_CURSOR)
			return;
		super.updateLocation();
	}

	@Override
	protected int getHandleOffset() {
		// The mode constant doubles as the handle offset, so changing the values 1 to 3 also
		// changes what the base class receives.
		return mode;
	}
}
