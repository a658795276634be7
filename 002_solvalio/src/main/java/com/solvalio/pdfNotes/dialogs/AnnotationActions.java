/*
 * Runs the annotation commands a PDF notes viewer offers on its current selection: copy, cut,
 * delete, flatten, stacking, grouping, review marks, alignment, size matching, keyboard nudges and
 * Ctrl-drag copies. Most commands build an edit object from the inherited selectedComponents and
 * pass it to the viewer's undo manager through performEdit. alignSelection, matchSize and the
 * nudge timer instead apply their moves themselves and then register a CompoundEdit with addEdit.
 * Arrow keys reach moveSelection, whose one-shot timer merges a burst of nudges into one undo
 * entry 500 ms after the last one. The mouse press, drag and release handlers share four fields
 * that separate a Ctrl-click (deselect) from a Ctrl-drag (duplicate). PermissionChecks decides
 * which annotations a command may touch.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationCheckmarkStatus;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.actions.AnnotationSelectionManager;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.AbstractAnnotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.CaretAnnotation;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.annotations.appearance.InkAnnotation;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.appearance.OverlayTextAnnotation;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonCloudAnnotation;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.annotations.appearance.SoundAnnotation;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.IAnnotationManagerNotes;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.undo.UndoManager;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfNotes.edit.AnnotationChangeEdit;
import com.solvalio.pdfNotes.edit.CheckmarkEdit;
import com.solvalio.pdfNotes.edit.FlattenEdit;
import com.solvalio.pdfNotes.edit.GroupReplyEdit;
import com.solvalio.pdfNotes.edit.MoveAnnotationsEdit;
import com.solvalio.pdfNotes.edit.PerimeterEdit;
import com.solvalio.pdfNotes.edit.RemoveAnnotationsEdit;
import com.solvalio.pdfNotes.edit.ReorderAnnotationEdit;
import com.solvalio.pdfNotes.edit.ResizeBoundsEdit;
import com.solvalio.pdfNotes.edit.ReviewStatusEdit;
import com.solvalio.pdfNotes.edit.UngroupEdit;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfViewer.undo.CompoundEdit;
import com.solvalio.pdfViewer.undo.UndoRecord;
import com.solvalio.util.DebugLog;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Selection manager for the notes viewer; pdfViewer, selectedComponents, selectionOrder and
 * annotationComponents are inherited, and every pdfViewer use that needs the undo manager casts it
 * to PDFNotesBean.
 */
public class AnnotationActions extends AnnotationSelectionManager implements IAnnotationManagerNotes {
	
	/**
	 * "Marked" serves both as a state model name (setMarked passes it as the model) and as a state
	 * value, with UNMARKED as the opposite state.
	 */
	private static final String MARKED = "Marked";//$NON-NLS-1$
	private static final String UNMARKED = "Unmarked";//$NON-NLS-1$

	/**
	 * Set on a menu-shortcut press with button 1 when the Ctrl-drag copy setting is on;
	 * mouseDragged clears it after starting one copy, and mouseReleased always clears it.
	 */
	private boolean ctrlDragCopy = false;
	/**
	 * True once a drag copy has started during the current press, which stops mouseReleased from
	 * treating the gesture as a deselecting click.
	 */
	private boolean dragCompleted = false;
	/**
	 * True when the shortcut press landed on a component that was already selected; only then may
	 * the release deselect it.
	 */
	private boolean pressedOnSelection = false;
	/**
	 * Screen location of the shortcut press, set only together with ctrlDragCopy, so mouseDragged
	 * can measure distance from it; non-null only while a drag copy is still pending.
	 */
	private Point dragStart = null;
	/**
	 * Screen pixels the pointer must travel before a drag copy starts: a move from (100,100) to
	 * (106,108) is exactly 10 and starts it, while (105,105) is about 7.07 and does not.
	 */
	private static final int DRAG_THRESHOLD = 10;


	/**
	 * Takes a PDFNotesBean because the methods below cast pdfViewer to that type to reach its undo
	 * manager.
	 */
	public AnnotationActions(PDFNotesBean aPdfViewer) {
		super(aPdfViewer);
	}

	
	/**
	 * Copy selected annotations to the annotation clipboard
	 * @return false if the selection cannot be copied
	 */
	public boolean copySelection() {
		// A false result leaves the clipboard untouched by this method, though canEditSelection
		// itself may already have placed a text markup's text there.
		if (!canEditSelection())
			return false;

		// A single selection is sent with null offsets, so it carries no layout relative to other
		// annotations.
		if (selectedComponents.size() == 1) {
			// The array has exactly one slot here because the size is 1.
			BaseAnnotation annota[] = new BaseAnnotation[selectedComponents.size()];
			BaseAnnotation annot = selectedComponents.get(0).getAnnotation().copy();

			// A copy that comes back null, or a text markup copy, leaves the clipboard as it was,
			// yet the method still returns true.
			if (annot != null && !(annot instanceof TextMarkupAnnotation)) {
				annota[0] = annot;

				BaseAnnotation.AnnotationTransfer trans = new BaseAnnotation.AnnotationTransfer(annota, null);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(trans, null);
			}
		} else if (selectedComponents.size() > 1) {
			// Seeds the union bounding box with the first selected rectangle and widens it with
			// each of the others.
			BaseAnnotation annot = selectedComponents.get(0).getAnnotation();

			double minX = annot.getRectangle().getX();
			double minY = annot.getRectangle().getY();
			double maxX = annot.getRectangle().getX() + annot.getRectangle().getWidth();
			double maxY = annot.getRectangle().getY() + annot.getRectangle().getHeight();

			for (int i = 1; i < selectedComponents.size(); i++) {
				annot = selectedComponents.get(i).getAnnotation();

				minX = Math.min(annot.getRectangle().getX(), minX);
				minY = Math.min(annot.getRectangle().getY(), minY);
				maxX = Math.max(annot.getRectangle().getX() + annot.getRectangle().getWidth(), maxX);
				maxY = Math.max(annot.getRectangle().getY() + annot.getRectangle().getHeight(), maxY);
			}

			// Centre of the union box; for rectangles (0,0,10,10) and (20,0,10,10) the box runs
			// from x 0 to 30, so the centre is (15,5).
			Point2D.Double ctr = new Point2D.Double(((maxX + minX) / 2), ((maxY + minY) / 2));

			BaseAnnotation annotations[] = new BaseAnnotation[selectedComponents.size()];
			Point2D.Double centroidOffsets[] = new Point2D.Double[selectedComponents.size()];
			Point2D.Double offset;

			int pos = 0;

			// Each copy is stored with the offset of its own centre from the union centre; in the
			// example above the centres at x 5 and 25 get offsets -10 and +10, which lets a paste
			// keep the group's layout.
			for (int i = 0; i < selectedComponents.size(); i++) {
				annot = selectedComponents.get(i).getAnnotation().copy();

				// Null copies are skipped and pos counts only the kept ones, so annotations[k] and
				// centroidOffsets[k] always describe the same annotation.
				if (annot != null) {
					offset = new Point2D.Double(annot.getRectangle().getCenterX() - ctr.getX(), annot.getRectangle().getCenterY() - ctr.getY());

					annotations[pos] = annot;
					centroidOffsets[pos] = offset;

					pos++;
				}
			}

			// The arrays are trimmed to pos so the transfer holds no null slots; if every copy was
			// null nothing is placed on the clipboard.
			if (pos > 0) {
				if(pos < annotations.length) {
					annotations = Arrays.copyOf(annotations, pos);
				}
				if(pos < centroidOffsets.length) {
					centroidOffsets = Arrays.copyOf(centroidOffsets, pos);
				}
				BaseAnnotation.AnnotationTransfer trans = new BaseAnnotation.AnnotationTransfer(annotations, centroidOffsets);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(trans, null);
			}
		} else {
			// An empty selection is reported as copyable even though nothing is copied.
			return true;
		}

		return true;
	}
	
	/**
	 * Cut selected annotations to the annotation clipboard
	 */
	public void cutSelection() {
		// The delete step runs only when copySelection allowed the copy, and it receives true as
		// its argument.
		if (copySelection())
			deleteSelectedIgnoringPermissions(true);
	}
	
	/**
	 * The copy result is ignored, so deleteSelected runs, and its permission check decides the
	 * returned value, even when copySelection refused.
	 */
	public boolean copyAndDelete() {
		copySelection();
		return deleteSelected();
	}
	
	/**
	 * Delete selected annotations
	 * 
	 * @return false if a selected annotation may not be edited
	 */
	public boolean deleteSelected() {
		// Both flags are false: permissions are checked and the undo entry keeps the default name
		// of the remove edit.
		return removeSelected(false, false);
	}
	
