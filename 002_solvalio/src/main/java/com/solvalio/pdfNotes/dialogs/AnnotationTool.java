/*
 * A small handle component placed over a selectable annotation, whose cursor type decides its
 * role: a move handle, one of eight resize handles, or a custom-cursor handle centred on the
 * annotation. A left press records the screen-space start point, the annotation's component bounds
 * and a copy of its rectangle. Drags then either resize by deriving new bounds from the recorded
 * ones with clamped deltas, or move the selection through the annotation manager. Release turns
 * the change into an undoable edit when the viewer is a PDFNotesBean and reports a document change
 * for each page involved. Clicks and popup triggers are passed on to the annotation, and the
 * handle follows the annotation's resizes and repaints itself in XOR mode at a size chosen by the
 * viewer settings.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.MoveAnnotationsEdit;
import com.solvalio.pdfNotes.edit.ResizeBoundsEdit;
import com.solvalio.pdfNotes.undo.UndoManager;
import com.solvalio.pdfNotes.editors.AnnotationEditor;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Listens to its own mouse events and to the annotation's component events, so each handle
 * instance is tied to exactly one annotation.
 */
public class AnnotationTool extends JComponent implements MouseListener, MouseMotionListener, ComponentListener {

	protected SelectableAnnotationComponent annotationComponent;
	protected PDFViewerBean viewer;

	/**
	 * Handle sides in pixels, scaled by the display scale and truncated; at scale 1.5 the base
	 * size is 9 and the large size 36.
	 */
	public static final int BASE_HANDLE_SIZE = (int) (6 * JavaVersion.getDisplayScale());
	public static final int LARGE_HANDLE_SIZE = (int) (24 * JavaVersion.getDisplayScale());

	/**
	 * Pixels trimmed from a large handle's fill; paint shifts that fill along each axis by this
	 * inset, by 4 or by nothing, depending on the cursor type.
	 */
	public static final int CURSOR_INSET = 8;

	/**
	 * Mouse position at press time in screen coordinates, so drags keep measuring against it even
	 * while this handle moves with a resizing annotation.
	 */
	protected Point dragStartPoint;
	/**
	 * The annotation's bounds at press; every resize derives new bounds from these plus the total
	 * drag delta rather than from the current bounds, and release compares against them to decide
	 * whether an edit happened.
	 */
	protected Rectangle originalBounds;
	/**
	 * The annotation's rectangle when the drag started, which the resize edit's undo gives back.
	 */
	private Rectangle2D originalRect;
	
	/**
	 * Smallest width or height allowed for the content; the clamp methods add twice the
	 * annotation's border padding to it.
	 */
	private static final int MIN_SIZE = 10;
	
	/**
	 * Total movement the annotation manager applied during the current move drag, reset on press;
	 * mouseDragged requests only the difference from the mouse delta, and release builds the move
	 * edit from these totals.
	 */
	private int dragDX = 0;
	private int dragDY = 0;

	/**
	 * True from a left press on an editable annotation until the left release; drags outside that
	 * span are ignored.
	 */
	protected boolean dragging = false;
	
	/**
	 * Starts hidden, unfocusable and at the base handle size; the cursor constant chooses how the
	 * handle drags, where it sits and how it paints, and listening on the annotation lets its
	 * resizes reposition the handle.
	 */
	public AnnotationTool(SelectableAnnotationComponent annotationComponent, int cursor, PDFViewerBean viewer) {
		this.annotationComponent = annotationComponent;
		this.viewer = viewer;
		setSize(BASE_HANDLE_SIZE, BASE_HANDLE_SIZE);
		setCursor(Cursor.getPredefinedCursor(cursor));
		setVisible(false);
		setFocusable(false);
		addMouseListener(this);
		addMouseMotionListener(this);
		this.annotationComponent.addComponentListener(this);
	}

	/**
	 * Same setup as the other constructor but with a ready Cursor; one whose type is CUSTOM_CURSOR
	 * is centred on the annotation by updateLocation.
	 */
	public AnnotationTool(SelectableAnnotationComponent annotationComponent, Cursor cursor, PDFViewerBean viewer) {
		this.annotationComponent = annotationComponent;
		this.viewer = viewer;
		setSize(BASE_HANDLE_SIZE, BASE_HANDLE_SIZE);
		setCursor(cursor);
		setVisible(false);
		setFocusable(false);
		addMouseListener(this);
		addMouseMotionListener(this);
		this.annotationComponent.addComponentListener(this);
	}

