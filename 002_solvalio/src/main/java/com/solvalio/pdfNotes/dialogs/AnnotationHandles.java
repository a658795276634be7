/*
 * Attaches mouse listeners to a selectable annotation component, adds resize and edit handle
 * children to it, and turns a press, drag and release into a move of the whole selection that is
 * recorded as one undoable edit. mousePressed records the press point only for a qualifying left
 * press. mouseDragged asks the annotation manager to move the selection and sums the offsets it
 * reports. mouseReleased registers a MoveAnnotationsEdit with those sums and sends a change event
 * for each moved annotation. Popup triggers are checked on both press and release, and open a
 * context menu that is shared per editor. The handle visibility methods act only on children that
 * are AnnotationTool or CalloutHandleComponent instances.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.MoveAnnotationsEdit;
import com.solvalio.pdfNotes.contextmenus.handlers.AnnotationContextMenuController;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/*
 * Helper class for handling annotation component events. 
 */
public class AnnotationHandles implements MouseListener, MouseMotionListener {
	/**
	 * The client property of the editor bean that holds its annotation context menu.
	 */
	private static final String CONTEXT_MENU_KEY = "AnnotationContextMenu"; //$NON-NLS-1$

	protected SelectableAnnotationComponent annotationComponent;
	/**
	 * pressed is set only by a qualifying left press and cleared by a non-popup release.
	 * pressX/pressY hold the press point in this component's coordinates. dragDeltaX/dragDeltaY
	 * add up the offsets moveSelection returns, which are what the undo edit replays.
	 */
	protected boolean pressed = false;
	protected int pressX;
	protected int pressY;
	protected int dragDeltaX;
	protected int dragDeltaY;

	protected boolean dragged = false;

	/**
	 * Gates both whether a press can start a drag and whether setHandlesShown(true) makes the
	 * handles visible.
	 */
	private boolean handlesEnabled = true;
	protected PDFViewerBean viewer;
	/**
	 * Remembers the last value given to setHandlesVisible, so a repeated call with the same value
	 * does nothing; it starts false.
	 */
	private boolean handlesVisible;

	public AnnotationHandles(SelectableAnnotationComponent annotationComponent, PDFViewerBean viewer) {
		this.annotationComponent = annotationComponent;
		this.viewer = viewer;
	}

	/**
	 * Without these registrations none of the press, drag or release handling below runs for this
	 * component.
	 */
	public void attachListeners() {
		annotationComponent.setFocusable(false);
		annotationComponent.addMouseListener(this);
		annotationComponent.addMouseMotionListener(this);
	}

	/**
	 * Positions come from the component's size at call time. For example, a width of 100 with a
	 * handle size of 8 puts the right-hand handles at x = 92. A later resize does not move handles
	 * that were already added.
	 */
	public void addCornerHandles() {
		addResizeHandle(0, 0, Cursor.NW_RESIZE_CURSOR);
		addResizeHandle(0, annotationComponent.getHeight() - AnnotationTool.BASE_HANDLE_SIZE, Cursor.SW_RESIZE_CURSOR);
		addResizeHandle(annotationComponent.getWidth() - AnnotationTool.BASE_HANDLE_SIZE, annotationComponent.getHeight() - AnnotationTool.BASE_HANDLE_SIZE, Cursor.SE_RESIZE_CURSOR);
		addResizeHandle(annotationComponent.getWidth() - AnnotationTool.BASE_HANDLE_SIZE, 0, Cursor.NE_RESIZE_CURSOR);
	}

	/**
	 * Centres each edge handle with integer division. For example, a width of 101 with a handle
	 * size of 8 gives x = (101 - 8) / 2 = 46.
	 */
	public void addEdgeHandles() {
		addResizeHandle(0, (annotationComponent.getHeight() - AnnotationTool.BASE_HANDLE_SIZE) / 2, Cursor.W_RESIZE_CURSOR);
		addResizeHandle((annotationComponent.getWidth() - AnnotationTool.BASE_HANDLE_SIZE) / 2, 0, Cursor.N_RESIZE_CURSOR);
		addResizeHandle(annotationComponent.getWidth() - AnnotationTool.BASE_HANDLE_SIZE, (annotationComponent.getHeight() - AnnotationTool.BASE_HANDLE_SIZE) / 2, Cursor.E_RESIZE_CURSOR);
		addResizeHandle((annotationComponent.getWidth() - AnnotationTool.BASE_HANDLE_SIZE) / 2, annotationComponent.getHeight() - AnnotationTool.BASE_HANDLE_SIZE, Cursor.S_RESIZE_CURSOR);
	}