	/**
	 * cutOp is passed as removeSelected's second parameter, bIgnorePermissions, while bCut stays
	 * false.
	 */
	public boolean deleteSelectedIgnoringPermissions(boolean cutOp) {
		return removeSelected(false, cutOp);
	}
	
	/**
	 * Removes every selected annotation as one RemoveAnnotationsEdit, then moves the selection on
	 * to the next component if that one survived.
	 */
	private boolean removeSelected(boolean bCut, boolean bIgnorePermissions) {
		if (selectedComponents.size() > 0) {
			// The next component is looked up before removal, while the current selection still
			// exists to search from.
			AnnotationComponent nextComponent = getNextAnnotationComponent(true);

			Vector<Annotation> annotations = new Vector<Annotation>();
			Vector<Integer> pageIndices = new Vector<Integer>();
			// The permission test is all or nothing: the first non-editable annotation returns
			// false before any edit is built, so nothing is removed.
			for (int i = 0; i < selectedComponents.size(); i++) {
				SelectableAnnotationComponent selComp = (SelectableAnnotationComponent) selectedComponents.get(i);
				if (!PermissionChecks.isAnnotationEditable(selComp.getAnnotation(), pdfViewer.getDocument()) && !bIgnorePermissions)
					return false;
				
				annotations.add(selComp.getAnnotation());
				// Page indices are kept in a vector parallel to annotations, so a selection spread
				// over several pages is removed in one edit.
				pageIndices.add(new Integer(selComp.getPageIndex()));
			}
			
			RemoveAnnotationsEdit removeAnnots = new RemoveAnnotationsEdit(annotations, (PDFNotesBean)pdfViewer, pageIndices);
			// Relabels the undo entry as a cut instead of a delete.
			if (bCut)
				removeAnnots.setPresentationName(Messages.LocalizedStrings.getString("Cut"));//$NON-NLS-1$
			
			// Use undo manager
			try {
				((PDFNotesBean) pdfViewer).getUndoManager().performEdit(removeAnnots);
			} catch (PDFException e) {
				// A failed edit is reported, but the selection is still cleared below.
				reportError(removeAnnots.getPresentationName(), e);
			}

			// Clearing first and re-adding the next component afterwards means a component that
			// was just removed can never stay selected.
			clearSelection();

			if (nextComponent != null && !annotations.contains(nextComponent.getAnnotation()))
				addComponentToSelection(nextComponent);

			return true;
		}
		// An empty selection counts as success.
		return true;
	}

	/**
	 * Prints the stack trace and shows an error dialog titled with task, which callers pass as the
	 * failed edit's presentation name.
	 */
	protected void reportError(String task, PDFException ex) {
		ex.printStackTrace();
		
		MessageDialog.showErrorWithException(pdfViewer, task, ex.getMessage(), ex);
	}

	/**
	 * Burns the selected annotations into page content, skipping those the document's permissions
	 * exclude, and reselects the next component afterwards.
	 */
	public void flattenSelected() {
		if (selectedComponents.size() > 0) {
			// Looked up before flattening, while the selection still holds the components being
			// flattened.
			AnnotationComponent nextComponent = getNextAnnotationComponent(true);

			// Works on a copy so that clearing the selection later changes neither the loop nor
			// the contains test at the end.
			Vector<SelectableAnnotationComponent> comps = new Vector<SelectableAnnotationComponent>((Vector) selectedComponents);

			// Clear text selections on all pages
			for (int i = 0; i < pdfViewer.getPageCount(); i++)
				((PageView)pdfViewer.getPageView(i + 1)).clearTextSelection();

			// cmds and comparents are parallel: each page command is stored next to the parent
			// container its component had before flattening.
			Vector<UndoRecord> cmds = new Vector<UndoRecord>();
			Vector<Component> comparents = new Vector<Component>();
			
			// Set when any form field is flattened; that path bypasses the undo records and clears
			// the undo list at the end.
			boolean bFormFlatten = false;
			
			for (SelectableAnnotationComponent comp : comps) {
				// Widgets need form editing permission and all other annotations need annotation
				// modify permission; a component failing its check is skipped without a message.
				if ((comp.getAnnotation() instanceof Widget && PermissionChecks.checkFormEditing(pdfViewer.getDocument())) || 
						(!(comp.getAnnotation() instanceof Widget) && PermissionChecks.checkModifyAnnots(pdfViewer.getDocument()))) {
					//Do nothing yet
				} else {
					continue; //Skip comps that cannot be flattened because of permissions
				}
				
				// Only components on a PdfPage can be flattened; others are passed over silently.
				if (comp.getPage() instanceof PdfPage) {
					try {
						JComponent compParent = (JComponent) comp.getParent();
						
						// Special case for form fields
						if (comp instanceof FormFieldEditor) {
							((PdfPage)comp.getPage()).addAnnotation((Widget)comp.getAnnotation());
							// Marks that a form field was flattened, which later clears the whole
							// undo list.
							bFormFlatten = true;
						} else {
							// Other annotations become a page command; a null command means
							// nothing was produced for that annotation and it is left out.
							UndoRecord cmd = (UndoRecord) ((PdfPage)comp.getPage()).createAnnotationCommand(comp.getAnnotation());
							
							if (cmd != null) {
								cmds.add(cmd);
								comparents.add(compParent);
							}
						}
					} catch (PDFException ex) {
						// An error on one component is shown and the loop moves on to the rest.
						MessageDialog.showErrorWithException(comp, Resources.Strings.get("Flatten"), ex.getMessage(), ex);//$NON-NLS-1$
					}
				}
			}
			
			// All page commands go into one FlattenEdit registered with addEdit, so a single undo
			// step covers the whole flatten.
			if (cmds.size() > 0) {
				// Aggregate everything flattened into a single edit
				try {
					// comparents travels with the compound so each component's former parent is
					// kept alongside its command.
					FlattenEdit fe = new FlattenEdit(new CompoundEdit(cmds), comparents);
					fe.setPresentationName(Resources.Strings.get("Flatten"));//$NON-NLS-1$
					((PDFNotesBean) pdfViewer).getUndoManager().addEdit(fe);
				} catch (PDFException ex) {
					MessageDialog.showErrorWithException(pdfViewer, Resources.Strings.get("Flatten"), ex.getMessage(), ex);//$NON-NLS-1$
				}
			}
			
			// Runs after addEdit, so when the selection mixes form fields and other annotations
			// the flatten entry just added is in the list that gets cleared.
			if (bFormFlatten) {
				// Clear undo list after a form flatten
				((PDFNotesBean) pdfViewer).getUndoManager().clearUndoList();
			}
			
			// Clearing before reselecting leaves the next component as the only selection.
			clearSelection();
			
			// Re-select the next component unless it was part of the flattened selection
			if (nextComponent != null && !comps.contains(nextComponent))
				selectAnnotationComponent(nextComponent);
		}
	}

	/**
	 * Brings the selected components to the front of their page (toBack false) or sends them to
	 * the back, as one edit; the last selected ends topmost, or lowest.
	 */
	public void changeStackingOrder(boolean toBack) {
		if (selectedComponents.size() > 0) {
			// The last selected component is the anchor edit target; the remaining selected
			// components are passed along as others.
			AnnotationComponent component = selectedComponents.lastElement();
			Vector<AnnotationComponent> others = new Vector<AnnotationComponent>(selectedComponents);
			others.remove(component);

			ReorderAnnotationEdit reorderAnnots = new ReorderAnnotationEdit((SelectableAnnotationComponent) component,
					others, (PDFNotesBean)pdfViewer, filteredSelectionListeners, toBack);

			try {
				((PDFNotesBean) pdfViewer).getUndoManager().performEdit(reorderAnnots);
			} catch (PDFException e) {
				reportError(reorderAnnots.getPresentationName(), e);
			}
		}
	}

	/**
	 * Takes the selected group members out of their groups, and the members of a selected group
	 * root out of its group, as one edit (see groupSelection).
	 */
	public void ungroupSelection() {
		if (selectedComponents.size() > 0) {
			// Passes the live selection vector, not a copy, to the edit.
			UngroupEdit ungroup = new UngroupEdit(selectedComponents, (PDFNotesBean)pdfViewer);

			try {
				((PDFNotesBean) pdfViewer).getUndoManager().performEdit(ungroup);
			} catch (PDFException e) {
				reportError(ungroup.getPresentationName(), e);
			}
		}
	}

