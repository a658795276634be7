/*
 * Shows one small square handle over an annotation component and lets the user drag it to reshape
 * the annotation. The handle's place is read from its DragHandler each time getLocation is called,
 * so `setLocation(getLocation())` just snaps the component to wherever the handler says it is. A
 * left press snapshots the annotation's geometry, drags move the handler's point and repaint the
 * annotation, and the left release compares against the snapshot to push an undo edit and signal a
 * document change. Popup triggers and most clicks are forwarded to the annotation component in its
 * own coordinates.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.DimensionAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.ResizeAnnotationUndoable;
import com.solvalio.pdfNotes.editors.AnnotationEditor;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * For showing annotation handles and moving them around. The handle
 * is always placed at the position given by its drag handler.
 */
public class CalloutHandleComponent extends JComponent implements MouseListener,
		MouseMotionListener {

	/**
	 * Component whose annotation is reshaped; its location is added in dragTo, and events this
	 * handle does not handle are forwarded to it.
	 */
	protected SelectableAnnotationComponent annotationComponent;
	protected PDFViewerBean viewer;
	/**
	 * Computed once when the class loads, from the display scale factor; at a factor of 1.5 these
	 * are 9 and 36 pixels.
	 */
	public static final int HANDLE_SIZE = (int) (6 * JavaVersion.getScaleFactor());
	public static final int LARGE_HANDLE_SIZE = (int) (24 * JavaVersion.getScaleFactor());
	public static final int HANDLE_OFFSET = 8;
	/**
	 * Vertex position captured on a left press over a DimensionAnnotation and handed to the undo
	 * edit if the vertex moved.
	 */
	protected Point2D startPoint;

	/**
	 * The only record of the handle's position; getLocation reads it, so it must be set before any
	 * location call.
	 */
	protected DragHandler locator;

	/**
	 * Geometry captured on a left press over a FreeTextCallout; mouseReleased compares it with the
	 * current geometry.
	 */
	private Rectangle2D startBounds;
	private Rectangle2D startInnerBounds;
	private double[] startArrow;

	/**
	 * True only between a left press and a left release on an editable handle; mouseDragged
	 * ignores motion otherwise.
	 */
	private boolean dragging = false;

	public CalloutHandleComponent(SelectableAnnotationComponent owner,
			DragHandler locator, int cursorType, PDFViewerBean viewer) {
		initialize(owner, locator, Cursor.getPredefinedCursor(cursorType),
				viewer);
	}

	public CalloutHandleComponent(SelectableAnnotationComponent owner,
			DragHandler locator, Cursor cursor, PDFViewerBean viewer) {
		initialize(owner, locator, cursor, viewer);
	}

	private void initialize(SelectableAnnotationComponent owner,
			DragHandler locator, Cursor cursor, PDFViewerBean viewer) {
		this.annotationComponent = owner;
		this.viewer = viewer;

		setSize(HANDLE_SIZE, HANDLE_SIZE);
		setCursor(cursor);
		// The handle starts hidden until it is made visible.
		setVisible(false);
		setFocusable(false);

		this.locator = locator;
		// Only valid after the locator field is assigned above, because the overridden getLocation
		// reads it.
		setLocation(getLocation()); // moves the handle to the locator's position

		addMouseListener(this);
		addMouseMotionListener(this);
	}

	@Override
	public void paint(Graphics g) {
		if (isVisible()) {
			// The large-handle setting is checked on every paint, so switching it resizes the
			// handle the next time it is drawn.
			if (getWidth() != (ViewerSettings.useLargeHandles(viewer) ? LARGE_HANDLE_SIZE : HANDLE_SIZE)) {
				setSize(ViewerSettings.useLargeHandles(viewer) ? LARGE_HANDLE_SIZE : HANDLE_SIZE,
						ViewerSettings.useLargeHandles(viewer) ? LARGE_HANDLE_SIZE : HANDLE_SIZE);
			}
			setLocation(getLocation()); // moves the handle to the locator's position
			// XOR painting against white makes the fill contrast with whatever is underneath.
			g.setXORMode(Color.white);

			if (!ViewerSettings.useLargeHandles(viewer)) {
				g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
			} else {
				// Large handles fill a square HANDLE_OFFSET smaller than the component, shifted
				// toward the side the cursor points to. At scale 1 an SE handle fills 16x16 from
				// (8,8), the bottom-right part of the 24x24 area. Cursor types not listed draw
				// nothing.
				switch (getCursor().getType()) {
				case Cursor.CUSTOM_CURSOR:
					g.fillRect(4, 4, getWidth() - HANDLE_OFFSET,
							getHeight() - HANDLE_OFFSET);
					break;
				case Cursor.SW_RESIZE_CURSOR:
					g.fillRect(0, HANDLE_OFFSET, getWidth() - HANDLE_OFFSET,
							getHeight() - HANDLE_OFFSET);
					break;
				case Cursor.SE_RESIZE_CURSOR:
					g.fillRect(HANDLE_OFFSET, HANDLE_OFFSET, getWidth()
							- HANDLE_OFFSET, getHeight() - HANDLE_OFFSET);
					break;
				case Cursor.NW_RESIZE_CURSOR:
					g.fillRect(0, 0, getWidth() - HANDLE_OFFSET, getHeight()
							- HANDLE_OFFSET);
					break;
				case Cursor.NE_RESIZE_CURSOR:
					g.fillRect(HANDLE_OFFSET, 0, getWidth() - HANDLE_OFFSET,
							getHeight() - HANDLE_OFFSET);
					break;
				case Cursor.N_RESIZE_CURSOR:
					g.fillRect(4, 0, getWidth() - HANDLE_OFFSET,
							getHeight() - HANDLE_OFFSET);
					break;
				case Cursor.S_RESIZE_CURSOR:
					g.fillRect(4, HANDLE_OFFSET, getWidth()
							- HANDLE_OFFSET, getHeight() - HANDLE_OFFSET);
					break;
				case Cursor.W_RESIZE_CURSOR:
					g.fillRect(0, 4, getWidth() - HANDLE_OFFSET,
							getHeight() - HANDLE_OFFSET);
					break;
				case Cursor.E_RESIZE_CURSOR:
					g.fillRect(HANDLE_OFFSET, 4, getWidth()
							- HANDLE_OFFSET, getHeight() - HANDLE_OFFSET);
					break;
				case Cursor.MOVE_CURSOR:
					g.fillRect(4, 4, getWidth() - HANDLE_OFFSET,
							getHeight() - HANDLE_OFFSET);
					break;
				}
			}
		}
	}

	/**
	 * Moves this handle to the current position of its drag handler.
	 */
	public void updateLocation() {
		setLocation(getLocation());
	}

	protected boolean isEditable() {
		// Both the document's permission for this annotation and the component's enabled flag are
		// required.
		if (PermissionChecks.isAnnotationEditable(annotationComponent.getAnnotation(), viewer.getDocument()) && isEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	public void mouseClicked(MouseEvent e) {
		// With a CalloutEditor locator only a left double-click does anything; all other clicks in
		// this branch are dropped, not forwarded.
		if (locator instanceof CalloutEditor && annotationComponent instanceof CalloutComponent) {
			if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
				((CalloutComponent) annotationComponent).handleDoubleClick(e);
		} else {
			dispatchToAnnotation(e);
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		// The popup trigger is forwarded even when the annotation is not editable, and processing
		// then continues.
		if (e.isPopupTrigger()) {
			dispatchToAnnotation(e);
		}

		if (!isEditable()) {
			return;
		}

		if (SwingUtilities.isLeftMouseButton(e)) {
			dragging = true;

			if (annotationComponent.getAnnotation() instanceof FreeTextCallout) {
				if (annotationComponent instanceof MarkupComponent) {
					// Any text still in the editor is committed before the snapshot is taken; a
					// failure is printed and the press goes on.
					try {
						((AnnotationEditor) ((MarkupComponent) annotationComponent).getTextPane()).applyText();
					} catch (PDFException e1) {
						e1.printStackTrace();
					}
				}

				//Preserve start rectangle
				FreeTextCallout cAnnot = (FreeTextCallout) annotationComponent.getAnnotation();
				// Clones keep the snapshot separate from the objects the annotation returns.
				startBounds = (Rectangle2D) cAnnot.getRectangle().clone();
				startInnerBounds = (Rectangle2D) cAnnot.getInnerRect().clone();
				startArrow = cAnnot.getArrow().clone();
			}

			if (annotationComponent.getAnnotation() instanceof DimensionAnnotation) {

				// Assumes the locator of a handle on a DimensionAnnotation is a VertexHandle.
				startPoint = ((VertexHandle) locator).getPoint();
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			dispatchToAnnotation(e);
		}

		if (!isEditable()) {
			return;
		}

		if (SwingUtilities.isLeftMouseButton(e)) {
			dragging = false;

			//Add the undo
			if (annotationComponent.getAnnotation() instanceof FreeTextCallout) {
				// A press and release with no geometry change records no undo and fires no event.
				if (hasGeometryChanged((FreeTextCallout) annotationComponent.getAnnotation())) {

					ResizeAnnotationUndoable undoable = new ResizeAnnotationUndoable(
							(FreeTextCallout) annotationComponent.getAnnotation(), startBounds, startInnerBounds, startArrow, viewer);

					// Only a PDFNotesBean viewer offers an undo manager here; other viewers get
					// the change without an undo entry.
					if (viewer instanceof PDFNotesBean) {
						((PDFNotesBean) viewer).getUndoManager().addEdit(undoable);
					}

					PdfPage page = (PdfPage) annotationComponent.getPage();
					// The document-change event needs a page index, so it is skipped when the
					// component has no page.
					if (page != null) {
						viewer.documentChanged(new DocumentEvent(null, 12, page.getPageIndex(),
								annotationComponent.getAnnotation()));
					}
				}
			}

			if (annotationComponent.getAnnotation() instanceof DimensionAnnotation) {
				Point2D endPoint = ((VertexHandle) locator).getPoint();
				if (!PdfUtil.pointsEqual(endPoint, startPoint)) {
					VertexMoveEdit undoable = new VertexMoveEdit(
							(DimensionAnnotation) annotationComponent.getAnnotation(), ((VertexHandle) locator).getPointIndex(), startPoint, viewer);

					if (viewer instanceof PDFNotesBean) {
						((PDFNotesBean) viewer).getUndoManager().addEdit(undoable);
					}

					PdfPage page = (PdfPage) annotationComponent.getPage();
					if (page != null) {
						viewer.documentChanged(new DocumentEvent(null, 12, page.getPageIndex(),
								annotationComponent.getAnnotation()));
					}
				}
			}

			// Runs on every left release that passes the edit check, whether or not anything
			// moved.
			annotationComponent.annotUpdated();
		}
	}

	private boolean hasGeometryChanged(FreeTextCallout annotation) {
		// Exact comparisons: any difference in the outer rectangle, inner rectangle, arrow length
		// or any arrow coordinate returns true at once.
		if (!startBounds.equals(annotation.getRectangle())) {
			return true;
		}

		if (!startInnerBounds.equals(annotation.getInnerRect())) {
			return true;
		}

		double arrow[] = annotation.getArrow();
		if (arrow.length != startArrow.length) {
			return true;
		}
		for (int i = 0; i < arrow.length; i++) {
			if (arrow[i] != startArrow[i]) {
				return true;
			}
		}

		return false;
	}

	public void mouseDragged(MouseEvent e) {
		if (!isEditable()) {
			return;
		}

		if (dragging) {
			dragTo(e.getPoint());
		}
	}

	// changes the locator to a new location
	protected void dragTo(Point position) {
		// The event point is relative to this handle. Adding the handle's and the annotation
		// component's locations converts it to the annotation's parent space. Example: a mouse at
		// (3,2) on a handle at (10,20) in an annotation at (100,50) becomes (113,72).
		Point handleLocation = getLocation();
		Point annotationLocation = annotationComponent.getLocation();

		position.translate(handleLocation.x, handleLocation.y);
		position.translate(annotationLocation.x, annotationLocation.y);

		// A point outside the parent's bounds is ignored, so the handle stops at the edge.
		if (locator.isInsideParent(position)) {
			locator.setPosition(position);

			// The cached appearance is cleared so the repaint draws the new geometry.
			annotationComponent.getAnnotation().invalidateAppearance();
			annotationComponent.repaint();
		}
	}

	public void mouseMoved(MouseEvent e) {
	}

	public Point getLocation() {
		// Truncates the handler's position to whole pixels; (12.7, 3.2) becomes (12, 3).
		return new Point((int) locator.getPosition().getX(), (int) locator
				.getPosition().getY());
	}

	private void dispatchToAnnotation(MouseEvent e) {
		// The event is converted to the annotation component's coordinates before it is dispatched
		// there.
		MouseEvent converted = SwingUtilities.convertMouseEvent(this, e,
				annotationComponent);
		annotationComponent.dispatchEvent(converted);
	}
}
