/*
 * An on-page component for line annotations (plain lines, arrows and distance dimensions) that
 * gives them draggable end handles, plus a label handle, or for dimension lines a handle set off
 * from the midpoint. The annotation's intent flags choose the matching tool settings: ArrowTool,
 * DistanceTool or LineTool. Moves and handle drags map screen positions back through the inverse
 * transform into page coordinates on the annotation, then refresh bounds and handles; zoom and
 * rotation changes reposition the handles. For dimension lines, a MeasurementController kept as a
 * viewer client property receives the distance and angle.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.annotations.actions.PopupMenu;
import com.solvalio.pdf.annotations.actions.ShapeAnnotationComponent;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.font.FontFactory;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.measure.MeasurementController;
import com.solvalio.pdfNotes.settings.ArrowTool;
import com.solvalio.pdfNotes.settings.DistanceTool;
import com.solvalio.pdfNotes.settings.LineTool;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class ScaledDimensionAnnotation extends ShapeAnnotationComponent implements AnnotationView, MovableAnnotationComponent {
	private AnnotationTool startHandle;
	private AnnotationTool labelHandle;
	private AnnotationTool endHandle;
	private AnnotationTool dimensionHandle;
	/**
	 * End styles as read during the last drag of handle 0. They are swapped onto the line when a
	 * drag crosses the fixed point.
	 */
	private int lineStartStyle;
	private int lineEndStyle;
	private PDFViewerBean viewer;
	private AnnotationHandles handleManager;

	/**
	 * Creates a new line annotation component.
	 * 
	 * @param annot
	 *            the line annotation
	 * @param topLeft
	 *            the initial location
	 * @param viewer
	 *            Document view object
	 */
	public ScaledDimensionAnnotation(LineAnnotation annot, Point2D topLeft, PDFViewerBean viewer) {
		super(annot, topLeft, viewer);
		this.viewer = viewer;
		
		// End-point handles get ids 1 and 2 and the dimension handle id 3. A line gets either a
		// dimension handle or a label handle, so the other field stays null.
		handleManager = new AnnotationHandles(this, viewer);
		handleManager.attachListeners();
		startHandle = handleManager.addPositionedCursorHandle(0, 0, getResizeCursor(), 1);
		endHandle = handleManager.addPositionedCursorHandle(0, 0, getResizeCursor(), 2);
		if (annot.isIntentDimension()) {
			dimensionHandle = handleManager.addPositionedCursorHandle(0, 0, getResizeCursor(), 3);
		} else {
			labelHandle = handleManager.addResizeHandle(0, 0, 13);
		}
		// Needs every handle created first, because it positions all of them from the current
		// coordinates.
		updateHandles();
	}
	
	@Override
	protected PopupMenu createPopupMenu() {
		return new PropertiesPopup(annotation, this, true, viewer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isShowPropDialog() {
		// Arrow intent is checked before dimension intent, so a line with both flags follows
		// ArrowTool; the same order holds in the other intent switches.
		if (((Line) annotation).isIntentArrow()) {
			return ArrowTool.isShowPropDialog();
		} else if (((Line) annotation).isIntentDimension()) {
			return DistanceTool.isShowPropDialog();
		} else {
			return LineTool.isShowPropDialog();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dimension getMinimumAnnotSize() {
		if (((Line) annotation).isIntentArrow()) {
			return ArrowTool.getMinimumAnnotSize();
		} else if (((Line) annotation).isIntentDimension()) {
			return DistanceTool.getMinimumAnnotSize();
		} else {
			return LineTool.getMinimumAnnotSize();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paint(Graphics g) {
		// The stroke is saved because super.paint may change it. It is restored before the child
		// handles are painted.
		Stroke oldStroke = ((Graphics2D) g).getStroke();
		super.paint(g);
		((Graphics2D) g).setStroke(oldStroke);
		// If painting the children changes the handle width, the handles are moved again so they
		// still sit on the line's ends.
		int handleSize = startHandle.getWidth();
		paintChildren(g);

		if (handleSize != startHandle.getWidth()) {
			updateHandles();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void moveBy(int xDelta, int yDelta) {
		// The delta is clamped first. The clamped amount is then mapped back through the inverse
		// transform's delta part, which has no translation, into page units, and both end points
		// shift by it.
		int[] delta = clampOffset(xDelta, yDelta);
		xDelta = delta[0];
		yDelta = delta[1];

		super.moveBy(xDelta, yDelta);

		Point2D xformedDelta = new Point2D.Double(xDelta, yDelta);
		getInverseTransform().deltaTransform(xformedDelta, xformedDelta);

		LineAnnotation line = (LineAnnotation) annotation;
		// setCoordinates takes x1, x2, y1, y2 in that order, not as point pairs.
		line.setCoordinates(line.getX1() + xformedDelta.getX(), line.getX2() + xformedDelta.getX(), line.getY1() + xformedDelta.getY(),
				line.getY2() + xformedDelta.getY());
		revalidateAnnotation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void adjustToParent(PdfConstants trans) {
		// The parent offset is negated and taken into page units, then added to both end points.
		Point2D topLeft = new Point2D.Double(-trans.getX(), -trans.getY());
		getInverseTransform().deltaTransform(topLeft, topLeft);

		LineAnnotation line = (LineAnnotation) annotation;
		Point2D start = new Point2D.Double(line.getX1() + topLeft.getX(), line.getY1() + topLeft.getY());
		Point2D end = new Point2D.Double(line.getX2() + topLeft.getX(), line.getY2() + topLeft.getY());

		// The page view's turn taken back, without its zoom, as the points are in page units already.
		AffineTransform annotXForm = trans.getInverseTransform();
		annotXForm.scale(trans.getScale(), trans.getScale());

		// An identity transform would leave the points unchanged, so it is skipped.
		if (!annotXForm.isIdentity()) {
			annotXForm.transform(start, start);
			annotXForm.transform(end, end);
		}

		line.setCoordinates(start.getX(), end.getX(), start.getY(), end.getY());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleDrag(int handle, Point2D start, Point2D activePt, Point2D fixedPt) {
		// Only handles 0 and 1 change the line; any other handle id returns true and changes
		// nothing.
		if (handle == 0 | handle == 1) {
			LineAnnotation line = (LineAnnotation) annotation;

			// Only handle 0 writes the dragged position into the start point first, so the
			// controller can apply to the moved point, and it records the current end styles.
			if (handle == 0) {
				Point2D newStart = getInverseTransform().transform(start, null);
				line.setX1(newStart.getX());
				line.setY1(newStart.getY());

				if (line.isIntentDimension()) {
					MeasurementController controller = getDimensionController();
					if (controller != null) {
						controller.applyToAnnotation((MeasuredLineAnnotation) annotation);
					}
				}
				lineStartStyle = line.getLineStartStyle();
				lineEndStyle = line.getLineEndStyle();
			}

			// Keeps start left of the fixed point. When start is dragged past it, the two points
			// swap and so do the end styles, so each style stays with its end: start x 200 with
			// fixed x 100 becomes start 100 with fixed 200.
			if (start.getX() > fixedPt.getX()) {
				
				Point2D.Double temp = new Point2D.Double(start.getX(), start.getY());
				start = new Point2D.Double(fixedPt.getX(), fixedPt.getY());
				fixedPt = new Point2D.Double(temp.getX(), temp.getY());
					
				
				line.setStartStyle(lineEndStyle);
				line.setEndStyle(lineStartStyle);
			} else {
				line.setStartStyle(lineStartStyle);
				line.setEndStyle(lineEndStyle);
			}

			Point2D start2 = getInverseTransform().transform(start, null);
			Point2D end = getInverseTransform().transform(fixedPt, null);
			
			line.setCoordinates(start2.getX(), end.getX(), start2.getY(), end.getY());
			// The leader length's sign follows the page-space direction: -15 when x1 > x2,
			// otherwise 15.
			if (line.isIntentDimension()) {
				if (line.getX1() > line.getX2()) {
					line.setLeaderLength(-15);
				} else {
					line.setLeaderLength(15);
				}
				updateDimensionLabel();
			}
			updateBounds();
		}
		return true;
	}
	
	/**
	 * Updates the distance and angle fields in the measurement controller.
	 */
	public void updateDimensionLabel() {
		// Runs only while the controller's dialog is visible. The x values are multiplied by
		// getFirstX and the y values by getLength before the angle and distance are computed.
		MeasurementController controller = getDimensionController();
		if (controller != null && controller.isDialogVisible()) {
			LineAnnotation line = (LineAnnotation) getAnnotation();
			Point2D start = new Point2D.Double(line.getX1() * line.getFirstX(), line.getY1() * line.getLength());
			Point2D end = new Point2D.Double(line.getX2() * line.getFirstX(), line.getY2() * line.getLength());
			controller.updateAngle(start.getX(), start.getY(), end.getX(), end.getY());
			controller.updateDistance(start.distance(end));
		}
	}

	/**
	 * Null when the viewer has no such client property; every caller checks for that.
	 */
	private MeasurementController getDimensionController() {
		return (MeasurementController) viewer.getClientProperty("DimensionController"); //$NON-NLS-1$
	}
	
	/**
	 * Coordinates are made relative to the annotation rectangle, mapped into component pixels and
	 * clamped so a handle never sticks out past the right or bottom edge: with width 100 and
	 * handleWidth 8, x 96 becomes 92.
	 */
	private void updateHandles() {
		LineAnnotation line = (LineAnnotation) annotation;
		Point2D.Double start = new Point2D.Double(line.getX1(), line.getY1());
		Point2D.Double end = new Point2D.Double(line.getX2(), line.getY2());

		start.x -= line.getRectangle().getMinX();
		start.y -= line.getRectangle().getMinY();

		end.x -= line.getRectangle().getMinX();
		end.y -= line.getRectangle().getMinY();

		getTransform().transform(start, start);
		getTransform().transform(end, end);

		// With large handles, lineWidth 8 is taken off the handle width, and also off any position
		// beyond the first handleWidth pixels, so those handles sit centred on the point.
		int lineWidth = ViewerSettings.useLargeHandles(viewer) ? 8 : 0;
		int handleWidth = (startHandle.getWidth() - lineWidth);

		// Make sure the coordinate is at least 'handleWidth' below the maximum
		// X/Y coordinates. If it is not the handle would be
		// half off of the page.
		if (start.x + handleWidth > getWidth()) {
			start.x = getWidth() - handleWidth;
		}

		if (start.y + handleWidth > getHeight()) {
			start.y = getHeight() - handleWidth;
		}

		if (end.x + handleWidth > getWidth()) {
			end.x = getWidth() - handleWidth;
		}
		if (end.y + handleWidth > getHeight()) {
			end.y = getHeight() - handleWidth;
		}

		// Position each handle.
		startHandle.setLocation((int) (start.getX() <= handleWidth ? start.getX() : start.getX() - lineWidth),
				(int) (start.getY() <= handleWidth ? start.getY() : start.getY() - lineWidth));

		endHandle.setLocation((int) (end.getX() <= handleWidth ? end.getX() : end.getX() - lineWidth),
				(int) (end.getY() <= handleWidth ? end.getY() : end.getY() - lineWidth));
		
		
		// The label handle goes at the midpoint of the clamped end points, shifted back by half of
		// lineWidth.
		if (!line.isIntentDimension()) {
			labelHandle.setLocation((int) ((start.x + end.x - lineWidth) / 2d), (int) ((start.y + end.y - lineWidth) / 2d));
		} else {
			Point2D.Double shapeStart = new Point2D.Double(line.getShapeStartX(), line.getShapeStartY());
			Point2D.Double shapeEnd = new Point2D.Double(line.getShapeEndX(), line.getShapeEndY());
			
			shapeStart.x -= line.getRectangle().getMinX();
			shapeStart.y -= line.getRectangle().getMinY();
			
			shapeEnd.x -= line.getRectangle().getMinX();
			shapeEnd.y -= line.getRectangle().getMinY();
			
			// The offset from the midpoint is half the default font's thickness, in page units.
			// The default font: Helvetica at 10 points; its thickness is its ascent plus descent.
			FontBase defaultFont = FontFactory.createPlaceholderFont(10, "Helvetica"); //$NON-NLS-1$
			// The thickness is the ascent plus the descent's magnitude, in page units.
			double pdfThickness = defaultFont.getAscent() + Math.abs(defaultFont.getDescent());
			
			// Offset the handle from the line's midpoint, perpendicular to the line
			Point2D.Double midPoint = new Point2D.Double((shapeStart.x + shapeEnd.x) / 2d, (shapeStart.y + shapeEnd.y) / 2d);
			Point2D.Double normalVector = new Point2D.Double();
			// Builds a vector of length pdfThickness/2 along the line, pointing from the midpoint
			// toward the shape start, with x = sqrt((t/2)^2 / (m^2 + 1)) and y = m * x. For t = 10
			// on a horizontal line (m = 0) it is (5, 0) or (-5, 0), and the -90 degree turn below
			// makes it (0, -5) or (0, 5).
			if (midPoint.x != shapeStart.x) {
				double m = (shapeStart.y - midPoint.y) / (shapeStart.x - midPoint.x);
				normalVector.x = (float) Math.sqrt(Math.pow((pdfThickness / 2), 2) / (Math.pow(m, 2) + 1));
				normalVector.x *= sign(shapeStart.x - midPoint.x);
				normalVector.y = m * normalVector.x;
			} else {
				normalVector.x = 0;
				normalVector.y = (float) ((pdfThickness / 2) * sign(shapeStart.y - midPoint.y));
			}
			AffineTransform affRot = AffineTransform.getRotateInstance(-Math.PI / 2);
			affRot.transform(normalVector, normalVector);
			
			midPoint.x += normalVector.x;
			midPoint.y += normalVector.y;
			
			getTransform().transform(shapeStart, shapeStart);
			getTransform().transform(shapeEnd, shapeEnd);
			getTransform().transform(midPoint, midPoint);
			
			dimensionHandle.setLocation((int) midPoint.x, (int) midPoint.y);
		}
	}
	
	/**
	 * Returns 0 for zero, so a zero-length line gets no offset at all.
	 */
	private int sign(double x) {
		if (x < 0) {
			return -1;
		} else if (x > 0) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Each setter already repositions the handles. The updateBounds and updateHandles calls then
	 * place them again for the new bounds.
	 */
	public void updateFromTransform(PdfConstants xForm) {
		setZoom(xForm.getScale());
		setRotation(xForm.getRotation());
		updateBounds();
		updateHandles();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int showProperties(Window parent, boolean canUndo) {
		AnnotationEditDialog dlg = new AnnotationEditDialog();
		String title = null;

		if (((Line) annotation).isIntentArrow()) {
			title = Messages.LocalizedStrings.getString("Arrow") + " - " + Resources.Messages.getString("AnnotationProperties");
		} else if (((Line) annotation).isIntentDimension()) {
			title = Messages.LocalizedStrings.getString("Distance") + " - " + Resources.Messages.getString("AnnotationProperties" ); 
		} else {
			title = Messages.LocalizedStrings.getString("Line") + " - " + Resources.Messages.getString("AnnotationProperties"); 
		}

		PdfPage page = (PdfPage) getPage();
		// Page index 0 is used when the component has no page.
		int pageIndex = 0;
		if (page != null) {
			pageIndex = page.getPageIndex();
		}
		return dlg.editAnnotation(parent, viewer, pageIndex, canUndo, (LineAnnotation) annotation, title);
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setZoom(double mag) {
		super.setZoom(mag);
		updateHandles();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRotation(double angle) {
		super.setRotation(angle);
		updateHandles();
	}
	
	public void refreshAll() {
		// The rectangle may have changed (a wider line, moved end points): the component follows it.
		recomputeOffsets();
		// Handles are repositioned after the offsets, so they use the new rectangle.
		updateHandles();
		revalidateAnnotation();
		repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AnnotationView createFor(PDFNotesBean copyBean, PageView pageView) {
		// The copy's end styles are reset to the tool defaults for its kind. It is placed at the
		// origin of the target bean at that bean's zoom, and getScale2D is divided by 100, so 150
		// gives 1.5. A null copy yields null.
		BaseAnnotation annot = getAnnotation().copy();
		if (annot != null) {
			LineAnnotation line = (LineAnnotation) annot;
			if (line.isIntentArrow()) {
				line.setLineStartStyle(ArrowTool.getDefaultLineStartStyle());
				line.setLineEndStyle(ArrowTool.getDefaultLineEndStyle());
			} else if (line.isIntentDimension()) {
				line.setLineStartStyle(DistanceTool.getDefaultLineStartStyle());
				line.setLineEndStyle(DistanceTool.getDefaultLineEndStyle());
			} else {
				line.setLineStartStyle(LineTool.getDefaultLineStartStyle());
				line.setLineEndStyle(LineTool.getDefaultLineEndStyle());
			}
			ScaledDimensionAnnotation copy = new ScaledDimensionAnnotation(line, new Point2D.Double(0, 0), copyBean);
			copy.setZoom(copyBean.getScale2D() / 100d);
			return copy;
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSelected(boolean selected) {
		// For a dimension line, updateDimensionLabel() shows the distance and angle computed
		// from the current coordinates.
		if (selected) {
			// While the dialog is visible, selecting any line clears the labels, but only
			// dimension lines fill them again.
			MeasurementController controller = getDimensionController();
			if (controller != null && controller.isDialogVisible()) {
				controller.clearLabels();
				LineAnnotation line = (LineAnnotation) getAnnotation();
				if (line.isIntentDimension()) {
					controller.setMeasurementType("Distance");
					updateDimensionLabel();
				}
			}
		}
		super.setSelected(selected);
		// Handles are shown or hidden to match the selection after the base class updates it.
		handleManager.setHandlesShown(selected);
	}

	@Override
	public void annotUpdated() {
		refreshAll();
	}
}