	/**
	 * Raises component together with the rest of a multi-selection; with one or no selected
	 * component, or when component is not selected, nothing happens.
	 */
	public void bringToFront(AnnotationComponent component) {
		if (selectedComponents.size() > 1 && selectedComponents.contains(component)) {
			// The other selected components are gathered by identity, leaving out the clicked one,
			// which the edit receives separately.
			Vector<AnnotationComponent> otherFrontObj = new Vector<AnnotationComponent>();

			for (int i = 0; i < selectedComponents.size(); i++) {
				if (selectedComponents.get(i) != component)
					otherFrontObj.add(selectedComponents.get(i));
			}

			// Uses the ReorderAnnotationEdit constructor without the toBack argument that
			// changeStackingOrder passes.
			ReorderAnnotationEdit reorderAnnots = new ReorderAnnotationEdit((SelectableAnnotationComponent) component, 
					otherFrontObj, (PDFNotesBean)pdfViewer, filteredSelectionListeners);

			// Use undo manager
			try {
				((PDFNotesBean) pdfViewer).getUndoManager().performEdit(reorderAnnots);
			} catch (PDFException e) {
				reportError(reorderAnnots.getPresentationName(), e);
			}

		}
	}

	/**
	 * True only when at least two components are selected, all on one page, all AbstractAnnotation
	 * and none resizable; an empty or single selection gives false.
	 */
	public boolean canEditSelectionTogether() {
		boolean bRet = true;
		Vector<SelectableAnnotationComponent>  sel = (Vector) getSelectedComponents();

		if (sel.size() > 1) {

			// The loop starts at 0, so the first component is also checked against its own page,
			// which always matches, and against the type and resizable tests.
			int pageIndex = sel.get(0).getPageIndex();
			
			for (int i = 0; i < sel.size(); i++) {
				
				if (pageIndex != sel.get(i).getPageIndex()) {
					bRet = false;
					break;
				}
				
				if (!(sel.get(i).getAnnotation() instanceof AbstractAnnotation)) {
					bRet = false;
					break;
				}
				
				if (sel.get(i).getAnnotation().isResizable()) {
					bRet = false;
					break;
				}
				
			}
		} else {
			bRet = false;
		}

		return bRet;
	}
	
	/**
	 * True for an empty or single selection; otherwise false as soon as one component's page
	 * differs from the first one's.
	 */
	public boolean isSelectionOnSamePage() {
		boolean bRet = true;
		Vector<SelectableAnnotationComponent>  sel = (Vector) getSelectedComponents();

		if (sel.size() > 1) {
			int pageIndex = sel.get(0).getPageIndex();
			for (int i = 0; i < sel.size(); i++) {
				if (pageIndex != sel.get(i).getPageIndex()) {
					bRet = false;
					break;
				}
				
			}
		}

		return bRet;
	}

	/**
	 * With bCheck false this returns true without looking at the selection; with bCheck true it
	 * returns true when the selection may be combined and false when not, because every !bCheck
	 * inside that branch is false.
	 */
	public boolean canCombineSelection(boolean bCheck) {
		
		if (bCheck) {
			// When bCheck is true the selection must not be empty, since sels.get(0) is read
			// without a size check.
			Vector<SelectableAnnotationComponent>  sels = (Vector) getSelectedComponents();
			
			// Exactly two components whose first annotation is resizable are accepted at once,
			// before any of the type rules below.
			if (sels.size() == 2 && sels.get(0).getAnnotation().isResizable())
				return true;
			
			AnnotationComponent firstComp = sels.get(0);
			
			// canEditLocked is false in this class, so an overlay text first annotation always
			// ends the check with false.
			if (firstComp.getAnnotation() instanceof OverlayTextAnnotation && !canEditLocked())
				return !bCheck;
			
			// Form widgets may be combined as well
			if (!(firstComp.getAnnotation() instanceof AbstractAnnotation) && !(firstComp.getAnnotation() instanceof FormWidget))
				return !bCheck;
			
			// Each further component must not be overlay text, must be a form field editor when
			// the first one is, and must be an AbstractAnnotation when the first annotation is
			// one.
			for (int i = 1; i < sels.size(); i++) {
				if (sels.get(i).getAnnotation() instanceof OverlayTextAnnotation && !canEditLocked())
					return !bCheck;
				
				// A form field can only be combined with other form fields
				if (firstComp instanceof FormFieldEditor && !(sels.get(i) instanceof FormFieldEditor))
					return !bCheck;
				
				if (firstComp.getAnnotation() instanceof AbstractAnnotation && !(sels.get(i).getAnnotation() instanceof AbstractAnnotation))
					return !bCheck;
			}
			
			return bCheck;
		} else {
			return !bCheck;
		}
	}
	
	/**
	 * Always false in this class, which makes every overlay-text test in canCombineSelection
	 * reject.
	 */
	public boolean canEditLocked() {
		return false;
	}
	
	/**
	 * True for an empty selection; false as soon as one annotation is locked.
	 */
	public boolean isSelectionUnlocked() {
		Vector<SelectableAnnotationComponent>  sel = (Vector) getSelectedComponents();

		boolean bUnlocked = true;
		
		for (int i = 0; i < sel.size(); i++) {
			
			if (sel.get(i).getAnnotation().isLocked())
				bUnlocked = false;
		}

		return bUnlocked;
	}

	
	public void makeReplyOf() {
		groupSelection(null);
	}

	/**
	 * Groups the selection as replies of root. A null root means the last selected annotation
	 * without an IRT annotation, as makeReplyOf does; a given root is never made a reply.
	 */
	public void groupSelection(AnnotationComponent root) {
		if (selectedComponents.size() > 0) {
			Vector<AnnotationComponent> replies = new Vector<AnnotationComponent>();
			// irt starts as the given root; with a null root it is reassigned in the loop and can
			// end up null when every selected annotation is already a reply.
			SelectableAnnotationComponent irt = (SelectableAnnotationComponent) root;
			for (int i = 0; i < selectedComponents.size(); i++) {
				if (selectedComponents.get(i) == root)
					continue;
				// With a root given, every other selected component becomes a reply. With a null
				// root, existing replies stay replies and each non-reply overwrites irt, so
				// earlier non-replies are in neither list: for A (no IRT), B (reply), C (no IRT)
				// the root is C, the replies are [B], and A is left out.
				if (root != null || selectedComponents.get(i).getAnnotation().getIRTAnnotation() != null)
					replies.add(selectedComponents.get(i));
				else
					irt = (SelectableAnnotationComponent)selectedComponents.get(i);
			}

			GroupReplyEdit greply = new GroupReplyEdit(irt, replies, (PDFNotesBean)pdfViewer, 
					filteredSelectionListeners);

			// Use undo manager
			try {
				((PDFNotesBean) pdfViewer).getUndoManager().performEdit(greply);
			} catch (PDFException e) {
				reportError(greply.getPresentationName(), e);
			}

		}
	}
	
	/**
	 * Returns the thread root that every selected annotation belongs to, either as the root itself
	 * or as one of its direct replies; null when fewer than two are selected or no such root
	 * exists.
	 */
	public BaseAnnotation getCommonReplyRoot() {
		BaseAnnotation commonAnnot = null;
		
		//Allow only if multiple annots selected
		if (selectedComponents.size() > 1) {
			BaseAnnotation selAnnot = selectedComponents.get(0).getAnnotation();
			Vector<BaseAnnotation> commonReplies = null;
			
			// The first selected annotation decides the candidate: itself when it has no IRT
			// annotation, otherwise its IRT annotation.
			if (selAnnot.getIRTAnnotation() == null) {
				commonReplies = selAnnot.getReplies();
				commonAnnot = selAnnot;
			} else {
				commonAnnot = selAnnot.getIRTAnnotation();
				
				if (commonAnnot != null)
					commonReplies = commonAnnot.getReplies();
			}
			
			// A candidate without replies cannot group a multi-selection, so null is returned.
			if (commonReplies == null || commonReplies.size() == 0)
				return null;
			
			// Root R with replies [X, Y]: selecting X and Y, or R and X, returns R; selecting X
			// with a reply of another thread, or with a reply to X (not in R's direct list),
			// returns null.
			for (int i = 0; i < selectedComponents.size(); i++) {
				selAnnot = selectedComponents.get(i).getAnnotation();
				
				if (selAnnot.getIRTAnnotation() == null) {
					if (selAnnot != commonAnnot)
						return null;
				} else {
					if (!commonReplies.contains(selAnnot))
						return null;
				}
			}
		}
		
		return commonAnnot;
	}
	