	public void mouseClicked(MouseEvent e) {
		forwardEvent(e);
	}

	/**
	 * Converts the event's point from this handle's coordinates into the annotation component's
	 * and dispatches it there, so the annotation reacts as if it had been clicked directly.
	 */
	protected void forwardEvent(MouseEvent e) {
		MouseEvent eventCompEvent = SwingUtilities.convertMouseEvent(this, e, annotationComponent);
		annotationComponent.dispatchEvent(eventCompEvent);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
		// Popup triggers are forwarded before the permission check, so they reach the annotation
		// even when it cannot be edited.
		if (e.isPopupTrigger()) {
			forwardEvent(e);
		}

		if (!canEdit()) {
			return;
		}

		// A move cursor commits a move edit only if the selection actually moved; any other cursor
		// commits a resize edit only if the bounds differ from those at press.
		if (SwingUtilities.isLeftMouseButton(e)) {
			dragging = false;
			if (getCursor().getType() == Cursor.MOVE_CURSOR) {
				if (dragDX != 0 || dragDY != 0) {
					// The edit gets a clone of the selection vector, so later changes to the
					// manager's selection list do not change which annotations the edit refers to.
					Vector<AnnotationComponent> selectedAnns = viewer.getAnnotationManager().getSelectedComponents();
					MoveAnnotationsEdit edit = new MoveAnnotationsEdit((Vector<SelectableAnnotationComponent>) selectedAnns.clone(), dragDX, dragDY, viewer);

					// Without a PDFNotesBean there is no undo manager; the change is still
					// reported below but is not recorded for undo.
					if (viewer instanceof PDFNotesBean) {
						UndoManager undoManager = ((PDFNotesBean) viewer).getUndoManager();
						undoManager.addEdit(edit);
					}

					// Each selected annotation is reported with its own page index; ones without a
					// page are skipped.
					for (int i = 0; i < selectedAnns.size(); i++) {
						PdfPage sourcePage = (PdfPage) selectedAnns.get(i).getPage();
						if (sourcePage != null) {
							viewer.documentChanged(new DocumentEvent(null, 12, sourcePage.getPageIndex(), selectedAnns.get(i).getAnnotation()));
						}
					}
				}
			} else {
				if (originalBounds != null && !originalBounds.equals(annotationComponent.getBounds())) {
					// The edit holds both the component bounds and the annotation rectangle saved
					// at press, so undo can restore either.
					ResizeBoundsEdit edit = new ResizeBoundsEdit(annotationComponent.getAnnotation(), originalBounds, originalRect, viewer);

					if (viewer instanceof PDFNotesBean) {
						UndoManager undoManager = ((PDFNotesBean) viewer).getUndoManager();
						undoManager.addEdit(edit);
					}

					if (annotationComponent instanceof FormFieldEditor) {
						((FormFieldEditor) annotationComponent).refreshEditor();
					}
					PdfPage sourcePage = (PdfPage) annotationComponent.getPage();
					if (sourcePage != null) {
						viewer.documentChanged(new DocumentEvent(null, 12, sourcePage.getPageIndex(), annotationComponent.getAnnotation()));
					}
				}

			}
		}
	}

	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			forwardEvent(e);
		}

		if (!canEdit()) {
			return;
		}

		if (SwingUtilities.isLeftMouseButton(e)) {
			dragging = true;
			if (annotationComponent instanceof MarkupComponent) {
				try {
					((AnnotationEditor) ((MarkupComponent) annotationComponent).getTextPane()).applyText();
				} catch (PDFException e1) {
					e1.printStackTrace();
				}
			}
			// Stores the start point in screen coordinates by adding this handle's screen location
			// to the event point.
			Point compDisplayLoc = getLocationOnScreen();
			dragStartPoint = e.getPoint();
			dragStartPoint.translate(compDisplayLoc.x, compDisplayLoc.y);
			originalBounds = annotationComponent.getBounds();
			// Cloned so later changes to the annotation's rectangle leave the saved copy as it
			// was.
			originalRect = (Rectangle2D) annotationComponent.getAnnotation().getRectangle().clone();
			dragDY = dragDX = 0;
		}
	}

	public void mouseDragged(MouseEvent e) {
		if (!canEdit() || !dragging)
			return;

		Point compDisplayLoc = getLocationOnScreen();

		Point newMouse = e.getPoint();
		newMouse.translate(compDisplayLoc.x, compDisplayLoc.y);
		// dx and dy are the total movement since the press, not since the last event.
		int dx = newMouse.x - dragStartPoint.x;
		int dy = newMouse.y - dragStartPoint.y;

		int cursorType = getCursor().getType();

		// Constrained drags keep the original aspect ratio by cutting the larger part of the
		// motion down to match the other; with bounds 100 by 50 (ratio 0.5), an SE drag of dx 40,
		// dy 10 gives 20 > 10, so dx becomes 10 / 0.5 = 20. NE and SW use the negative ratio
		// because there the two coordinates move in opposite directions.
		if (isConstrained(e)) {
			double ratio = (double) originalBounds.height / (double) originalBounds.width;
			switch (cursorType) {
			case Cursor.NE_RESIZE_CURSOR:
				if (-ratio * dx < dy) {
					dx = (int) (dy / -ratio);
				} else {
					dy = (int) (dx * -ratio);
				}
				break;
			case Cursor.SE_RESIZE_CURSOR:
				if (ratio * dx > dy) {
					dx = (int) (dy / ratio);
				} else {
					dy = (int) (dx * ratio);
				}
				break;
			case Cursor.NW_RESIZE_CURSOR:
				if (ratio * dx < dy) {
					dx = (int) (dy / ratio);
				} else {
					dy = (int) (dx * ratio);
				}
				break;
			case Cursor.SW_RESIZE_CURSOR:
				if (-ratio * dx > dy) {
					dx = (int) (dy / -ratio);
				} else {
					dy = (int) (dx * -ratio);
				}
				break;

			}
		}

		// Starts from the current bounds so fields a handle does not touch stay as they are.
		Rectangle newBounds = annotationComponent.getBounds();
		switch (cursorType) {

		// Moving the left or top edge shifts x or y by the clamped delta and shrinks the size by
		// the same amount, so the opposite edge stays put; with no padding, x 50, width 100 and dx
		// 30 give x 80 and width 70.
		case Cursor.NW_RESIZE_CURSOR:
			newBounds.x = originalBounds.x + clampXDelta(dx);
			newBounds.y = originalBounds.y + clampYDelta(dy);
			newBounds.width = originalBounds.width - clampXDelta(dx);
			newBounds.height = originalBounds.height - clampYDelta(dy);
			break;
		case Cursor.W_RESIZE_CURSOR:
			newBounds.x = originalBounds.x + clampXDelta(dx);
			newBounds.width = originalBounds.width - clampXDelta(dx);
			break;
		case Cursor.SW_RESIZE_CURSOR:
			newBounds.x = originalBounds.x + clampXDelta(dx);
			newBounds.width = originalBounds.width - clampXDelta(dx);
			newBounds.height = originalBounds.height + clampHeightDelta(dy);
			break;
		case Cursor.S_RESIZE_CURSOR:
			newBounds.height = originalBounds.height + clampHeightDelta(dy);
			break;
		case Cursor.SE_RESIZE_CURSOR:
			newBounds.width = originalBounds.width + clampWidthDelta(dx);
			newBounds.height = originalBounds.height + clampHeightDelta(dy);
			break;
		case Cursor.E_RESIZE_CURSOR:
			newBounds.width = originalBounds.width + clampWidthDelta(dx);
			break;
		case Cursor.NE_RESIZE_CURSOR:
			newBounds.width = originalBounds.width + clampWidthDelta(dx);
			newBounds.y = originalBounds.y + clampYDelta(dy);
			newBounds.height = originalBounds.height - clampYDelta(dy);
			break;
		case Cursor.N_RESIZE_CURSOR:
			newBounds.y = originalBounds.y + clampYDelta(dy);
			newBounds.height = originalBounds.height - clampYDelta(dy);
			break;

		case Cursor.MOVE_CURSOR:
			// The annotation manager moves the whole selection by what the mouse went since the last
			// event; its deltas accumulate for the move edit built on release.
			Point deltas = ((AnnotationActions) viewer.getAnnotationManager()).moveSelection(dx - dragDX, dy - dragDY, false, annotationComponent);
			// The totals add the movement the manager returned rather than the amount requested,
			// so the next request and the move edit both follow what was actually applied.
			dragDX += deltas.getX();
			dragDY += deltas.getY();
			break;
		}
		// Move drags never set bounds here; resize bounds are applied only when they differ from
		// the current ones.
		if (cursorType != Cursor.MOVE_CURSOR && !newBounds.equals(annotationComponent.getBounds())) {
			annotationComponent.applyBounds(newBounds);
		}
		annotationComponent.repaint();
	}

	/**
	 * Shift, or the annotation being a RubberStampComponent, locks the aspect ratio.
	 */
	private boolean isConstrained(MouseEvent e) {
		if (e.isShiftDown() || annotationComponent instanceof RubberStampComponent) {
			return true;
		}

		return false;
	}

	/**
	 * Limits a right-edge delta so the edge stays inside the parent's width and the width stays at
	 * least MIN_SIZE plus twice the padding; the minimum check runs second and wins when both
	 * apply. With parent width 500, x 400 and width 80, dx 50 becomes 20.
	 */
	protected int clampWidthDelta(int theDX) {
		if (originalBounds.getMaxX() + theDX > annotationComponent.getParent().getBounds().width) {
			theDX = annotationComponent.getParent().getBounds().width - (int) originalBounds.getMaxX();
		}

		if (originalBounds.width + theDX < MIN_SIZE + 2 * annotationComponent.getBorderPadding()) {
			theDX = MIN_SIZE + 2 * annotationComponent.getBorderPadding() - originalBounds.width;
		}

		return theDX;
	}

	/**
	 * Limits a left-edge delta so x stays at or above 0 and the remaining width stays at least
	 * MIN_SIZE plus twice the padding; with x 20, width 100 and no padding, dx -30 becomes -20 and
	 * dx 95 becomes 90.
	 */
	protected int clampXDelta(int theDX) {
		if (originalBounds.x + theDX < 0) {
			theDX = -originalBounds.x;
		}

		if (originalBounds.width - theDX < MIN_SIZE + 2 * annotationComponent.getBorderPadding()) {
			theDX = originalBounds.width - MIN_SIZE - 2 * annotationComponent.getBorderPadding();
		}

		return theDX;
	}

	/**
	 * Same rule as clampXDelta, applied to the top edge with y and height.
	 */
	protected int clampYDelta(int theDY) {
		if (originalBounds.y + theDY < 0) {
			theDY = -originalBounds.y;
		}

		if (originalBounds.height - theDY < MIN_SIZE + 2 * annotationComponent.getBorderPadding()) {
			theDY = originalBounds.height - MIN_SIZE - 2 * annotationComponent.getBorderPadding();
		}

		return theDY;
	}

	/**
	 * Same rule as clampWidthDelta, applied to the bottom edge and bounded by the parent's height.
	 */
	protected int clampHeightDelta(int theDY) {
		if (originalBounds.getMaxY() + theDY > annotationComponent.getParent().getBounds().height) {
			theDY = annotationComponent.getParent().getBounds().height - (int) originalBounds.getMaxY();
		}

		if (originalBounds.height + theDY < MIN_SIZE + 2 * annotationComponent.getBorderPadding()) {
			theDY = MIN_SIZE + 2 * annotationComponent.getBorderPadding() - originalBounds.height;
		}

		return theDY;
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	/**
	 * Keeps the handle on its edge or corner after the annotation resizes, since each position is
	 * computed from the annotation's width and height.
	 */
	public void componentResized(ComponentEvent e) {
		updateLocation();
	}

	/**
	 * Right and bottom handles sit at the annotation size minus the handle size plus 1; with width
	 * 100 and handle 6, an NE handle goes to x 95. NW and move handles have no case and keep their
	 * current location.
	 */
	protected void updateLocation() {
		switch (getCursor().getType()) {
		case Cursor.CUSTOM_CURSOR:
			// centered in the annotation
			setLocation(annotationComponent.getWidth() / 2 - getWidth() / 2, annotationComponent.getHeight() / 2 - getHeight() / 2);
			break;
		case Cursor.NE_RESIZE_CURSOR:
			setLocation(annotationComponent.getWidth() - getWidth() + 1, 0);
			break;
		case Cursor.N_RESIZE_CURSOR:
			setLocation((annotationComponent.getWidth() - getWidth()) / 2, 0);
			break;
		case Cursor.W_RESIZE_CURSOR:
			setLocation(0, (annotationComponent.getHeight() - getWidth()) / 2);
			break;
		case Cursor.SW_RESIZE_CURSOR:
			setLocation(0, annotationComponent.getHeight() - getWidth() + 1);
			break;
		case Cursor.S_RESIZE_CURSOR:
			setLocation((annotationComponent.getWidth() - getWidth()) / 2, annotationComponent.getHeight() - getWidth() + 1);
			break;
		case Cursor.SE_RESIZE_CURSOR:
			setLocation(annotationComponent.getWidth() - getWidth() + 1, annotationComponent.getHeight() - getWidth() + 1);
			break;
		case Cursor.E_RESIZE_CURSOR:
			setLocation(annotationComponent.getWidth() - getWidth() + 1, (annotationComponent.getHeight() - getWidth()) / 2);
			break;
		}
	}

	public void paint(Graphics g) {
		if (isVisible()) {
			// When the large-handle setting has changed, resizes the handle and relocates it,
			// because edge and corner positions depend on the handle size.
			if (getWidth() != (ViewerSettings.useLargeHandles(viewer) ? LARGE_HANDLE_SIZE : BASE_HANDLE_SIZE)) {
				setSize(ViewerSettings.useLargeHandles(viewer) ? LARGE_HANDLE_SIZE : BASE_HANDLE_SIZE, ViewerSettings.useLargeHandles(viewer) ? LARGE_HANDLE_SIZE : BASE_HANDLE_SIZE);
				updateLocation();
			}

			// XOR mode against white makes the fill invert the pixels below instead of painting
			// one fixed color.
			g.setXORMode(Color.white);

			if (!ViewerSettings.useLargeHandles(viewer)) {
				// Small handles fill the square, one pixel short on the right and bottom.
				g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
			} else {

				switch (getCursor().getType()) {
				case Cursor.CUSTOM_CURSOR:
					int offsetX = 0;
					int offsetY = 0;
					// Offsets 1 and 2 shift the fill by the inset on each axis where the handle
					// lies farther than LARGE_HANDLE_SIZE from the annotation's origin.
					if (getHandleOffset() == 2 || getHandleOffset() == 1) {
						offsetX = getLocation().getX() <= LARGE_HANDLE_SIZE ? 0 : CURSOR_INSET;
						offsetY = getLocation().getY() <= LARGE_HANDLE_SIZE ? 0 : CURSOR_INSET;
					}

					g.fillRect(offsetX, offsetY, getWidth() - CURSOR_INSET, getHeight() - CURSOR_INSET);
					break;
				case Cursor.W_RESIZE_CURSOR:
					g.fillRect(0, 4, getWidth() - CURSOR_INSET, getHeight() - CURSOR_INSET);
					break;
				case Cursor.SW_RESIZE_CURSOR:
					g.fillRect(0, CURSOR_INSET, getWidth() - CURSOR_INSET, getHeight() - CURSOR_INSET);
					break;
				case Cursor.NW_RESIZE_CURSOR:
					g.fillRect(0, 0, getWidth() - CURSOR_INSET, getHeight() - CURSOR_INSET);
					break;
				case Cursor.NE_RESIZE_CURSOR:
					g.fillRect(CURSOR_INSET, 0, getWidth() - CURSOR_INSET, getHeight() - CURSOR_INSET);
					break;
				case Cursor.N_RESIZE_CURSOR:
					g.fillRect(4, 0, getWidth() - CURSOR_INSET, getHeight() - CURSOR_INSET);
					break;
				case Cursor.S_RESIZE_CURSOR:
					g.fillRect(4, CURSOR_INSET, getWidth() - CURSOR_INSET, getHeight() - CURSOR_INSET);
					break;
				case Cursor.E_RESIZE_CURSOR:
					g.fillRect(CURSOR_INSET, 4, getWidth() - CURSOR_INSET, getHeight() - CURSOR_INSET);
					break;
				case Cursor.SE_RESIZE_CURSOR:
					g.fillRect(CURSOR_INSET, CURSOR_INSET, getWidth() - CURSOR_INSET, getHeight() - CURSOR_INSET);
					break;
				case Cursor.MOVE_CURSOR:
					g.fillRect(4, 4, getWidth() - CURSOR_INSET, getHeight() - CURSOR_INSET);
					break;
				}
			}
		}
	}

	/**
	 * Returns 0 here, which leaves the custom-cursor fill unshifted; subclasses may override it.
	 */
	protected int getHandleOffset() {
		return 0;
	}

	/**
	 * Needs both document permission to edit this annotation and an enabled handle; press, drag
	 * and release all check it, while popup triggers are forwarded regardless.
	 */
	protected boolean canEdit() {
		return PermissionChecks.isAnnotationEditable(annotationComponent.getAnnotation(), viewer.getDocument()) && isEnabled();
	}
}
