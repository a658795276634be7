/*
 * Tracks which annotation components on the viewer's pages are selected, and changes that
 * selection on mouse presses, keys and Tab traversal. The constructor hooks the viewer's content
 * panel for key, container and Tab/Shift+Tab events. Container events then hook each page view and
 * register the selectable components placed on it into annotationComponents, the ordered list that
 * Tab walks. Selection changes go through addToSelection, clearSelection and
 * deselectAnnotationComponent. These flip each component's selected flag, keep selectedComponents
 * sorted by tab order and selectionOrder newest-first, and notify every registered
 * IAnnotSelectionListener. Replies and their parent annotations are pulled into or out of the
 * selection along with an annotation.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.IAnnotSelectionListener;
import com.solvalio.pdf.annotations.IAnnotationManager;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.ISelectableAnnotation;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.print.OverlayPanel;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.util.DebugLog;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class AnnotationSelectionManager implements IAnnotationManager, MouseListener, KeyListener, ActionListener, ContainerListener, MouseMotionListener {

	public static final boolean ENABLED = true;
	/**
	 * Registered components in page order. Tab and Shift+Tab step through this list, and
	 * selectedComponents is kept sorted by position in it.
	 */
	protected Vector<JComponent> annotationComponents; // used for tabbing
	/**
	 * The current selection, sorted by each component's index in annotationComponents rather than
	 * by click order.
	 */
	protected Vector<AnnotationComponent> selectedComponents;
	/**
	 * The same components with the most recently added first.
	 */
	protected Vector<SelectableAnnotationComponent> selectionOrder;
	/**
	 * Registered widgets whose annotation is hidden or no-view; setHiddenComponentsVisible toggles
	 * them as a group.
	 */
	protected Vector<Component> hiddenComponents;
	protected final String deselectActionKey = "DeselectAnnots";
	/**
	 * Action commands bound to Tab and Shift+Tab in the constructor; actionPerformed matches them
	 * to choose the traversal direction.
	 */
	protected final String tabActionKey = "TabAnnots";
	protected final String shiftTabActionKey = "ShiftTabAnnots";
	protected PDFViewerBean pdfViewer;
	private Vector<IAnnotSelectionListener> selectionListeners;
	/**
	 * Those entries of selectionListeners that are FilteredSelectionListeners;
	 * addSelectionListener and removeSelectionListener keep the two lists in step.
	 */
	protected Vector<FilteredSelectionListener> filteredSelectionListeners;

	/**
	 * Number of WidgetComponents in annotationComponents. getNextAnnotationComponent subtracts it
	 * from the list size to count the non-widget entries.
	 */
	protected int widgetCount = 0;
	
	/**
	 * Editor queued by scrollToComponent. clearSelection nulls it, which turns a scroll that has
	 * not run yet into a no-op.
	 */
	private FormFieldEditor pendingComponent = null;
	
	private ClipboardOwner clipboardOwner;

	
	public AnnotationSelectionManager( PDFViewerBean pdfViewer ) {
		selectedComponents = new Vector<AnnotationComponent>();
		selectionOrder = new Vector<SelectableAnnotationComponent>();
		annotationComponents = new Vector<JComponent>();
		hiddenComponents = new Vector<Component>();
		selectionListeners = new Vector<IAnnotSelectionListener>();
		filteredSelectionListeners = new Vector<FilteredSelectionListener>();
		
		this.pdfViewer = pdfViewer;
		// Throws ClassCastException unless the viewer's content pane is an OverlayPanel.
		OverlayPanel overlayPanel = (OverlayPanel)pdfViewer.getRootPane().getContentPane();
		overlayPanel.addKeyListener(this);
		overlayPanel.addContainerListener(this);
		// WHEN_FOCUSED bindings fire only while the panel itself has focus, which is why
		// mousePressed moves focus to it.
		overlayPanel.registerKeyboardAction(this, tabActionKey, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);
		overlayPanel.registerKeyboardAction(this, shiftTabActionKey, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK), JComponent.WHEN_FOCUSED);
		// With traversal keys disabled, Swing no longer uses Tab to move focus, so the key reaches
		// the bindings above.
		overlayPanel.setFocusTraversalKeysEnabled(false);
	}
	
	@Override
	public void addSelectionListener(IAnnotSelectionListener l) {
		// Duplicates are not checked, so a listener added twice is notified twice.
		selectionListeners.add(l);
		if (l instanceof FilteredSelectionListener) {
			filteredSelectionListeners.add((FilteredSelectionListener)l);
		}
	}

	/**
	 * Stops telling the listener of selection changes.
	 */
	public void removeSelectionListener(IAnnotSelectionListener l) {
		selectionListeners.remove(l);
		filteredSelectionListeners.remove(l);
	}

    /*
     *  (non-Javadoc)
     * @see com.solvalio.pdf.annotations.IAnnotationManager#addComponentToSelection(com.solvalio.pdf.annotations.AnnotationComponent)
     */
	@Override
	public void addComponentToSelection(AnnotationComponent comp) {
		// Skip this if there's no component or the component is not selectable
		if (comp == null || !(comp instanceof SelectableAnnotationComponent))
			return;
		
		// The cast is guarded by the instanceof check just above.
		SelectableAnnotationComponent selectWidg = (SelectableAnnotationComponent)comp;

		// Blocks only the case where exactly one widget is selected and another widget is added.
		// For example, ctrl-clicking a second form widget is ignored, but once two or more
		// components are selected a widget can still be added.
		if (selectedComponents.size() == 1 && selectedComponents.get(0) instanceof WidgetComponent && selectedComponents.size() > 0 && selectWidg instanceof WidgetComponent)
			return;

		// A component that is already selected is skipped, so it never appears twice.
		if (isAnnotationSelectable(selectWidg.getAnnotation()) && !selectedComponents.contains(comp))
			addToSelection(selectWidg);
	}

	protected boolean isAnnotationSelectable(BaseAnnotation annot) {
		// Form widgets are selectable only when they also implement ISelectableAnnotation; every
		// other annotation is selectable.
		if (annot instanceof FormWidget) {
			if (!(annot instanceof ISelectableAnnotation)) {
				return false;
			}
		} 
		
		return true;
	}

	protected void addToSelection(SelectableAnnotationComponent comp) {

		BaseAnnotation annot = comp.getAnnotation();

		// A resizable reply selects its parent instead. The parent's own addToSelection call then
		// pulls in its replies if the parent is resizable.
		if (annot.getIRTAnnotation() != null && annot.isResizable()) {
			addComponentToSelection((AnnotationComponent)annot.getIRTAnnotation().getComponent());
		} else {
			comp.setSelected(true);

			// Insertion keeps tab order. With selected indices [2,7], a new component at 5 fails
			// at i=0 and is inserted at i=1, giving [2,5,7]; one at 9 reaches the last slot and is
			// appended. An unregistered component has index -1 and sorts first.
			if (selectedComponents.size() != 0) {
				for (int i = 0; i < selectedComponents.size(); i++) {
					if (annotationComponents.indexOf(comp) < annotationComponents.indexOf((selectedComponents.get(i)))) {
						selectedComponents.add(i, comp);
						break;
					} else if (i == selectedComponents.size() - 1) {
						selectedComponents.add(comp);
						break;
					}
				}
			} else {
				selectedComponents.add(comp);
			}

			selectionOrder.add(0, comp);

			// Listeners are told about each component separately, including each reply added
			// below.
			for (int i = 0; i < selectionListeners.size(); i++)
				selectionListeners.get(i).componentSelected(comp);

			if (annot.getReplies() != null && annot.isResizable()) {
				for (int i = 0; i < annot.getReplies().size(); i++) {
					SelectableAnnotationComponent comp1 = (SelectableAnnotationComponent)annot.getReplies().get(i).getComponent();

					// Replies that are already selected are skipped, so neither list gets a
					// duplicate.
					if (comp1 != null && !this.isSelected(comp1)) {
						comp1.setSelected(true);

						if (selectedComponents.size() != 0) {
							for (int j = 0; j < selectedComponents.size(); j++) {
								if (annotationComponents.indexOf(comp1) < annotationComponents.indexOf((selectedComponents.get(j)))) {
									selectedComponents.add(j, comp1);
									break;
								} else if (j == selectedComponents.size() - 1) {
									selectedComponents.add(comp1);
									break;
								}
							}
						} else {
							selectedComponents.add(comp1);
						}

						selectionOrder.add(0, comp1);

						for (int j = 0; j < selectionListeners.size(); j++)
							selectionListeners.get(j).componentSelected(comp1);
					}
				}
			}
		}
	}

	/** adjusts the scrollpane so the component is displayed
	 * @param component the component to scroll to
	 */
	public void scrollToComponent(FormFieldEditor component) {
		// Only the most recent request is kept; an earlier queued run reads the same field and
		// scrolls to the newer editor.
		pendingComponent = component;
		// Scrolling is deferred to the event thread so the editor's parent and bounds are read
		// after pending layout work.
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				if (pendingComponent == null) return;
				JComponent parent = (JComponent)pendingComponent.getParent();

				if (parent != null) {
					int page = -1;
					
					if (parent instanceof PageView) {
						page = ((PageView)parent).getPage().getPageIndex();
					}
					
					if (page > -1) {
						// Viewer page numbers are one-based, while PageView page indexes are
						// zero-based, hence the minus one and plus one.
						if (pdfViewer.getPageNumber() - 1 != page) {
							pdfViewer.setPage(page + 1);
						}
					} else if (!parent.getVisibleRect().intersects(pdfViewer.getBounds())) {
						parent.scrollRectToVisible(new Rectangle(0,0, parent.getWidth(), parent.getHeight()));
					}
					
					// Finally brings the editor's own bounds, relative to its parent, into view.
					parent.scrollRectToVisible(pendingComponent.getBounds());		
				}
				
			}
			
		});
	}
	/*
	 *  (non-Javadoc)
	 * @see com.solvalio.pdf.annotations.IAnnotationManager#clearSelection()
	 */
	@Override
	public void clearSelection() {
		if (pendingComponent != null) {
			pendingComponent.setShowSelection(false);
			pendingComponent = null;
		}
		
		// With an empty selection no listener is called.
		if (selectedComponents.size() > 0) {
			// A copy is sent to listeners because selectedComponents is cleared before they run.
			Vector<AnnotationComponent> clearedComps = new Vector<AnnotationComponent>(selectedComponents.size());
			for (int i = 0; i < selectedComponents.size(); i++) {
				SelectableAnnotationComponent comp = (SelectableAnnotationComponent)selectedComponents.get(i);
				comp.setSelected(false);
				clearedComps.add(comp);
			}

			selectedComponents.clear();
			selectionOrder.clear();
			for (int i = 0; i < selectionListeners.size(); i++) {
				selectionListeners.get(i).componentsDeselected(clearedComps);
			}
		}
	}

	@Override
	public void deselectAnnotationComponent(AnnotationComponent comp) {
		// Null and non-selectable components are ignored.
		if (comp != null && (comp instanceof SelectableAnnotationComponent)) {
			SelectableAnnotationComponent selectComp = (SelectableAnnotationComponent)comp;
			BaseAnnotation annot = selectComp.getAnnotation();
			// Deselecting a reply first deselects its parent, recursively up the thread; that call
			// sends its own listener notification.
			if (annot.getIRTAnnotation() != null) {
				deselectAnnotationComponent((AnnotationComponent)annot.getIRTAnnotation().getComponent());
			}
			Vector<AnnotationComponent> c = new Vector<AnnotationComponent>();
			selectComp.setSelected(false);
			selectedComponents.remove(selectComp);
			selectionOrder.remove(selectComp);
			c.add(selectComp);

			// Unlike addToSelection, replies here are deselected without a resizable check, and
			// they are reported in the same listener call as the component.
			if (annot.getReplies() != null) {
				for (int i = 0; i < annot.getReplies().size(); i++) {
					SelectableAnnotationComponent comp2 = (SelectableAnnotationComponent)annot.getReplies().get(i).getComponent();

					if (comp2 != null) {
						comp2.setSelected(false);
						selectedComponents.remove(comp2);
						c.add(comp2);
					}
				}
			}
			for (int i = 0; i < selectionListeners.size(); i++)
				selectionListeners.get(i).componentsDeselected(c);
		}

	}

	@Override
	public Vector<AnnotationComponent> getSelectedComponents() {
		// Returns the live vector. Changing it alters the selection without setting component
		// flags or notifying listeners.
		return selectedComponents;

	}

	/** returns the selected MarkupComponents
	 */
	public List<MarkupComponent> getSelectedMarkupComponents() {
		// The result keeps tab order, because selectedComponents is sorted.
		List<MarkupComponent> selectedMarkups = new ArrayList<MarkupComponent>();
		for (AnnotationComponent comp : selectedComponents) {
			if (comp instanceof MarkupComponent) {
				selectedMarkups.add((MarkupComponent)comp);
			}
		}
		
		return selectedMarkups;
	}

	@Override
	public boolean isSelected(AnnotationComponent comp) {
		return selectedComponents.contains(comp);
	}

	@Override
	public void selectAnnotationComponent(AnnotationComponent comp) {
		// If comp cannot be selected, the result is an empty selection, and a deselection event
		// has still been fired.
		this.clearSelection();
		this.addComponentToSelection(comp);
	}

	@Override
	public void selectAnnotationComponents(AnnotationComponent[] comp) {
		this.clearSelection();

		// Each component passes the usual checks. For example, an array of two widgets ends up
		// with only the first selected.
		for (int i = 0; i < comp.length; i++)
			this.addComponentToSelection(comp[i]);
	}

	public void resetComponents() {
		this.annotationComponents.clear();
		// Clearing the selection here notifies listeners before the hidden list and widget count
		// are reset.
		clearSelection();
		hiddenComponents.clear();
		widgetCount = 0;
	}

	/**
	 * Precondition: the selection is not empty, since get(0) is read unguarded. Returns the
	 * highest registered index when going forward and the lowest otherwise; for selected indices 3
	 * and 8, that is 8 or 3.
	 */
	protected int getExtremeSelectionIndex(boolean forward) {
		int index = annotationComponents.indexOf(selectedComponents.get(0));

		if (selectedComponents.size() > 1) {
			for (int i = 1; i < selectedComponents.size(); i++) {
				int newIndex = annotationComponents.indexOf(selectedComponents.get(i));
				index = (forward) ? Math.max(index, newIndex) : Math.min(index, newIndex);
			}
			return index;
		} else
			return index;
	}

	protected AnnotationComponent getNextAnnotationComponent(boolean forward) {
		AnnotationComponent comp = null;

		// Returns null when every registered entry is a widget.
		if (annotationComponents.size() - widgetCount > 0) {
			// With nothing selected, or as many selected as there are non-widget entries,
			// traversal restarts from the first entry (forward) or the last (backward), skipping
			// FormFieldEditors.
			if (selectedComponents.size() == 0 || selectedComponents.size() == annotationComponents.size() - widgetCount) {
				int index = (forward) ? 0 : annotationComponents.size() - 1;

				while (comp == null || comp instanceof FormFieldEditor) { // don't return FormFieldEditors
					comp = (AnnotationComponent)annotationComponents.get(index);

					if (forward) index++; else index--;
				}

				return comp;
			}

			// Starts one step past the selection edge and wraps. With 10 entries and the selection
			// ending at 9, forward gives 10, which wraps to 0.
			int index = (forward) ? getExtremeSelectionIndex(forward) + 1 : getExtremeSelectionIndex(forward) - 1;

			if (forward && index >= annotationComponents.size()) {
				index = 0;
			} else if (!forward && index < 0) {
				index = annotationComponents.size() - 1;
			}

			// walk around the list, skipping unselected FormFieldEditors
			while (comp == null || ((comp instanceof FormFieldEditor) && !selectedComponents.contains(comp))) {
				comp = (AnnotationComponent)annotationComponents.get(index);

				if (forward) {
					index++;

					if (index >= annotationComponents.size()) {
						index = 0;
					}
				} else {
					index--;

					if (index < 0) {
						index = annotationComponents.size() - 1;
					}
				}
			}
		}

		return comp;
	}

	protected void registerComponent(JComponent c) {
		// Registers components that are neither form editors nor hidden or no-view annotations,
		// plus every WidgetComponent even when it is hidden.
		if (!(c instanceof FormFieldEditor) && (!(c instanceof AnnotationComponent) || (!((AnnotationComponent)c).getAnnotation().isHidden() && !((AnnotationComponent)c).getAnnotation().isNoView()))
				|| (c instanceof WidgetComponent)) {
			// Mouse listeners let mousePressed see clicks on the component.
			c.addMouseListener(this);
			c.addMouseMotionListener(this);

			if (c instanceof AnnotationComponent) {
				annotationComponents.add(c);
				// Text markup components also get the key listener, so Escape, copy and Enter work
				// while they hold focus.
				if (((AnnotationComponent)c).getAnnotation() instanceof TextMarkupAnnotation) {
					c.addKeyListener(this);
				}
			}

			if (c instanceof WidgetComponent) { // still need widget check in case component is hidden
				widgetCount++;

				if (((AnnotationComponent)c).getAnnotation().isHidden() || ((AnnotationComponent)c).getAnnotation().isNoView()) {
					hiddenComponents.add(c);

					// Hidden widgets are shown when the viewer settings allow selecting fields or
					// showing hidden fields.
					if (ViewerSettings.canSelectFields(pdfViewer) || (ViewerSettings.canShowHiddenFields(pdfViewer))) {
						c.setVisible(true);
					}
				}
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(tabActionKey) || e.getActionCommand().equals(shiftTabActionKey)) {
			// Tab moves forward and Shift+Tab moves backward. The selection itself is made through
			// pdfViewer.selectAnnotation rather than directly here.
			AnnotationComponent comp = getNextAnnotationComponent(e.getActionCommand().equals(tabActionKey));

			if (comp != null)
				pdfViewer.selectAnnotation(comp.getAnnotation());
		}
	}

	public void reloadAnnotations() {
		// Rebuilds the registry from the document using the same filter as registerComponent, but
		// it adds no listeners and changes no visibility.
		annotationComponents.clear();
		clearSelection();
		hiddenComponents.clear();
		widgetCount = 0;

		IPDFDocument doc = pdfViewer.getDocument();
		// With no document, the lists stay empty after the clearing above.
		if (doc == null)
			return;

		for (int i = 0; i < doc.getPageCount(); i++) {
			try {
				Vector<Annotation> page = doc.getIPage(i).getAnnotations();

				if (page != null) {
					for (int j = 0; j < page.size(); j++) {
						JComponent comp = page.get(j).getComponent();

						if ((!(comp instanceof FormFieldEditor) && !page.get(j).isHidden() && !page.get(j).isNoView()) || (comp instanceof WidgetComponent)) {
							annotationComponents.add(comp);

							if (comp instanceof WidgetComponent) { // still need widget check in case component is hidden
								widgetCount++;

								if (((AnnotationComponent)comp).getAnnotation().isHidden() || page.get(j).isNoView()) {
									hiddenComponents.add(comp);
								}
							}
						}
					}
				}
			} catch (PDFException e) {
				// A page that fails to load is logged and skipped, and later pages are still read.
				DebugLog.log(e);
			}
		}
	}

	/**
	 * Selection reacts only to presses; the other mouse callbacks do nothing.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {}

	@Override
	public void mouseDragged(MouseEvent e) {}

	@Override
	public void mouseMoved(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {
		// A press on a page's background clears the selection.
		if (e.getSource() instanceof PageView) {
			clearSelection();
		} else if (e.getSource() instanceof AnnotationComponent) {
			AnnotationComponent comp = (AnnotationComponent)e.getSource();
			// Focus moves to the content panel so its Tab bindings and key listener receive later
			// keys. Form editors get this only when fields are selectable.
			if(!(comp instanceof FormFieldEditor) || ViewerSettings.canSelectFields(pdfViewer)) {
				pdfViewer.getRootPane().getContentPane().requestFocus();
			}
			// multi select
			if (e.isControlDown() || ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())) {
				this.addComponentToSelection(comp);
			} else if (!selectedComponents.contains(comp)) {
				// A marked annotation selects its whole reply thread.
				if (comp.getAnnotation().isMarked()) {
					selectAnnotationThread(comp);

				} else {
					selectAnnotationComponent(comp);
				}
				
				// A non-selectable action component, or a form editor when fields cannot be
				// selected, is selected and then cleared at once, so listeners see both events. A
				// popup-trigger press keeps an action component selected.
				if (comp instanceof ActionComponent && !e.isPopupTrigger() && !((ActionComponent)comp).isSelectable()) {
					clearSelection();
				} else if ((comp instanceof FormFieldEditor) && !ViewerSettings.canSelectFields(pdfViewer)) {
					clearSelection();
				}
			} else if (selectedComponents.contains(comp)) {
				if (comp instanceof ActionComponent && !e.isPopupTrigger() && comp instanceof ActionComponent && !((ActionComponent)comp).isSelectable()) {
					clearSelection();
				}
			}
		}
	}

	protected void selectAnnotationThread(AnnotationComponent comp) {
		// Goes up a single level to the parent, then selects it and each reply. Replies that the
		// parent's selection already pulled in are skipped by addComponentToSelection.
		clearSelection();
		BaseAnnotation annot = comp.getAnnotation();
		if (annot.getIRTAnnotation() != null)
			annot = annot.getIRTAnnotation();

		addComponentToSelection((SelectableAnnotationComponent)annot.getComponent());
		for (int i = 0; i < annot.getReplies().size(); i++) {
			addComponentToSelection((SelectableAnnotationComponent)annot.getReplies().get(i).getComponent());

		}
	}

	@Override
	public void keyReleased(KeyEvent event) {}

	@Override
	public void keyTyped(KeyEvent event) {}

	@Override
	public void keyPressed(KeyEvent ke) {
		
		// Escape clears the selection.
		if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
			clearSelection();
		}
		else if (ke.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() && ke.getKeyCode() == KeyEvent.VK_C) {
			try {
				StringBuffer sb = new StringBuffer();
				// Joins the text of the selected text markups on page views in tab order, with no
				// separator between them.
				for (int i = 0; i < selectedComponents.size(); i++) {
					SelectableAnnotationComponent comp = (SelectableAnnotationComponent)selectedComponents.get(i);
					if (comp.getAnnotation() instanceof TextMarkupAnnotation && comp.getParent() instanceof PageView) {
						String text = ((TextMarkupAnnotation)comp.getAnnotation()).getText(((PageView)comp.getParent()).getPage());
						if (!PdfUtil.isEmpty((Object)text)) {
							sb.append(text);
						}
					}
				}
				
				String text = sb.toString();
				// The clipboard is left untouched when no text was collected.
				if (!PdfUtil.isEmpty((Object)text)) {
					Toolkit.getDefaultToolkit ().getSystemClipboard ().setContents(new StringSelection(text), getClipboardOwner());
				}
			}
			catch (PDFPermissionException ex ){
				// A permission failure while reading the text is shown in a dialog.
				MessageDialog.showException(pdfViewer, ex);
			}
		}
		
		// open the popup menu for the annotation
		else if(ke.getKeyCode() == KeyEvent.VK_ENTER && ke.getModifiers() == 0){
			if(getSelectedComponents().size() == 1) {

				// don't show the popup for form fields or action components
				SelectableAnnotationComponent comp = (SelectableAnnotationComponent)selectedComponents.get(0);
				if(comp instanceof FormFieldEditor || comp instanceof ActionComponent) return;

				comp.showPopup(comp.getWidth()/2, 0);
			}
		}
		
		// run the actions of the selected action component
		else if(ke.getKeyCode() == KeyEvent.VK_SPACE  && getSelectedComponents().size() == 1 && (getSelectedComponents().get(0) instanceof ActionComponent)){
			ActionComponent c = (ActionComponent)getSelectedComponents().get(0);
			c.runActions(c.getAnnotation().getActions());
			ke.consume();
		}
	}
	
	private ClipboardOwner getClipboardOwner() {
		// Created on first copy and reused; it ignores loss of ownership.
		if (clipboardOwner == null) {
			clipboardOwner = new ClipboardOwner() {
				
				@Override
				public void lostOwnership(Clipboard clipboard, Transferable contents) {
					
				}
			};
		}
		return clipboardOwner;
	}

	public void setHiddenComponentsVisible(boolean visible) {
		// The first hidden component stands for all of them, so nothing changes when its
		// visibility already matches the request.
		if (hiddenComponents.size() > 0 && visible != ((JComponent)hiddenComponents.get(0)).isVisible()) {
			for (int i = 0; i < hiddenComponents.size(); i++) {
				((JComponent)hiddenComponents.get(i)).setVisible(visible);
			}
		}
	}

	public Vector<Component> getHiddenComponents() {
		// Returns the live vector.
		return hiddenComponents;
	}

	@Override
	public void componentAdded(ContainerEvent e) {
		// A selectable component added to a page is registered. A page added to the panel is
		// hooked so its later children are registered and presses on its background clear the
		// selection.
		if (e.getContainer() instanceof PageView && e.getChild() instanceof SelectableAnnotationComponent)
			registerComponent((JComponent)(SelectableAnnotationComponent)e.getChild());
		else if (e.getChild() instanceof PageView) { 
			((PageView)e.getChild()).addContainerListener(this);
			((PageView)e.getChild()).addMouseListener(this);
		}
	}

	@Override
	public void componentRemoved(ContainerEvent e) {
		if (e.getContainer() instanceof PageView && e.getChild() instanceof SelectableAnnotationComponent) {
			// Drops the component from every list without notifying listeners, and keeps
			// widgetCount consistent.
			SelectableAnnotationComponent comp = (SelectableAnnotationComponent)e.getChild();
			annotationComponents.remove(comp);
			selectedComponents.remove(comp);
			this.selectionOrder.remove(comp);
			hiddenComponents.remove(comp);
			if (comp instanceof WidgetComponent){
				widgetCount--;
			}
		}
		else if (e.getChild() instanceof PageView){
			// Removing a whole page view rebuilds the registry from the document.
			reloadAnnotations();

		}
	}
	
	public boolean canEditSelection() {
		// An empty selection counts as editable; otherwise the check stops at the first annotation
		// that cannot be edited.
		for (int i = 0; i < selectedComponents.size(); i++) {
			AnnotationComponent comp = selectedComponents.get(i);
			if (!PermissionChecks.isAnnotationEditable(comp.getAnnotation(), pdfViewer.getDocument())) {
				return false;
			}
		}
		return true;
	}
	
	public void setFormFieldsSelectionFiltered(boolean isFiltered) {
		// Filtering on deselects form editors; filtering off deselects everything else. Walking
		// backwards with the min clamp survives deselections that remove several entries: with
		// size 5 at i=4, removing 3 entries leaves size 2, so the next i is 1.
		for (int i = selectedComponents.size() - 1; i >= 0; i = Math.min(i, selectedComponents.size()) - 1) {
			AnnotationComponent comp = selectedComponents.get(i);
			if (comp instanceof FormFieldEditor && isFiltered || !(comp instanceof FormFieldEditor) && !isFiltered){
				deselectAnnotationComponent(comp);
			}
		}
	}
}