	/**
	 * The handle becomes a child of the annotation component, which is how the setHandles* loops
	 * find it. It is returned so the caller can adjust it further.
	 */
	public AnnotationTool addResizeHandle(int x, int y, int cursor) {
		AnnotationTool handle = new AnnotationTool(annotationComponent, cursor, viewer);
		handle.setLocation(x, y);
		annotationComponent.add(handle);

		return handle;
	}

	/**
	 * No location is set on this handle here.
	 */
	public void addCursorHandle(DragHandler dHandler, Cursor aCursor) {
		CalloutHandleComponent cHandle = new CalloutHandleComponent(annotationComponent, dHandler, aCursor, viewer);
		annotationComponent.add(cHandle);
	}

	public void addTypedHandle(DragHandler dHandler, int hType) {
		CalloutHandleComponent cHandle = new CalloutHandleComponent(annotationComponent, dHandler, hType, viewer);
		annotationComponent.add(cHandle);
	}

	/**
	 * LineEditTool is returned as an AnnotationTool, so the handle visibility loops also cover it.
	 */
	public AnnotationTool addPositionedCursorHandle(int x, int y, Cursor aCursor, int hType) {
		LineEditTool handle = new LineEditTool(annotationComponent, aCursor, viewer, hType);
		handle.setLocation(x, y);
		annotationComponent.add(handle);
		return handle;

	}
	
	@Override
	public void mouseClicked(MouseEvent event) {
	}

	/**
	 * An unselected annotation replaces the current selection, so the menu acts on it alone. An
	 * annotation that is already selected keeps any multi-selection.
	 */
	protected void showContextMenu(MouseEvent e) {
		
		/* If the annotation is not already selected, clear any selection and select it. */
		if (!viewer.getAnnotationManager().isSelected(annotationComponent)) {
			viewer.getAnnotationManager().clearSelection();
			viewer.getAnnotationManager().addComponentToSelection(annotationComponent);
		}
		
		/* Show the annotation context menu at the mouse position, if this component has one. */
		if (annotationComponent.isPopupEnabled() && viewer instanceof PDFNotesBean) {
			// One annotation context menu per editor, made on first use and kept on the bean.
			AnnotationContextMenuController menu = (AnnotationContextMenuController) viewer.getClientProperty(CONTEXT_MENU_KEY);
			// One menu is created per viewer bean and stored as a client property, so every
			// annotation on that bean reuses it.
			if (menu == null) {
				menu = new AnnotationContextMenuController((PDFNotesBean) viewer);
				viewer.putClientProperty(CONTEXT_MENU_KEY, menu);
			}
			// The event comes from the annotation component, so its coordinates place the menu
			// relative to that component.
			menu.getContextMenu().getPopupMenu().show(annotationComponent, e.getX(), e.getY());
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		// Platforms differ on whether the popup trigger comes with the press or the release, so
		// both handlers check for it.
		if (event.isPopupTrigger()) {
			if (AnnotationTools.isContextMenuEnabled())
				showContextMenu(event);
		} else {
			if (dragged) {
				Vector<AnnotationComponent> sAnnots = viewer.getAnnotationManager().getSelectedComponents();
				boolean resizeable = false;
				for (int c = 0; c < sAnnots.size(); c++) {
					// The move is recorded if at least one selected component is neither a
					// TextMarkupComponent nor locked. If all of them are, no edit is added and no
					// change events are sent.
					if ((!(sAnnots.get(c) instanceof TextMarkupComponent) && !sAnnots.get(c).getAnnotation().isLocked())) {
						resizeable = true;
						break;
					}
				}

				if (resizeable) {
					// The Vector is cloned, which makes a shallow copy, so later selection changes
					// do not alter the list the edit holds.
					MoveAnnotationsEdit edit = new MoveAnnotationsEdit((Vector<SelectableAnnotationComponent>) sAnnots.clone(), dragDeltaX, dragDeltaY, viewer);
					((PDFNotesBean) viewer).getUndoManager().addEdit(edit);

					/* Notify listeners that the moved annotations changed. */
					for (int c = 0; c < sAnnots.size(); c++) {
						// Components without a page are skipped and send no change event.
						PdfPage page = (PdfPage) sAnnots.get(c).getPage();
						if (page != null) {
							viewer.documentChanged(new DocumentEvent(null, 17, page.getPageIndex(), sAnnots.get(c).getAnnotation()));
						}
					}
				}
			}
			// Both flags are reset on every non-popup release, including clicks that never
			// dragged.
			dragged = false;
			pressed = false;
		}
	}

	@Override
	public void mousePressed(MouseEvent event) {
		if (event.isPopupTrigger()) {
			if (AnnotationTools.isContextMenuEnabled())
				showContextMenu(event);
		} else if (event.getButton() == MouseEvent.BUTTON1 && handlesEnabled && PermissionChecks.isAnnotationEditable(annotationComponent.getAnnotation(), viewer.getDocument())) {
			pressed = true;
			dragged = false;
			pressX = event.getPoint().x;
			pressY = event.getPoint().y;
			// The sums are cleared so each edit covers only the current gesture.
			dragDeltaX = dragDeltaY = 0;
		}
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		// Drag events are ignored while the manager reports a pending drag.
		if (pressed && !((AnnotationActions)viewer.getAnnotationManager()).isDragPending()) {
			dragged = true;
			// The offset is measured from the stored press point, which is never updated during
			// the drag.
			int deltaX = event.getPoint().x - pressX;
			int deltaY = event.getPoint().y - pressY;
			Point delta = ((AnnotationActions) viewer.getAnnotationManager()).moveSelection(deltaX, deltaY, false, annotationComponent);
			dragDeltaX += delta.x;
			dragDeltaY += delta.y;
			annotationComponent.repaint();
		}
	}

	@Override
	public void mouseMoved(MouseEvent event) {
	}


	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}

