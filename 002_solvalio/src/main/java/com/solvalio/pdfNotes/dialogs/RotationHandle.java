/*
 * Draws a circular rotation knob over a single selected rubber stamp, on the root pane's popup
 * layer, and turns drags of that knob into a new rotation for the stamp. Selection, deletion and
 * modification events decide which stamp is tracked. Moves, resizes, high-DPI changes and drags
 * reposition the overlay through updateLocation. Presses away from the knob are passed on to the
 * stamp, or to one of its N-resize child tools, so normal editing still works under the overlay. A
 * release after the rotation changed records an undo edit holding the starting rotation and
 * announces a document change.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.AnnotationSettings;
import com.solvalio.pdf.annotations.IAnnotSelectionListener;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.undo.AnnotationChangeListener;
import com.solvalio.pdfNotes.icons.CursorImage;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.render.AppearanceForm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class RotationHandle extends JComponent implements
		ComponentListener, IAnnotSelectionListener, MouseListener, MouseMotionListener, PropertyChangeListener {
	private PDFViewerBean viewer;
	/**
	 * Set only while exactly one RubberStampComponent is selected, otherwise null; handleShape,
	 * canRotate and findHandleAt need it set.
	 */
	private RubberStampComponent selected;
	/**
	 * Scaled once at class load, so a UI scale of 1.5 gives 54 and 18 pixels.
	 */
	private static final int BASE_SIZE = (int) (36 * JavaVersion.getUiScale());
	private static final int BASE_HANDLE_SIZE = (int) (12 * JavaVersion.getUiScale());
	private int size = BASE_SIZE;
	private int handleSize = BASE_HANDLE_SIZE;
	/**
	 * True only from a press on the knob, while rotation is allowed, until the next release.
	 */
	private boolean dragging;
	/**
	 * The N-resize tool hit at press time; it gets every forwarded event until release.
	 */
	private Component grabbedComponent;
	/**
	 * The stamp's rotation at press time, used both to detect a change and as the undo value.
	 */
	private int startRotation;

	/**
	 * Each call registers another set of listeners and adds another overlay to the layered pane.
	 */
	public static RotationHandle create(PDFViewerBean viewer) {
		return new RotationHandle(viewer);
	}
	
	/**
	 * The viewer must be a PDFNotesBean, since it is cast without a check to add the component and
	 * PDF listeners.
	 */
	private RotationHandle(PDFViewerBean viewer) {
		this.viewer = viewer;
		addMouseListener(this);
		addMouseMotionListener(this);
		this.viewer.getAnnotationManager().addSelectionListener(this);
		((PDFNotesBean) this.viewer).addComponentListener(this);
		// The current high-DPI state is applied first, then later changes of that property are
		// followed.
		setHighDpi(ViewerSettings.isHighDpi(this.viewer));
		this.viewer.addPropertyChangeListener(ViewerSettings.getHighDpiProperty().toString(), this);
		((PDFNotesBean) this.viewer).addPDFListener(new AnnotationChangeListener() {
			@Override
			public void annotDeleted(PDFNotesBean pdfBean, Annotation annot, int pageIndex) {
				if (selected != null && annot == selected.getAnnotation()) {
					refreshSelection();			
				}
			}
			
			@Override
			public void annotModified(PDFNotesBean pdfBean, Annotation annot, int pageIndex) {
				if (selected != null && annot == selected.getAnnotation()) {
					updateLocation();
				}
			}
		});
		setVisible(false);
		// The location set later is in this layered pane's coordinates, above the page views.
		this.viewer.getRootPane().getLayeredPane().add(this, JLayeredPane.POPUP_LAYER);
	}
	
	/**
	 * Centers the overlay on the stamp's anchor, the top middle of the form's bounding box. It
	 * maps that point through the annotation transform and the page-view rotation, finds its
	 * relative place in the transformed bounds, and applies that fraction to the on-screen
	 * component. With an identity transform and a bbox of (0,0,100,50), the anchor (50,0.01) gives
	 * hPercent 0.5 and vPercent 0.0002, so the center lands at the component's top middle.
	 */
	private void updateLocation() {
		if (selected == null)
			return;
		
		RubberStampComponent ra = selected;
		com.solvalio.pdf.annotations.appearance.RubberStampAnnotation rsa = (com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) ra.getAnnotation();
		AppearanceForm fdfForm = rsa.getForm();
		if (fdfForm == null)
			return;
		
		Rectangle2D bbox = fdfForm.getBBox();
		PageView pv = (PageView) ra.getParent();
		Point2D rotationHandle = new Point2D.Double(bbox.getX() + bbox.getWidth() / 2, 
												bbox.getY() + 0.01);
		
		AffineTransform at = rsa.getTransform();
		at.preConcatenate(PdfUtil.createRotation(-pv.getRotation(), pv.getBounds()).transform);
		at.transform(rotationHandle, rotationHandle);
		
		// Transform the bounds to get the extents of the annotation
		// (which will be used below to calculate where the center of the handle should be).
		Rectangle2D transformed = at.createTransformedShape(bbox).getBounds2D();
		
		// The horizontal fraction is mirrored; if the anchor sits at the left edge of the bounds,
		// hPercent is 1 and x falls on the component's right edge.
		double hPercent = 1.0 - ((rotationHandle.getX() - transformed.getX()) / transformed.getWidth());
		double vPercent = (rotationHandle.getY() - transformed.getY()) / transformed.getHeight();
		
		double x = pv.getX() + ra.getX() + ra.getWidth() * hPercent;
		double y = pv.getY() + ra.getY() + ra.getHeight() * vPercent;
		
		// Half the overlay size is subtracted so the anchor becomes the overlay's center, which
		// painting uses as the pivot.
		setLocation((int) x - getWidth() / 2, (int) y - getHeight() / 2);
	}
	
	/**
	 * Puts the knob on a circle around the overlay center, with a radius that keeps it inside the
	 * bounds. With size 36 and handle 12, the integer radius is 12, so angle 0 gives center (18,6)
	 * and an 11 by 11 ellipse at (12,0).
	 */
	private Ellipse2D handleShape() {
		double rotation = ((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) selected.getAnnotation()).getRotation();
		double angle = Math.toRadians(rotation) - ((PageView) selected.getParent()).getRotation();
		double rad = getHeight() / 2 - handleSize / 2;
		double xOffset = Math.sin(angle) * rad;
		double yOffset = Math.cos(angle) * rad;
		double center_x = getWidth() / 2 - xOffset;
		double center_y = getHeight() / 2 - yOffset;
		// One pixel smaller so the 1-pixel outline stays within the handle size.
		return new Ellipse2D.Double(Math.round(center_x - handleSize / 2), Math.round(center_y - handleSize / 2),
				handleSize - 1, handleSize - 1);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Point2D center = new Point2D.Double(getWidth() / 2, getHeight() / 2);
		Color selectionColor = AnnotationSettings.getSelectionColor();
		// Rebuilt from RGB alone, which drops any alpha in the selection color so the knob is
		// opaque.
		g2d.setColor(new Color(selectionColor.getRed(), selectionColor.getGreen(), selectionColor.getBlue()));
		g2d.setStroke(AnnotationSettings.getSelectionStroke());
		Ellipse2D handleShape = handleShape();
		
		float width = AnnotationSettings.getSelectionStroke().getLineWidth();
		// The line's start is shifted by half the stroke width.
		g2d.drawLine((int) (center.getX() - width / 2), (int) (center.getY() - width / 2), (int) (handleShape.getX() + handleShape.getWidth() / 2),
				(int) (handleShape.getY() + handleShape.getHeight() / 2));
		g2d.fill(handleShape);
		
		g2d.setColor(Color.black);
		g2d.setStroke(new BasicStroke(1));
		g2d.draw(handleShape);
	}
	
	@Override
	public void componentResized(ComponentEvent e) {
		updateLocation();
	}
	
	@Override
	public void componentMoved(ComponentEvent e) {
		updateLocation();
	}
	
	@Override
	public void componentShown(ComponentEvent e) {
		updateLocation();
		// Only the stamp's own show and hide events change visibility; the viewer's events only
		// reposition the overlay.
		if (e.getSource() instanceof RubberStampComponent)
			setVisible(true);
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		if (e.getSource() instanceof RubberStampComponent)
			setVisible(false);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		forwardMouseEvent(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// A press on the knob starts a rotation; any other press picks up an N-resize tool under
		// the pointer and forwards the event.
		if (canRotate() && handleShape().contains(e.getPoint())) {
			dragging = true;
			startRotation = ((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) selected.getAnnotation()).getRotation();
		} else {
			grabbedComponent = findHandleAt(e);
			forwardMouseEvent(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// An undo edit is added only when the rotation actually changed; the edit restores
		// startRotation on the page numbered one below the viewer's page number.
		if (dragging && ((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) selected.getAnnotation()).getRotation() != startRotation) {
			if (viewer instanceof PDFNotesBean) {
				Map<String, Object> props = new HashMap<String, Object>();
				props.put("Rotation", Integer.valueOf(startRotation));
				AnnotationPropertiesEdit edit = new AnnotationPropertiesEdit(selected.getAnnotation(), viewer, viewer.getPageNumber() - 1, true, props);
				((PDFNotesBean) viewer).getUndoManager().addEdit(edit);
			}
			viewer.documentChanged(new DocumentEvent(null, 12, viewer.getPageNumber() - 1,
					selected.getAnnotation()));
		}
		dragging = false;
		// Forwarding comes before clearing grabbedComponent so the release still reaches the
		// grabbed tool.
		forwardMouseEvent(e);	
		grabbedComponent = null;
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (canRotate() && dragging) {
			// The pointer angle is measured in stamp coordinates around the stamp's center. H
			// shares the center's x and the pointer's y, so the law of cosines gives the angle
			// from the vertical through the center.
			Point2D dragPoint = SwingUtilities.convertMouseEvent(this, e, selected).getPoint();
			Point2D center = new Point2D.Double(selected.getWidth() / 2, selected.getHeight() / 2);
			Point2D horizontal = new Point2D.Double(center.getX(), dragPoint.getY());
			
			double dtd = Point2D.distance(center.getX(), center.getY(), dragPoint.getX(), dragPoint.getY());
			double dth = Point2D.distance(horizontal.getX(), horizontal.getY(), dragPoint.getX(), dragPoint.getY());
			double htd = Point2D.distance(center.getX(), center.getY(), horizontal.getX(), horizontal.getY());
			
			// Use Law of Cosines to calculate angle in radians.
			double radians = Math.acos((
					Math.pow(dtd, 2) + Math.pow(htd, 2) - Math.pow(dth, 2)
					) / (2 * dtd * htd));
			// Convert the angle from radians to degrees.
			double degrees = Math.toDegrees(radians);
			// Handle the cases where the angle has not been calculated correctly because one of its vertices is
			// in a position where the angle would be either 0 or 180 degrees. In these cases the
			// result of the acos() call is NaN.
			if (Double.isNaN(degrees)) {
				// If the mouse provided location is to the right of center,
				// then the angle should be 90 degrees, else it should be
				// 270.
				degrees = (dragPoint.getX() > center.getX()) ? 90
						: 270;
			} else {
				// Quadrant fixes give a clockwise angle from straight up. Pointer (cx+10, cy-10)
				// gives dtd 14.14, htd 10, dth 10 and cos 0.707, so 45 degrees with no branch
				// taken. Below right becomes 180 minus that angle, below left 180 plus it, and
				// above left 360 minus it. Pointer straight above gives 360, and a pointer exactly
				// at the center gives NaN and then 270.
				if (dragPoint.getX() >= center.getX() && dragPoint.getY() > center.getY()) {
					degrees = 180 - degrees;
				} else if (dragPoint.getX() <= center.getX() && dragPoint.getY() > center.getY()) {
					degrees = 180 + degrees;
				} else if (dragPoint.getX() <= center.getX() && dragPoint.getY() < center.getY()) {
					degrees = 360 - degrees;
				}
			}

			if (e.isShiftDown()) {
				degrees = snapAngle(degrees);
			}
			
			// Viewer and page rotation are removed, then the value is negated and truncated, so 45
			// degrees on an unrotated page stores -45.
			double rotation = degrees - viewer.getRotation() - ((PdfPage) selected.getPage()).getPageRotation();
			((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) selected.getAnnotation()).setRotation((int) -rotation);
			// The stamp is redrawn and notified before the overlay moves to follow the new anchor.
			selected.updateStamp();
			selected.annotUpdated();
			updateLocation();
			
		} else {
			forwardMouseEvent(e);
		}
	}
	
	/**
	 * Normalizes to [0,360) and rounds to the nearest multiple of 22.5; an exact remainder of
	 * 11.25 rounds down. 30 gives 22.5, 35 gives 45, and 360 gives 0.
	 */
	private double snapAngle(double degrees) {
		double snappedDegrees = degrees % 360;
		
		if (snappedDegrees < 0) {
			snappedDegrees += 360;
		}
		
		double diff = 22.5;
		double rem = snappedDegrees % diff;
		
		return rem > diff / 2 ? snappedDegrees + (diff - rem) : snappedDegrees - rem;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Cursor priority: an N-resize tool, then the knob, with a custom image whose hotspot is
		// half the scaled 16-pixel size, then the stamp's cursor, then the current page view's
		// cursor.
		Component handle = findHandleAt(e);
		if (handle != null) {
			setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
		} else if (handleShape().contains(e.getPoint())) {
			setCursor(FontSizeUtil.createCursor(new CursorImage(FontSizeUtil.scale(16)), new Point((int) (8 * FontSizeUtil.scale(16) / 16.0), (int) (8 * FontSizeUtil.scale(16) / 16.0))));
		} else {
			MouseEvent temp = SwingUtilities.convertMouseEvent(this, e, selected);
			if (selected.contains(temp.getPoint())) {
				setCursor(selected.getCursor());	
			} else {
				setCursor(viewer.getPageView(viewer.getPageNumber()).getCursor());
			}
		}
	}
	
	/**
	 * Rotation needs both an editable annotation under the document's permission checks and this
	 * overlay being enabled.
	 */
	private boolean canRotate() {
		return PermissionChecks.isAnnotationEditable(selected.getAnnotation(), viewer.getDocument()) 
				&& isEnabled();
	}
	
	@Override
	public void componentSelected(AnnotationComponent ac) {
		refreshSelection();
	}
	
	private void refreshSelection() {
		Vector<AnnotationComponent> components = viewer.getAnnotationManager().getSelectedComponents();
		
		// Only a selection of exactly one stamp is tracked; its component listener makes its
		// moves, shows and hides drive the overlay.
		if (components.size() == 1 && components.get(0) instanceof RubberStampComponent) {
			selected = (RubberStampComponent) components.get(0);
			selected.addComponentListener(this);
			updateLocation();
			if (selected.isVisible()) {
				setVisible(true);
			}
		} else {
			if (selected != null) {
				selected.removeComponentListener(this);
				selected = null;
			}
			setVisible(false);
		}
	}
	
	@Override
	public void componentsDeselected(Vector<AnnotationComponent> annotations) {
		refreshSelection();
	}
	
	private Component findHandleAt(MouseEvent e) {
		MouseEvent m = SwingUtilities.convertMouseEvent(this, e, selected);
		if (selected.contains(m.getPoint())) {
			Component component = selected.getComponentAt(m.getPoint());
			// Only AnnotationTool children showing the N-resize cursor count as handles to grab.
			if (component instanceof AnnotationTool && ((AnnotationTool) component).getCursor().getType() == Cursor.N_RESIZE_CURSOR) {
				return component;
			}
		}
		return null;
	}
	
	private void forwardMouseEvent(MouseEvent e) {
		// A grabbed tool gets events wherever the pointer is; otherwise the stamp gets them only
		// when the point lies inside it.
		if (grabbedComponent != null) {
			MouseEvent forwardedEvent = SwingUtilities.convertMouseEvent(this, e, grabbedComponent);
			grabbedComponent.dispatchEvent(forwardedEvent);
		} else if (selected != null) {
			MouseEvent forwardedEvent = SwingUtilities.convertMouseEvent(this, e, selected);
			if (selected.contains(forwardedEvent.getPoint())) {
				selected.dispatchEvent(forwardedEvent);
			}
		}
 	}
	
	/**
	 * Doubles both sizes in high-DPI mode and resizes, but does not move the overlay;
	 * propertyChange repositions it afterwards.
	 */
	public void setHighDpi(boolean highDpi) {
		this.size = BASE_SIZE * (highDpi ? 2 : 1);
		this.handleSize = BASE_HANDLE_SIZE * (highDpi ? 2 : 1);
		setSize(size, size);
	}
	

	/**
	 * Registered only for the high-DPI property, so any event here means that setting may have
	 * changed.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		setHighDpi(ViewerSettings.isHighDpi(viewer));
		updateLocation();
	}
}
