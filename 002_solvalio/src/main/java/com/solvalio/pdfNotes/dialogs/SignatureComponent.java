/*
 * Shows a signature form field's widget. In edit mode, a press enables the resize handles of a
 * SignatureContextMenuHandler and records whether the whole component lies in the viewport.
 * Outside edit mode, a single left click signs an unsigned field through PDFNotesBean or opens a
 * SignatureMenu. The active flag is shared by activate, setHovering, setHighlighted, the mouse
 * handlers and getCursor. It records whether the handles are enabled and, while set, blocks click
 * and hover handling. A signed field never gets handles through activate or setHighlighted. The
 * AnnotationView drag, size, properties and copy methods return fixed values.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.SignatureMenu;
import com.solvalio.pdf.annotations.actions.WidgetComponent;
import com.solvalio.pdf.annotations.appearance.SignatureWidget;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.settings.SignatureTool;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.SignaturePanel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

/**
 * Component for a signature field's widget. In edit mode a press shows resize handles; otherwise a
 * single left click signs an unsigned field or shows the signature menu.
 */
public class SignatureComponent extends WidgetComponent implements AnnotationView {
	/**
	 * Shared by every instance. When it is null, signing goes through PDFNotesBean.signDocument
	 * instead.
	 */
	public static SignaturePanel signaturePanel = null;

	/**
	 * Whether the whole component was inside the viewport at the last press while editing.
	 */
	private boolean inViewport;
	/**
	 * May be a plain PDFViewerBean; mouseClicked checks for PDFNotesBean before signing.
	 */
	private PDFViewerBean viewer;
	/**
	 * Declared as AnnotationHandles but holds a SignatureContextMenuHandler.
	 */
	private AnnotationHandles controller;

	/**
	 * True exactly while this class has enabled the handles; every path that enables or disables
	 * them sets it to the same value.
	 */
	private boolean active = false;

	/**
	 * Set the signature panel to show when signing
	 * @param panel
	 */
	public static void setSignaturePanel(SignaturePanel panel) {
		// Static, so the panel set here affects clicks on every instance, including ones already
		// built.
		signaturePanel = panel;
	}
	
	/**
	 * When constructing a signature annotation, use SignatureWidget and not BaseAnnotation
	 */
	public SignatureComponent (SignatureWidget oAnnotation, Point2D p, PDFViewerBean pdfViewBean) {
		super (oAnnotation, p, pdfViewBean);
		// Kept so mouseClicked can test for and call PDFNotesBean.
		viewer = pdfViewBean;
		// The handles are added disabled; activate() or setHighlighted(true) turns them on.
		controller = new SignatureContextMenuHandler (this, pdfViewBean);
		controller.attachListeners ();
		controller.addCornerHandles ();
		controller.addEdgeHandles ();
		controller.setHandlesEnabled (false);
	}
	