	/**
	 * Does nothing without annotation modify permission. For the Marked model it updates an
	 * existing checkmark reply; otherwise it adds a new hidden reply note that carries the state
	 * model.
	 */
	public void applyReviewStatus(BaseAnnotation targAnnot, String stateModel, String state, PdfPage targPage) {
		if (!PermissionChecks.checkModifyAnnots(pdfViewer.getDocument()))
			return;
		
		String edittext = null;
		try {
			CheckmarkEdit cmdEdit = null;
			
			// getLastReply returning targAnnot itself is taken to mean no Marked reply exists yet,
			// which sends the call to the creation branch.
			if (MARKED.equals(stateModel) && targAnnot.getLastReply(stateModel) != targAnnot) {//We're applying a marked state to an annot that already has a marked state
				
				// The existing Marked reply is cast to NoteAnnotation and gets a new modification
				// date before the edit is built.
				NoteAnnotation checkMark = (NoteAnnotation)targAnnot.getLastReply(stateModel);
				Calendar newmdate = Calendar.getInstance();
				// The new modification date is now cut to whole seconds, for example 10:15:30.742
				// becomes 10:15:30.000.
				newmdate.set(Calendar.MILLISECOND, 0);
				checkMark.setModifiedDate(newmdate.getTime());
				
				cmdEdit = new CheckmarkEdit(checkMark, state, pdfViewer, targPage.getPageIndex());
				
				// A state other than Marked or Unmarked leaves edittext null and the edit's
				// default name, and the error dialog then falls back to the Status title.
				if (MARKED.equals(state)) {
					edittext = Resources.Strings.get("MarkwithCheckmark");//$NON-NLS-1$
					cmdEdit.setPresentationName(Resources.Strings.get("MarkwithCheckmark"));//$NON-NLS-1$
				} else if (UNMARKED.equals(state)) {
					edittext = Resources.Strings.get("RemoveCheckmark");//$NON-NLS-1$
					cmdEdit.setPresentationName(Resources.Strings.get("RemoveCheckmark"));//$NON-NLS-1$
				}
				
			} else { //First time create of state immediate reply		
				// The new reply is created hidden and invisible, so it records state without
				// showing on the page.
				NoteAnnotation newCheckMark = new NoteAnnotation(0.0, ((PdfResources)pdfViewer.getDocument()).getResourceManager());
				newCheckMark.setHidden(true);
				newCheckMark.setStateModel(stateModel);
				newCheckMark.setVisible(false);
				
				Vector<Annotation> checkmarks = new Vector<Annotation>();
				checkmarks.add(newCheckMark);

				// The edit receives the target annotation, model and state, so it can link the
				// reply to the target and be undone as one step.
				ReviewStatusEdit statusEdit = new ReviewStatusEdit(checkmarks, (PDFNotesBean)pdfViewer, targPage.getPageIndex(), true, targAnnot, stateModel, state);

				// A new reply is named after the model (Marked or Status), while the update branch
				// above is named after the state.
				if (MARKED.equals(stateModel)) {
					edittext = Resources.Strings.get("MarkwithCheckmark");//$NON-NLS-1$
					statusEdit.setPresentationName(Resources.Strings.get("MarkwithCheckmark"));//$NON-NLS-1$
				} else {
					edittext = Resources.Strings.get("Status");//$NON-NLS-1$
					statusEdit.setPresentationName(Resources.Strings.get("Status"));//$NON-NLS-1$
				}
				
				((PDFNotesBean) pdfViewer).getUndoManager().performEdit(statusEdit);
				
				// Returns here so the shared performEdit below runs only for the update branch,
				// where cmdEdit has been set.
				return;
			}
			((PDFNotesBean) pdfViewer).getUndoManager().performEdit(cmdEdit);
		} catch (PDFException e) {
			e.printStackTrace();
			// edittext is null when the failure happened before a name was chosen, so the generic
			// Status title is used.
			MessageDialog.showErrorWithException(pdfViewer, edittext == null?Resources.Strings.get("Status"):edittext, e.getMessage(), e);//$NON-NLS-1$
		}
	}

	/**
	 * Applies one state to every selected annotation as one compound undo step, choosing per
	 * annotation between updating an existing Marked reply and adding a new reply.
	 */
	public void applyStatusToSelection (String stateModel, String state) {
		// The selection is copied first so the loop works on a fixed list.
		Vector<AnnotationComponent> selComps = new Vector<AnnotationComponent>();

		for (int i = 0; i < selectedComponents.size(); i++) {
			selComps.add(selectedComponents.get(i));
		}

		Vector<UndoRecord> cmds = new Vector<UndoRecord>();

		for (int i = 0; i < selComps.size(); i++) {
			SelectableAnnotationComponent comp = (SelectableAnnotationComponent) selComps.get(i);

			// Do not include nodes for which user does not have permission
			if (!PermissionChecks.checkModifyAnnots(pdfViewer.getDocument()))
				continue;

			// Only BaseAnnotation instances on a PdfPage get a record; other components are
			// skipped.
			if (comp.getAnnotation() instanceof BaseAnnotation && comp.getPage() instanceof PdfPage) {

				PdfPage pg = (PdfPage) comp.getPage();
				
				UndoRecord checkMarkEdit = null;

				// Same rule as in applyReviewStatus: a last reply equal to the annotation itself
				// means no Marked reply exists yet.
				if (MARKED.equals(stateModel) && comp.getAnnotation().getLastReply(stateModel) != comp.getAnnotation()) {
					NoteAnnotation checkMark = (NoteAnnotation) comp.getAnnotation().getLastReply(stateModel);
					Calendar newmdate = Calendar.getInstance();
					newmdate.set(Calendar.MILLISECOND, 0);
					checkMark.setModifiedDate(newmdate.getTime());

					checkMarkEdit = new CheckmarkEdit(checkMark, state, pdfViewer, pg.getPageIndex());

				} else { //First time create of state immediate reply
					NoteAnnotation newCheckMark = new NoteAnnotation(0.0, ((PdfResources)pdfViewer.getDocument()).getResourceManager());
					newCheckMark.setHidden(true);
					newCheckMark.setStateModel(stateModel);
					newCheckMark.setVisible(false);
					Vector<Annotation> checkmarks = new Vector<Annotation>();
					checkmarks.add(newCheckMark);

					ReviewStatusEdit statusEdit = new ReviewStatusEdit(checkmarks, (PDFNotesBean)pdfViewer, pg.getPageIndex(), true, comp.getAnnotation(), stateModel, state);
					checkMarkEdit = statusEdit;
				}
				cmds.add(checkMarkEdit);
			}
		} 

		// If the compound cannot be built the error is only logged and no state is applied.
		CompoundEdit ag;
		try {
			ag = new CompoundEdit(cmds);
		} catch (PDFException e) {
			DebugLog.log(e);
			return;
		}

		// The compound is named after the state: Mark for Marked, Remove for Unmarked, and Status
		// for any other value.
		if (MARKED.equals(state)) {
			ag.setPresentationName(Resources.Strings.get("MarkwithCheckmark"));//$NON-NLS-1$

		} else if (UNMARKED.equals(state)) {
			ag.setPresentationName(Resources.Strings.get("RemoveCheckmark"));//$NON-NLS-1$
		} else {
			ag.setPresentationName(Resources.Strings.get("Status"));//$NON-NLS-1$
		}


		// Use undo manager
		try {
			((PDFNotesBean) pdfViewer).getUndoManager().performEdit(ag);
		} catch (PDFException e) {
			MessageDialog.showErrorWithException(pdfViewer, ag.getPresentationName(), e.getMessage(), e);
		}

	}