	/**
	 * Passing true shows the handles only when handlesEnabled is set; passing false hides them
	 * all. Neither case touches the handlesVisible field.
	 */
	public void setHandlesShown(boolean selected) {
		if (selected) {
			for (int c = 0; c < annotationComponent.getComponentCount(); ++c) {
				if (annotationComponent.getComponent(c) instanceof AnnotationTool || annotationComponent.getComponent(c) instanceof CalloutHandleComponent) {
					annotationComponent.getComponent(c).setVisible(handlesEnabled);
				}
			}
			annotationComponent.repaint();
		} else {
			for (int c = 0; c < annotationComponent.getComponentCount(); ++c) {
				if (annotationComponent.getComponent(c) instanceof AnnotationTool || annotationComponent.getComponent(c) instanceof CalloutHandleComponent) {
					annotationComponent.getComponent(c).setVisible(false);
				}
			}
			annotationComponent.repaint();
		}
	}

	/**
	 * Enabling also shows the handles and disabling hides them. The flag also blocks new drags in
	 * mousePressed.
	 */
	public void setHandlesEnabled(boolean enabled) {
		handlesEnabled = enabled;
		for (int c = 0; c < annotationComponent.getComponentCount(); ++c) {
			if (annotationComponent.getComponent(c) instanceof AnnotationTool || annotationComponent.getComponent(c) instanceof CalloutHandleComponent) {
				annotationComponent.getComponent(c).setEnabled(handlesEnabled);
				annotationComponent.getComponent(c).setVisible(handlesEnabled);
			}
		}

		annotationComponent.repaint();
	}

	/**
	 * Unlike the methods above, this ignores handlesEnabled and does not repaint.
	 */
	public void setHandlesVisible(boolean handlesVisible) {
		if (this.handlesVisible != handlesVisible) {
			this.handlesVisible = handlesVisible;
			for (int c = 0; c < annotationComponent.getComponentCount(); ++c) {
				if (annotationComponent.getComponent(c) instanceof AnnotationTool || annotationComponent.getComponent(c) instanceof CalloutHandleComponent) {
					annotationComponent.getComponent(c).setVisible(this.handlesVisible);
				}
			}
		}
	}

	public SelectableAnnotationComponent getAnnotationComponent() {
		return annotationComponent;
	}

	/**
	 * True only when exactly two components are selected and both annotations are resizable. Three
	 * selections, for example, give false.
	 */
	public boolean isPairSelected() {
		boolean pairSelected = false;
		Vector<AnnotationComponent> sAnnotList=viewer.getAnnotationManager().getSelectedComponents();

		if (sAnnotList.size() == 2) {
			BaseAnnotation annot1 = sAnnotList.get(0).getAnnotation();
			BaseAnnotation annot2 = sAnnotList.get(1).getAnnotation();

			if (annot1.isResizable() && annot2.isResizable()) {
				pairSelected = true;
			}
		}

		return pairSelected;
	}
}