	@Override
	public void mouseClicked (MouseEvent e) {
		// Only single left clicks count. They are ignored while handles are shown, and in edit
		// mode, where mousePressed handles the press.
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0 && e.getClickCount() == 1) {
			if (active)
				return;

			if (isEditing())
				return;
			
			// The widget's field is cast to SignatureField2; any other field type throws
			// ClassCastException here.
			SignatureField2 field = (SignatureField2) ((SignatureWidget)annotation).getField();
			if (!field.hasBeenSigned()) {
				// Signing only happens when SignatureTool allows it and the viewer is a
				// PDFNotesBean; otherwise, and for signed fields, the menu is shown.
				if (SignatureTool.isAllowSign() && viewer instanceof PDFNotesBean) {
					if (signaturePanel != null) {
						// The panel signs through the editor's signing (not certifying).
						try {
							((PDFNotesBean) viewer).signDocument(field, false);
						} catch (PDFException e1) {
							// The error dialog is shown over the viewer with the exception's
							// message and the exception itself.
							MessageDialog.showErrorWithException(viewer, Resources.Messages.getString("ApplySignature"), e1.getMessage(), e1);
						}
					} else {
						try {
							((PDFNotesBean) viewer).signDocument(field);
						} catch (PDFException e1) {
							MessageDialog.showErrorWithException(viewer, Resources.Messages.getString("ApplySignature"), e1.getMessage(), e1);
						}
					}
				} else {
					// The menu opens at the click point, in this component's coordinates.
					SignatureMenu sm = new SignatureMenu ();
					sm.showMenu(this, e.getX(), e.getY(), field);
				}
			} else {
				SignatureMenu sm = new SignatureMenu ();
				sm.showMenu(this, e.getX(), e.getY(), field);
			}
		}
	}
	
	/**
	 * Returns null when the component is not in a window or the window is not a Frame, such as a
	 * Dialog.
	 */
	private Frame getParentFrame() {
		Window parentWindow = SwingUtilities.windowForComponent(this);
		if (parentWindow == null)
			return null;
		
		return (parentWindow instanceof Frame) ? (Frame) parentWindow : null;
	}

	@Override
	public void mousePressed (MouseEvent e) {
		if (isEditing()) {
			// activate runs first, so a press on a signed field still updates inViewport but
			// enables nothing.
			activate();
			// update the flag inViewport
			Rectangle bounds = getBounds();
			// getBounds() is relative to the parent, so it is shifted by the parent's offset
			// before the test. inViewport is true only when the whole component is visible.
			bounds.translate(getParent().getX(), getParent().getY());
			// Uses the viewer bean's scroll pane, not the viewer field.
			inViewport = getViewerBean().getScrollPane().getViewport().getViewRect().contains(bounds);
		} else
			super.mousePressed(e);
	}

	/**
	 * Left empty so releases do nothing here.
	 */
	@Override
	public void mouseReleased ( MouseEvent e ) {
	}

	public void activate() {
		// Does nothing if already active or if the field is signed, so a signed field never shows
		// handles.
		if (!active && !((SignatureField2) ((SignatureWidget)annotation).getField()).hasBeenSigned()) {
			// Handles are enabled and active set together, keeping the two in step.
			controller.setHandlesEnabled (true);
			active = true;
		}
	}
	
	@Override
	public void focusLost ( FocusEvent e ) {
		// do nothing
	}
	
	@Override
	public void mouseEntered (MouseEvent e) {
		// Reapplies the cursor that getCursor() picks for the current active and edit state.
		setCursor(getCursor());
		// While active, entering and leaving change nothing, so moving the mouse off does not hide
		// shown handles.
		if (!active) {
			if (isEditing()) {
				setHovering(true);
			} else {
				super.mouseEntered(e);
			}
		}
	}
	
	@Override
	public void mouseExited (MouseEvent e) {
		if (!active) {
			if (isEditing()) {
				// In edit mode leaving also disables the handles and clears the highlight, through
				// setHovering(false).
				setHovering(false);
			} else {
				super.mouseExited(e);
			}
		}
	}
	
	/**
	 * Passing true only highlights the component. Passing false also hides the handles and clears
	 * active. This calls the superclass directly, skipping this class's own override.
	 */
	public void setHovering (boolean h) {
		if (!h) {
			// With false this disables the handles and clears active, the same as
			// setHighlighted(false) does.
			controller.setHandlesEnabled (h);
			active = h;
		}
		
		// Calling super directly skips the edit-mode and signed checks in setHighlighted.
		super.setHighlighted (h);
	}

	@Override
	public void setHighlighted ( boolean b ) {
		// Turning off is always allowed; turning on only happens in edit mode for an unsigned
		// field.
		if (!b || (isEditing() && !((SignatureField2) ((SignatureWidget)annotation).getField()).hasBeenSigned())) {
			// Both on and off pass through here, so handles and active always change together.
			controller.setHandlesEnabled (b);
			active = b;
		}
		super.setHighlighted ( b );
	}

	@Override
	public Cursor getCursor() {
		// Any active or edit state gives the move cursor, which mouseEntered reapplies on entry.
		if (active || isEditing())
			return getMoveCursor();
		else
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

	@Override
	public void paint (Graphics g) {
		// The stroke is saved before super.paint and restored afterwards, so the children are
		// painted with the caller's stroke.
		Stroke s = ((Graphics2D)g).getStroke();
		super.paint (g);
		((Graphics2D)g).setStroke(s);
        paintChildren (g);
	}

	@Override
	public void setSize (int w, int h) {
		super.setSize (w, h);

	}

	@Override
	public com.solvalio.pdfNotes.dialogs.AnnotationView createFor ( PDFNotesBean pdfBean, PageView pdfPage ) {
		// Never produces a copy of a signature widget for another page.
		return null;
	}

	@Override
	public boolean handleDrag (int direction, Point2D lastDragPoint, Point2D currentDragPoint, Point2D snappedDragPoint) {
		// Returning false reports every drag as not handled.
		return false;
	}

	@Override
	public Dimension getMinimumAnnotSize () {
		// Returns null rather than a size, so callers must handle null.
		return null;
	}

	@Override
	public boolean isShowPropDialog () {
		return false;
	}

	@Override
	public int showProperties(Window parent, boolean isModal ) {
		return 0;
	}
	
	@Override
	protected String getTooltipPrefix() {
		// The prefix is added only when the field has no signature and signing is allowed;
		// otherwise it is empty.
		return (((SignatureField2)((SignatureWidget)annotation).getField()).getSignatureDictionary() == null && SignatureTool.isAllowSign()) ? Resources.Messages.getString("ClickToSign") + " - " : "";
	}
}