	/**
	 * Moves by 1 per arrow press, or 20 with Shift; screen y grows downward, so Up passes a
	 * negative y. bIgnoreMins true sends the step through the batching timer.
	 */
	private void nudgeWithArrows(KeyEvent e) {
		int increment = 1;

		if (e.isShiftDown())
			increment = 20;

		if (e.getKeyCode() == KeyEvent.VK_UP) 
			moveSelection(0, -increment, true, null);
		else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
			moveSelection(-increment, 0, true, null);
		} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
			moveSelection(increment, 0, true, null);
		} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			moveSelection(0, increment, true, null);
		}

	}

	/**
	 * Empty selection gives false, so arrow keys then do nothing and are not consumed.
	 */
	private boolean allSelectedEditable() {
		if (selectedComponents.size() > 0) {
			for (int i = 0; i < selectedComponents.size(); i++) {
				if (!PermissionChecks.isAnnotationEditable(selectedComponents.get(i).getAnnotation(), pdfViewer.getDocument()))
						return false;			
			}
			return true;
		}
		
		return false;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Arrow keys that cannot nudge (empty or non-editable selection) are neither consumed nor
		// passed to the superclass.
		if (isArrowKey(e)) {
			if (allSelectedEditable()) {
				nudgeWithArrows(e);
				e.consume();
			}
		} else if (e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() && e.getKeyCode() == KeyEvent.VK_C) {
			copySelection();
			e.consume();
		} else if (e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() && e.getKeyCode() == KeyEvent.VK_X && AnnotationTools.isDeleteEnabled()) {
			cutSelection();
			e.consume();
		} else {
			// Everything else keeps the superclass key handling.
			super.keyPressed(e);
		}
	}
	
	/**
	 * Overrides without calling super, so the superclass typed-key handling does not run through
	 * this listener.
	 */
	@Override
	public void keyTyped(KeyEvent e) {
		// Delete annotations when delete or backspace key is stroked
		if (AnnotationTools.isDeleteEnabled() && (e.getKeyChar() == KeyEvent.VK_DELETE || e.getKeyChar() == KeyEvent.VK_BACK_SPACE)) {
			// The key char is compared with the VK_DELETE and VK_BACK_SPACE codes, which equal the
			// DEL (127) and backspace (8) characters; false is passed as the method's argument.
			deleteSelectedIgnoringPermissions(false);
		}
	}
	
	/**
	 * Ctrl or Alt with an arrow is not treated as a nudge and falls through in keyPressed; Shift
	 * stays allowed for the larger step.
	 */
	private boolean isArrowKey(KeyEvent e) {
		int keyCode = e.getKeyCode();
		boolean bIsArrow = keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_LEFT;
		return bIsArrow && !e.isControlDown() && !e.isAltDown();
	}

	/**
	 * Empty selection gives true. Otherwise false for missing document permissions, text markup,
	 * overlay text, XFA form widgets or font-override stamps; the loop stops at the first such
	 * case.
	 */
	public boolean canEditSelection () {
		boolean bRet = true;
		
		for (int i = 0; i < selectedComponents.size(); i++) {
			
			BaseAnnotation annot = selectedComponents.get(i).getAnnotation();
			
			// The document-level test sits inside the loop, so it runs only when something is
			// selected.
			if (!PermissionChecks.canModifyAnnots(pdfViewer.getDocument(), pdfViewer))
				return false;
			
			// Form fields also need form editing permission
			if ((annot instanceof Widget && !PermissionChecks.canEditForms(pdfViewer.getDocument(), pdfViewer))) {
				return false;
			}
			
			// A text markup cannot be copied as an annotation; its covered text is put on the
			// clipboard as plain text instead, as a side effect of this check.
			if (annot instanceof TextMarkupAnnotation) {
				bRet = false;
				
				try {
					SelectableAnnotationComponent selComp = (SelectableAnnotationComponent) selectedComponents.get(i);
					
					// A component without a page gets no clipboard text but still makes the result
					// false.
					if (selComp.getPage() != null) {
						String clipText = ((TextMarkupAnnotation)selComp.getAnnotation()).getText(selComp.getPage());
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipText), null);
					}
				} catch (PDFPermissionException e) {
					MessageDialog.showException(pdfViewer, e);
				}
				
				break;
				
			} else if (annot instanceof OverlayTextAnnotation) {
				bRet = false;
				break;
			} else if (annot instanceof FormWidget && pdfViewer.getDocument().getAcroForm() != null && pdfViewer.getDocument().getAcroForm().hasXFA()){ 
				// No annotation operations on XFA form widgets
				bRet = false;
				break;
				// Font-override rubber stamps cannot be copied
			} else if (annot instanceof RubberStampAnnotation && ((RubberStampAnnotation)annot).isFontOverride()) {
				bRet = false;
				break;
			}
		}
		
		return bRet;
	}
	
	/**
	 * bPerm true names the edit ConvertToPerimeter and false names it CreatePerimeter; a success
	 * shows a Done message, and a failure is printed only when debug logging is on.
	 */
	public void togglePerimeter(PolygonAnnotation curPoly, boolean bPerm) {
		
		PerimeterEdit perimEdit = new PerimeterEdit(curPoly, bPerm, (PDFNotesBean)pdfViewer);
		
		if (bPerm) 
			perimEdit.setPresentationName(Resources.Strings.get("ConvertToPerimeter"));//$NON-NLS-1$
		else 
			perimEdit.setPresentationName(Resources.Strings.get("CreatePerimeter"));//$NON-NLS-1$
		
		try {
			((PDFNotesBean) pdfViewer).getUndoManager().performEdit(perimEdit);
			
			MessageDialog.showMessage(pdfViewer, Messages.LocalizedStrings.getString("Done"));//$NON-NLS-1$
		} catch (PDFException e) {
			if (DebugLog.isDebugEnabled())
				e.printStackTrace();
		}
		
	}
	
	/**
	 * Only the first selected component is used, and only when it is a text markup; anything else
	 * leaves the clipboard untouched.
	 */
	public void copyCommentText() {
		if (selectedComponents.size() > 0) {
			AnnotationComponent comp = selectedComponents.get(0);	
			
			if (comp.getAnnotation() instanceof TextMarkupAnnotation) {
				try {

					// Unlike canEditSelection, no null-page check is made before reading the text.
					String clipText = ((TextMarkupAnnotation)comp.getAnnotation()).getText(comp.getPage());
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipText), null);
				} catch (PDFPermissionException e) {
					MessageDialog.showException(pdfViewer, e);
				}
			}
			
		}
	}
	
	/**
	 * Activates each selected link component and leaves the other selected components unchanged.
	 */
	public void refreshSelection() {
		Vector<SelectableAnnotationComponent> comps = (Vector) getSelectedComponents();
		
		for (int i = 0; i < comps.size(); i++) {
			if (comps.get(i) instanceof LinkAnnotationComponent) {
				((LinkAnnotationComponent)comps.get(i)).activate();
			}
		}
		
	}
	
	/**
	 * Removes and restores the selected annotations, and with allAnnots the rest of their page
	 * too, by calling redo and undo on remove edits directly, so no undo entry is recorded.
	 */
	public void reapplyOnPage(boolean allAnnots) {
		Vector<Annotation> annots = new Vector<Annotation>();
		int pageNum = 0;
		
		for (int i = 0; i < getSelectedComponents().size(); i++) {
			// pageNum ends as the page of the last selected component, and every selected
			// annotation is treated as being on that page.
			pageNum = getSelectedComponents().get(i).getPageIndex();
			annots.add(getSelectedComponents().get(i).getAnnotation());
		}

		// The selection is cleared before removal and rebuilt from the restored annotations at the
		// end.
		clearSelection();
		RemoveAnnotationsEdit remAnnots = new RemoveAnnotationsEdit(annots, (PDFNotesBean)pdfViewer, pageNum);

		try {
			remAnnots.redo();
			
			RemoveAnnotationsEdit remPageAnnots = null;
			// The active policy is set to 1 for the page-wide pass and restored to its earlier
			// value after that pass is undone.
			int oldPolicy = pdfViewer.getCommentPanel().getActivePolicy();
			if (allAnnots) { //Removes all annots on the page and not just selection
				pdfViewer.getCommentPanel().setActivePolicy(1);
				// The page's annotations are read after the selection was removed, so this edit
				// holds only the rest of the page.
				remPageAnnots = new RemoveAnnotationsEdit(pdfViewer.getDocument().getIPage(pageNum).getAnnotations(), (PDFNotesBean)pdfViewer, pageNum);
				remPageAnnots.redo();
			}
			
			// The selection is restored before the rest of the page.
			remAnnots.undo();	

			
			if (allAnnots) {
				remPageAnnots.undo();
				pdfViewer.getCommentPanel().setActivePolicy(oldPolicy);
			}

			for (int i = 0; i < annots.size(); i++) {
				// Reselects through each annotation's component as it exists after restoration.
				addComponentToSelection((AnnotationComponent)((BaseAnnotation)annots.get(i)).getComponent());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Deactivates every link component, selected or not, then clears the selection.
	 */
	public void clearSelectedState() {
		for (int i = 0; i < annotationComponents.size(); i++) {
			if (annotationComponents.get(i) instanceof LinkAnnotationComponent)
				((LinkAnnotationComponent)annotationComponents.get(i)).deactivate();
		}
		clearSelection();
	}
	
	/**
	 * Aligns, centres or spaces the selection according to alignType. Centering is one performEdit
	 * move of the whole group; every other mode applies one move per component immediately and
	 * records them together with addEdit. Any exception is printed and ends the method.
	 */
	public void alignSelection(String alignType) {
		try {
			
			Vector<SelectableAnnotationComponent> alignComps = (Vector) getSelectedComponents();

			// Centres the bounding box of the selection on the page view of the first selected
			// component.
			if (alignType.startsWith("Center")) { //In actual fact centers across page//$NON-NLS-1$
				int pgidx = alignComps.get(0).getPageIndex();
				Component pgView = pdfViewer.getPageView(pgidx + 1);

				int centerCompDeltaX = 0;
				int centerCompDeltaY = 0;
				// The box starts at the page extent (min) and 0 (max), so the first component
				// always replaces those seeds.
				int minX = pgView.getWidth();
				int maxX = 0;
				int minY = pgView.getHeight();
				int maxY = 0;

				for (int j = 0; j < alignComps.size(); j++) {
					SelectableAnnotationComponent c = alignComps.get(j);


					if (c.getX() < minX){
						minX = c.getX();
					}
					if (c.getX() + c.getWidth() > maxX){
						maxX = c.getX() + c.getWidth();
					}
					if (c.getY() < minY){
						minY = c.getY();
					}
					if (c.getY() + c.getHeight() > maxY){
						maxY = c.getY() + c.getHeight();
					}	
				}

				if (PdfUtil.areEqual(alignType, "CenterHorizontally")) {//$NON-NLS-1$
					// Width 600 with a box from 100 to 200 gives (600-200+100)/2-100 = 150, moving
					// the box to 250..350 around x 300; integer division truncates odd results.
					centerCompDeltaX = (pgView.getWidth()-maxX+minX)/2-minX;
				} else if (PdfUtil.areEqual(alignType, "CenterVertically")) {//$NON-NLS-1$
					// Height 800 with a box from 100 to 200 gives (800-100+200)/2-200 = 250,
					// moving the box to 350..450 around y 400.
					centerCompDeltaY = (pgView.getHeight()-minY+maxY)/2-maxY;
				}

				// An alignType starting with Center other than the two names above leaves both
				// deltas 0.
				MoveAnnotationsEdit moveAnnot = new MoveAnnotationsEdit(alignComps, centerCompDeltaX, centerCompDeltaY, pdfViewer);
				if (pdfViewer instanceof PDFNotesBean)
					((PDFNotesBean) pdfViewer).getUndoManager().performEdit(moveAnnot);
				return;
			}

			// During distribution, idx first holds the total width or height of the components,
			// then the gap between neighbours.
			int idx = 0;
			
			if (alignType.startsWith("Distribute")) { //We need the spacing for distribution//$NON-NLS-1$
				// Insertion sort by x (horizontal) or y (vertical): each component goes before the
				// first ordered one it lies left of or above.
				Vector<SelectableAnnotationComponent> orderedComps = new Vector<SelectableAnnotationComponent>(alignComps.size());
				
				for (int i = 0; i < alignComps.size(); i++) {
					SelectableAnnotationComponent c = alignComps.get(i);

					int orderIdx = 0;

					if (PdfUtil.areEqual(alignType, "DistributeHorizontally"))//$NON-NLS-1$
						idx += c.getWidth();
					else
						idx += c.getHeight();

					for (orderIdx = 0; orderIdx < i; orderIdx++){
						SelectableAnnotationComponent orderedComp = orderedComps.get(orderIdx);
						if (c.getX() < orderedComp.getX() && PdfUtil.areEqual(alignType, "DistributeHorizontally"))//$NON-NLS-1$
							break;
						if (c.getY() < orderedComp.getY() && PdfUtil.areEqual(alignType, "DistributeVertically"))//$NON-NLS-1$
							break;
					}
					orderedComps.insertElementAt(c, orderIdx);

				}
				
				if (PdfUtil.areEqual(alignType,"DistributeHorizontally")) {//$NON-NLS-1$
					SelectableAnnotationComponent lastObj = orderedComps.get(orderedComps.size() - 1);
					SelectableAnnotationComponent firstObj = orderedComps.get(0);
					// Gap equals the span from the first start to the last end, minus the total
					// size, over n-1. Widths 10 at x 0, 30, 100: span 110, total 30, gap 80/2 =
					// 40. With one component the divisor is 0 and the ArithmeticException goes to
					// the catch below.
					idx = (lastObj.getX() + lastObj.getWidth() - firstObj.getX() - idx) / (orderedComps.size() - 1);
				} else {
					SelectableAnnotationComponent  lastObj = orderedComps.get(orderedComps.size() - 1);
					SelectableAnnotationComponent  firstObj = orderedComps.get(0);
					idx = (lastObj.getY() + lastObj.getHeight() - firstObj.getY() - idx) / (orderedComps.size() - 1);
				}
				
				// From here on the components are processed in sorted order.
				alignComps = orderedComps;
			}
			
			Vector<UndoRecord> moveAnnots = new Vector<UndoRecord>(alignComps.size());
			
			int deltaX = 0;
			int deltaY = 0;
			int firstLoc = 0;
			boolean bFormMove = false;
			boolean bNonFormMove = false;
			
			for (int i = 0; i < alignComps.size(); i++){
				SelectableAnnotationComponent c = alignComps.get(i);

				Vector<SelectableAnnotationComponent> comprl = new Vector<SelectableAnnotationComponent>(1);
				comprl.add(c);

				// Check for mix of form fields and non-form fields for undo msg
				if (c instanceof FormFieldEditor) {
					// The flags are set before the skip tests, so the anchor and skipped
					// components also count toward the undo label.
					bFormMove = true;
				} else {
					bNonFormMove = true;
				}
				
				if (PdfUtil.areEqual(alignType, "DistributeHorizontally")) {//$NON-NLS-1$

					// The last component keeps its position and ends the loop; the first one is
					// recorded with a zero move. In the example above the middle one goes to
					// 0+10+40 = 50 (delta +20), and the last stays at 100.
					if (i == alignComps.size() - 1)
						break;
					if (i != 0)
						firstLoc += (alignComps.get(i - 1).getWidth() + idx);
					else
						firstLoc = c.getX();

					deltaX = firstLoc - c.getX();

				} else if (PdfUtil.areEqual(alignType, "DistributeVertically")) {//$NON-NLS-1$

					if (i == alignComps.size() - 1)
						break;
					if (i != 0)
						firstLoc += (alignComps.get(i - 1).getHeight() + idx);
					else
						firstLoc = c.getY();

					deltaY = firstLoc - c.getY();

				} else if (c != selectionOrder.get(0) && !(c.getAnnotation() instanceof TextMarkupAnnotation)) { // Don't apply delta to text markup
					if (PdfUtil.areEqual(alignType, "Top")) {//$NON-NLS-1$
						// Anchor y 50 and component y 80 give deltaY -30, so the component's top
						// meets the anchor's top.
						deltaY = selectionOrder.get(0).getY() - c.getY();
					} else if (PdfUtil.areEqual(alignType, "Bottom")) {//$NON-NLS-1$
						deltaY = selectionOrder.get(0).getY() + selectionOrder.get(0).getHeight() - (c.getY() + c.getHeight());
					} else if (PdfUtil.areEqual(alignType, "Left")) {//$NON-NLS-1$
						deltaX = selectionOrder.get(0).getX() - c.getX();
					} else if (PdfUtil.areEqual(alignType, "Right")) {//$NON-NLS-1$
						deltaX = selectionOrder.get(0).getX() + selectionOrder.get(0).getWidth() - (c.getX() + c.getWidth());
					} else if (PdfUtil.areEqual(alignType, "Horizontally")) {//$NON-NLS-1$
						// Aligns vertical centres, using integer halves of the heights.
						deltaY = selectionOrder.get(0).getY() + selectionOrder.get(0).getHeight() / 2 - (c.getY() + c.getHeight() / 2);
					} else if (PdfUtil.areEqual(alignType, "Vertically")) {//$NON-NLS-1$
						deltaX = selectionOrder.get(0).getX() + selectionOrder.get(0).getWidth() / 2 - (c.getX() + c.getWidth() / 2);
					}
				} else {
					continue;
				}
				// Each move is applied at once with redo and kept as its own record, so the
				// compound below can undo them together.
				MoveAnnotationsEdit moveAnnot = new MoveAnnotationsEdit(comprl, deltaX, deltaY, pdfViewer);
				moveAnnot.redo();
				moveAnnots.add(moveAnnot);
			}

			if (pdfViewer instanceof PDFNotesBean && moveAnnots.size() > 0) {
				CompoundEdit cmpEdit = new CompoundEdit(moveAnnots);
				
				// A single move keeps its default name; several get a Fields, Objects or plain
				// label depending on which kinds of components were seen.
				if (moveAnnots.size() > 1) {
					if (bFormMove && !bNonFormMove) {
						cmpEdit.setPresentationName(MessageFormat.format(Resources.Strings.get("ChangeAnnotation"),Resources.Strings.get("Fields")));//$NON-NLS-1$//$NON-NLS-2$
					} else if (bFormMove && bNonFormMove){
						cmpEdit.setPresentationName(MessageFormat.format(Resources.Strings.get("ChangeAnnotation"),Resources.Strings.get("Objects")));//$NON-NLS-1$//$NON-NLS-2$
					} else {
						cmpEdit.setPresentationName(Resources.Strings.get("ChangeAnnotations"));//$NON-NLS-1$
					}
				} 
				((PDFNotesBean) pdfViewer).getUndoManager().addEdit(cmpEdit);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resizes every other eligible selected annotation to the first selected one: "Height" matches
	 * height, "Both" matches width and height, and any other value matches width only.
	 */
	public void matchSize(String sizeType) {
		Vector<SelectableAnnotationComponent> alignComps = (Vector) getSelectedComponents();

		boolean bVertical = PdfUtil.areEqual(sizeType, "Height");//$NON-NLS-1$
		boolean bHoriz = PdfUtil.areEqual(sizeType, "Both");//$NON-NLS-1$


		if (alignComps.size() > 1) {	
			// Component bounds in view units give the target size for ordinary annotations.
			double firstWidth = selectionOrder.get(0).getBounds().getWidth();
			double firstHeight = selectionOrder.get(0).getBounds().getHeight();
			// For a line the target length is its rectangle size minus four border widths;
			// rectangle width 100 with border 2 gives 92. Other types use the full rectangle size.
			double minLineLength = selectionOrder.get(0).getAnnotation().getRectangle().getWidth() - ((selectionOrder.get(0).getAnnotation() instanceof LineAnnotation) ? selectionOrder.get(0).getAnnotation().getBorderWidth() * 4 : 0);
			double minilineHeight = selectionOrder.get(0).getAnnotation().getRectangle().getHeight() - ((selectionOrder.get(0).getAnnotation() instanceof LineAnnotation) ? selectionOrder.get(0).getAnnotation().getBorderWidth() * 4 : 0);
			
			Vector<UndoRecord> resizeAnnots = new Vector<UndoRecord>(alignComps.size());
			boolean bFormResize = false;
			boolean bNormalResize = false;
			
			for (int i = 0; i < alignComps.size(); i++){
				
				SelectableAnnotationComponent comp = alignComps.get(i);
				
				// Poly shapes, markup, carets, ink, sound, callouts, attachments, typewriter free
				// text and the first selected annotation are left out and do not affect the undo
				// label.
				if (comp.getAnnotation() instanceof PolygonCloudAnnotation || comp.getAnnotation() instanceof PolygonAnnotation 
						|| comp.getAnnotation() instanceof PolyLineAnnotation 
						|| comp.getAnnotation() instanceof TextMarkupAnnotation 
						|| comp.getAnnotation() instanceof CaretAnnotation
						|| comp.getAnnotation() instanceof InkAnnotation 
						|| comp.getAnnotation() instanceof SoundAnnotation
						|| comp.getAnnotation() instanceof FreeTextCallout
						|| comp.getAnnotation() instanceof FileAttachmentAnnotation 
					    || (comp.getAnnotation() instanceof FreeTextAnnotation && ((FreeTextAnnotation)comp.getAnnotation()).isIntentTypeWriter()) 
						|| comp == selectionOrder.get(0)){  // Skip poly, markup and similar types, and the first selected annotation
					continue;
				}
				
				if (comp instanceof FormFieldEditor) {
					bFormResize = true;
				} else {
					bNormalResize = true;
				}
				
				ResizeBoundsEdit resizeCmd = null;
				
				if (comp.getAnnotation() instanceof LineAnnotation) {
					// End point 1 stays fixed; these flags record which way the line ran, so the
					// new bounds keep the same direction.
					boolean movingDudUp = ((LineAnnotation)comp.getAnnotation()).getX1() <  ((LineAnnotation)comp.getAnnotation()).getX2();
					boolean movingDudDown = ((LineAnnotation)comp.getAnnotation()).getY1() <  ((LineAnnotation)comp.getAnnotation()).getY2();
					
					double fixedX = ((LineAnnotation)comp.getAnnotation()).getX1();
					double fixedY = ((LineAnnotation)comp.getAnnotation()).getY1();
					
					// Height-only keeps the original x2; otherwise the moving end is placed at x1
					// + target length.
					double theDudX = bVertical ? ((LineAnnotation)comp.getAnnotation()).getX2() : ((LineAnnotation)comp.getAnnotation()).getX1() + minLineLength;
					// Width-only keeps the original y2; otherwise the moving end is placed at y1 -
					// target height.
					double theDudY = !bVertical && !bHoriz ? ((LineAnnotation)comp.getAnnotation()).getY2() : ((LineAnnotation)comp.getAnnotation()).getY1() - minilineHeight;
					
					// The last two values are the coordinates of the opposite end point
					Rectangle2D.Double newBounds = new Rectangle2D.Double(movingDudUp ? Math.min(fixedX, theDudX) : Math.max(fixedX, theDudX), movingDudDown ? Math.min(fixedY, theDudY) : Math.max(fixedY, theDudY), 
							movingDudUp ? Math.max(fixedX, theDudX) : Math.min(fixedX, theDudX),
							movingDudDown ? Math.max(fixedY, theDudY) : Math.min(fixedY, theDudY));
					
					// AnnotationChangeEdit is stored in a ResizeBoundsEdit variable, so it is a
					// subclass and is applied and recorded the same way.
					resizeCmd = new AnnotationChangeEdit(comp.getAnnotation(), newBounds, pdfViewer);
				} else {
					if (comp.getAnnotation() instanceof FreeTextCallout)
						continue;
					
					// Defaults to width-only: x, y and height stay the same and only the width
					// takes the first annotation's width.
					Rectangle2D.Double rec = new Rectangle2D.Double(comp.getBounds().getX(), comp.getBounds().getY(), firstWidth, comp.getBounds().getHeight());
					
					if (bVertical) 
						rec = new Rectangle2D.Double(comp.getBounds().getX(), comp.getBounds().getY(), comp.getBounds().getWidth(), firstHeight);
					else if (bHoriz)
						rec = new Rectangle2D.Double(comp.getBounds().getX(), comp.getBounds().getY(), firstWidth, firstHeight);
					
					resizeCmd = new ResizeBoundsEdit(comp.getAnnotation(), rec, pdfViewer);
				}

				// The resize is applied now; the undo manager only receives the record afterwards
				// through addEdit.
				resizeCmd.redoEdit();
				resizeAnnots.add(resizeCmd);
			}
			
			if (pdfViewer instanceof PDFNotesBean && resizeAnnots.size() > 0) {
				CompoundEdit cmpEdit;
				try {
					cmpEdit = new CompoundEdit(resizeAnnots);
				} catch (PDFException e) {
					// If the compound cannot be built the resizes stay applied, but no undo entry
					// is recorded.
					DebugLog.log(e);
					return;
				}
				
				if (resizeAnnots.size() > 1) {
					if (bFormResize && !bNormalResize) {
						cmpEdit.setPresentationName(MessageFormat.format(Resources.Strings.get("ChangeAnnotation"),Resources.Strings.get("Fields")));//$NON-NLS-1$//$NON-NLS-2$
					} else if (bFormResize && bNormalResize){
						cmpEdit.setPresentationName(MessageFormat.format(Resources.Strings.get("ChangeAnnotation"),Resources.Strings.get("Objects")));//$NON-NLS-1$//$NON-NLS-2$
					} else {
						cmpEdit.setPresentationName(Resources.Strings.get("ChangeAnnotations"));//$NON-NLS-1$
					}
				} 
				((PDFNotesBean) pdfViewer).getUndoManager().addEdit(cmpEdit);
			}
		}
	}
	
	/**
	 * Uses the same next-component lookup that removeSelected and flattenSelected use to choose
	 * what to select after they finish.
	 */
	public boolean hasSelectedComponent() {
		return (getNextAnnotationComponent(true) != null);
	}


	@Override
	public void setMarked(Annotation annot, boolean bMarked, PdfPage page) {
		// A null status means the annotation was never marked, so any request goes through; a
		// request matching the current mark does nothing.
		AnnotationCheckmarkStatus stat = annot.getCheckmarkStatus();
		
		if (stat == null || stat.isMarked() != bMarked) {
			String state = bMarked?MARKED:UNMARKED;
			applyReviewStatus((BaseAnnotation)annot, MARKED, state, page);
		}
	}


	@Override
	public void setReviewStatus(Annotation annot, String status, PdfPage page) {
		// Uses the Review model, which is never Marked, so every call takes applyReviewStatus's
		// creation branch and adds a new reply.
		applyReviewStatus((BaseAnnotation)annot, "Review", status, page);//$NON-NLS-1$
	}
	
	/**
	 * One-shot Swing timer that adds up nudge offsets; each accumulate restarts it, so it fires
	 * once 500 ms after the last nudge of a burst.
	 */
	private class MoveTimer extends Timer {
		 
        private int deltaX;
        private int deltaY;
 
        public MoveTimer(int delay, ActionListener listener) {
            super(delay, listener);
            
            setRepeats(false);
        }
 
        /**
         * Offsets add up with their signs: three right nudges of 1 and one left nudge of 20 total
         * deltaX -17.
         */
        private void accumulate(int nudgeX, int nudgeY) {
        	deltaX += nudgeX;
        	deltaY += nudgeY;
            restart();
        }
 
    }
	
	/**
	 * Null while no nudge burst is pending; the listener sets it back to null after firing, so the
	 * next burst starts again from zero.
	 */
	private MoveTimer moveTimer;

	/**
	 * Whether moveSelection moves anything: only when every selected annotation may be edited
	 * (none locked, the document lets annotations change).
	 */
	public boolean isMoveEnabled() {
		return allSelectedEditable();
	}

	/**
	 * Moves every selected component by the same offset and returns the offset actually applied.
	 * When override is given it moves first and its real displacement sets the offset for the
	 * others. bIgnoreMins true also queues the move for the batched undo entry.
	 */
	public Point moveSelection(int nudgeX, int nudgeY, boolean bIgnoreMins, SelectableAnnotationComponent override) {
		if (!isMoveEnabled() && (override != null || !selectedComponents.contains(override)))
			return new Point(0, 0);

		// Limit the move to what every selected component allows
		for (int i = 0; i < selectedComponents.size(); i++) {
			int[] allowed = selectedComponents.get(i).clampOffset(nudgeX, nudgeY);
			if (Math.abs(allowed[0]) < Math.abs(nudgeX))
				nudgeX = allowed[0];
			if (Math.abs(allowed[1]) < Math.abs(nudgeY))
				nudgeY = allowed[1];
		}

		// With bIgnoreMins false this method records no undo entry.
		if (bIgnoreMins) {
			if (moveTimer == null) {
				// Record the accumulated nudges as one undoable move once they stop
				moveTimer = new MoveTimer(500, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Runs on the Swing event thread and reads the selection at firing time,
						// not at the time of the nudges.
						Vector<UndoRecord> edits = new Vector<UndoRecord>();

						if (selectedComponents.size() > 0) {
							boolean bMovable = false;

							for (int i = 0; i < selectedComponents.size(); i++) {
								// An entry is recorded only when at least one selected component
								// is not locked.
								// Otherwise the nudges leave no undo entry.
								if (!selectedComponents.get(i).getAnnotation().isLocked()) {
									bMovable = true;
									break;
								}
							}

							if (bMovable)
								edits.add(new MoveAnnotationsEdit((Vector) selectedComponents.clone(), moveTimer.deltaX, moveTimer.deltaY, pdfViewer));
						}

						if (edits.size() > 0) {
							try {
								CompoundEdit moveEdit = new CompoundEdit(edits);
								((PDFNotesBean) pdfViewer).getUndoManager().addEdit(moveEdit);
							} catch (PDFException ex) {
								DebugLog.log(ex);
							}
						}

						moveTimer = null;
					}
				});
			}
			moveTimer.accumulate(nudgeX, nudgeY);
		}

		if (override != null) {
			// The override's real displacement is measured after the move, since moveComponent may
			// place it differently than requested.
			Point oldLocation = override.getLocation();
			MoveAnnotationsEdit.moveComponent(override, nudgeX, nudgeY);
			nudgeX = (int) (override.getLocation().getX() - oldLocation.getX());
			nudgeY = (int) (override.getLocation().getY() - oldLocation.getY());

			// If the override did not move, the other components stay put as well.
			if (nudgeX == 0 && nudgeY == 0)
				return new Point(0, 0);

			override.repaint();
		}

		// The others follow by the override's measured offset, or by the clamped request when
		// there is no override.
		for (int i = 0; i < selectedComponents.size(); i++) {
			SelectableAnnotationComponent comp = (SelectableAnnotationComponent) selectedComponents.get(i);

			if (comp != override) {
				MoveAnnotationsEdit.moveComponent(comp, nudgeX, nudgeY);
				comp.repaint();
			}
		}

		return new Point(nudgeX, nudgeY);
	}


	@Override
	public void mousePressed(MouseEvent e) {
		// Only presses on annotation components are examined; the bitwise test lets other
		// modifiers accompany the menu shortcut key, unlike the exact match in keyPressed.
		if (e.getSource() instanceof AnnotationComponent) {

			if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() && e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger()) {
				// dragStart is recorded only when the Ctrl-drag copy setting is on, but
				// pressedOnSelection is set either way.
				ctrlDragCopy = AnnotationTools.isCtrlDragCopyAnnotationsEnabled();
				
				if (ctrlDragCopy) {
					dragStart = e.getLocationOnScreen();
				}
				
				if (selectedComponents.contains(e.getSource())) {
					pressedOnSelection = true;
				}
			}
			
		}
		
		// The superclass handling always runs after these flags are set.
		super.mousePressed(e);
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		
		if (e.getSource() instanceof AnnotationComponent) {

			if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() && e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger()) {
				
				AnnotationComponent comp = (AnnotationComponent) e.getSource();
				
				//If CTRL is still in the mask and the drag never happened, it indicates
				//that the MousePressed-MouseRelease was detected and not a drag. In this
				//case we deselect annotation.
				if (selectedComponents.contains(comp) && !dragCompleted && pressedOnSelection) {
					deselectAnnotationComponent(comp);
				}
			}
			
		}
		
		// All drag state is reset on every release, whatever the source or modifiers.
		pressedOnSelection = false;
		ctrlDragCopy = false;	
		dragCompleted = false;
		dragStart = null;
		super.mouseReleased(e);
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		
		// dragStart is always set whenever ctrlDragCopy is true, since both are set together on
		// press and cleared together here and on release.
		if (ctrlDragCopy && e.getLocationOnScreen().distance(dragStart) >= DRAG_THRESHOLD) {
			startDragCopy(e);
			// Clearing the flags limits each press to one copy and stops the release from
			// deselecting.
			ctrlDragCopy = false;
			dragCompleted = true;
			dragStart = null;
		}
		
	}
	

	/**
	 * Empty, so mouse moves do nothing through this listener.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {}
	
	/**
	 * True between a Ctrl press with drag copy enabled and either the start of the copy or the
	 * release.
	 */
	public boolean isDragPending() {
		return dragStart != null;
	}
	
	/**
	 * Duplicates the selection in place and moves the selected components by the drag offset, both
	 * as one undo step; the copies keep the old spot and the originals follow the pointer.
	 */
	@SuppressWarnings("unchecked")
	private void startDragCopy(MouseEvent e) {
		// The same gate as copying; for a text markup it also puts that text on the clipboard.
		if (!canEditSelection())
			return;
		
		try {
			// An array snapshot, so the edits and the reselection use the components selected when
			// the drag began.
			AnnotationComponent[] snapshotSelectedComponents = selectedComponents.toArray(new AnnotationComponent[selectedComponents.size()]);

			
			Vector<BaseAnnotation> newAnnots = new Vector<BaseAnnotation>();
			
			for (int i = 0; i < snapshotSelectedComponents.length; i++) {

				BaseAnnotation selAnnot = snapshotSelectedComponents[i].getAnnotation();
				
				// Text markup and form widgets are not duplicated, but they are still moved below
				// with the rest of the snapshot.
				if (selAnnot instanceof TextMarkupAnnotation || selAnnot instanceof FormWidget)
					continue;
				
				BaseAnnotation copyAnnot = selAnnot.copy();
				copyAnnot.revalidate();
				newAnnots.add(copyAnnot);

			}
			
			Vector<UndoRecord> coll = new Vector<UndoRecord>();
			// The copies are added to the viewer's current page, converted from 1-based page
			// number to 0-based index, whatever page the originals are on.
			coll.add(new AddAnnotationEdit(newAnnots, (PDFNotesBean)pdfViewer, ((PDFNotesBean)pdfViewer).getPageNumber() - 1, false));
			// The offset is screen distance from the press point, so a 30-pixel drag right moves
			// the originals by (30, 0).
			coll.add(new MoveAnnotationsEdit(new Vector<SelectableAnnotationComponent>((Collection) Arrays.asList(snapshotSelectedComponents)), 
					e.getLocationOnScreen().x - dragStart.x, 
					e.getLocationOnScreen().y - dragStart.y,
					pdfViewer));
			
			// Use undo manager
			((PDFNotesBean) pdfViewer).getUndoManager().performEdit(new CompoundEdit(coll));

			// The original components are selected again after the edit.
			selectAnnotationComponents(snapshotSelectedComponents);
			
		} catch (PDFException e1) {
			e1.printStackTrace();
		}
	}

}
