/*
 * Builds the right-click menu for annotations in the notes viewer, decides each time it opens
 * which items to show, enable, check or relabel for the current selection, and carries out the
 * chosen command. getContextMenu creates the menu once, gives every item an action command and
 * registers this controller as the action listener and popup listener. Before the menu shows,
 * popupMenuWillBecomeVisible scans the selection once into a few flags and hands them to the
 * per-item update methods. Several of those methods write item labels that actionPerformed later
 * reads back to choose between paired actions such as group or ungroup, and play or stop. When the
 * menu closes, popupMenuWillBecomeInvisible records the menu's offset for use by Show Note.
 */
package com.solvalio.pdfNotes.contextmenus.handlers;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.appearance.AbstractAnnotation;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.OverlayTextAnnotation;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.actions.AnnotationSelectionManager;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.actions.FileAttachmentComponent;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.actions.ActionComponent;
import com.solvalio.pdf.annotations.actions.ImageFieldWidget;
import com.solvalio.pdf.annotations.actions.SoundWidget;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.contextmenus.AnnotationContextMenu;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.dialogs.AnnotationActions;
import com.solvalio.pdfNotes.dialogs.AnnotationView;
import com.solvalio.pdfNotes.dialogs.PolygonComponent;
import com.solvalio.pdfNotes.dialogs.CustomPropertiesComponent;
import com.solvalio.pdfNotes.dialogs.CommonPropertiesDialog;
import com.solvalio.pdfNotes.dialogs.LinkAnnotationComponent;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.panels.attachments.CommentTree;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Works on the notes bean's annotation manager, which the casts treat as an AnnotationActions and
 * an AnnotationSelectionManager. Every command acts on the manager's current selection, read fresh
 * each time.
 */
public class AnnotationContextMenuController implements ActionListener, PopupMenuListener {
	/**
	 * Source of the annotation manager, document, paste support and selection; set once by the
	 * constructor.
	 */
	protected PDFNotesBean notes;
	/**
	 * Created lazily by getContextMenu, so the popup listener methods and getPopupInvoker expect
	 * getContextMenu to have run first.
	 */
	private AnnotationContextMenu contextMenu;
	/**
	 * Action commands below are compared in actionPerformed with == rather than equals, which
	 * matches only because the same constant objects are handed to setActionCommand in
	 * getContextMenu.
	 */
	private static final String PROPERTIES_COMMAND = "Props"; //$NON-NLS-1$
	private static final String GROUP_COMMAND = "Group"; //$NON-NLS-1$
	private static final String OPEN_NOTE_COMMAND = "OpenNote"; //$NON-NLS-1$
	private static final String COPY_COMMAND = "Copy"; //$NON-NLS-1$
	private static final String PASTE_COMMAND = "Paste"; //$NON-NLS-1$
	private static final String CUT_COMMAND = "Cut"; //$NON-NLS-1$
	private static final String DELETE_COMMAND = "Delete"; //$NON-NLS-1$
	private static final String FLATTEN_COMMAND = "Flatten"; //$NON-NLS-1$
	private static final String RESET_COMMAND = "Reset"; //$NON-NLS-1$
	private static final String LINK_EDIT_COMMAND = "LinkEdit"; //$NON-NLS-1$
	private static final String OPEN_ATTACHMENT_COMMAND = "OpenAttachment"; //$NON-NLS-1$
	private static final String SAVE_ATTACHMENT_COMMAND = "SaveAttachemnt"; //$NON-NLS-1$
	private static final String SOUND_COMMAND = "Sound"; //$NON-NLS-1$
	private static final String CREATE_PERIMETER_COMMAND = "CreatePerimeter"; //$NON-NLS-1$
	private static final String CONVERT_TO_PERIMETER_COMMAND = "ConvertToPerimeter"; //$NON-NLS-1$
	private static final String COPY_TEXT_COMMAND = "CopyText"; //$NON-NLS-1$
	private static final String COPY_NOTE_COMMAND = "CopyNote"; //$NON-NLS-1$
	private static final String MOVE_TO_FRONT_COMMAND = "MoveToFront"; //$NON-NLS-1$
	private static final String MOVE_TO_BACK_COMMAND = "MoveToBack"; //$NON-NLS-1$
	private static final String REVIEW_COMMAND = "Review"; //$NON-NLS-1$
	private static final String MARKED_COMMAND = "Marked"; //$NON-NLS-1$
	private static final String UNMARKED_VALUE = "Unmarked"; //$NON-NLS-1$
	private static final String NONE_VALUE = "None"; //$NON-NLS-1$
	/**
	 * Localized review labels, kept parallel to REVIEW_VALUES so that index i of one matches index
	 * i of the other; mapLabelToValue depends on the two arrays having the same length and order.
	 */
	private static final String[] REVIEW_LABELS = new String[] {
			LocalizedStrings.instance.getString(NONE_VALUE), LocalizedStrings.instance.getString("Accepted"), //$NON-NLS-1$
			LocalizedStrings.instance.getString("Rejected"), LocalizedStrings.instance.getString("Cancelled"), LocalizedStrings.instance.getString("Completed") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * Stored review state values, in the same order as REVIEW_LABELS.
	 */
	private static final String[] REVIEW_VALUES = new String[] { NONE_VALUE, "Accepted", "Rejected", "Cancelled", "Completed" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/**
	 * Index of the "Distribute - Horizontally" item in the alignment menu; that item and the next
	 * one (vertical) need three or more selected annotations.
	 */
	private static final int ALIGN_DISTRIBUTE_HORIZONTAL_INDEX = 7;
	/**
	 * Components at this index and the next one stay visible in the alignment menu whatever the
	 * selection size.
	 */
	private static final int ALIGN_SEPARATOR_INDEX = 10;
	/**
	 * Alignment menu items at this index or later are wired with the "Resize" command, and earlier
	 * ones with "Align".
	 */
	public static final int RESIZE_ITEMS_START_INDEX = 13;
	/**
	 * Alignment labels are paired by position with ALIGN_VALUES, for example the fifth label,
	 * "Middle", maps to "Horizontally".
	 */
	private static final String[] ALIGN_LABELS = new String[] { Messages.instance.getString("Top"), Messages.instance.getString("Bottom"), //$NON-NLS-1$ //$NON-NLS-2$
			LocalizedStrings.instance.getString("Left"), LocalizedStrings.instance.getString("Right"), Messages.instance.getString("Middle"), Messages.instance.getString("Center"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Messages.instance.getString("Distribute") + " - " + Messages.instance.getString("Horizontally"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Messages.instance.getString("Distribute") + " - " + Messages.instance.getString("Vertically"), LocalizedStrings.instance.getString("CenterInPage") + " - " + Messages.instance.getString("Horizontally"), LocalizedStrings.instance.getString("CenterInPage") + " - " + Messages.instance.getString("Vertically") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final String[] ALIGN_VALUES = new String[] { "Top", "Bottom", "Left", "Right", "Horizontally", "Vertically", "DistributeHorizontally", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"DistributeVertically", "CenterHorizontally", "CenterVertically" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * Paired by position with RESIZE_VALUES: the height label maps to "Height", the width label to
	 * "Width", and the both label to "Both".
	 */
	private static final String[] RESIZE_LABELS = new String[] { Messages.instance.getString("AlignHeight"), //$NON-NLS-1$
			Messages.instance.getString("AlignWidth"), Messages.instance.getString("AlignBoth") }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] RESIZE_VALUES = new String[] { "Height", "Width", "Both" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * Group item label; actionPerformed compares the item's current text with it to choose
	 * grouping over ungrouping.
	 */
	private static final String GROUP_LABEL = LocalizedStrings.instance.getString("Group"); //$NON-NLS-1$
	private static final String UNGROUP_LABEL = Messages.instance.getString("UnGroup"); //$NON-NLS-1$
	/**
	 * The two checkmark labels; updateReviewItems sets one of them and the MARKED branch of
	 * actionPerformed reads it back.
	 */
	private static final String REMOVE_CHECKMARK_LABEL = Messages.instance.getString("RemoveCheckmark"); //$NON-NLS-1$
	private static final String MARK_CHECKMARK_LABEL = Messages.instance.getString("MarkwithCheckmark"); //$NON-NLS-1$
	/**
	 * The two sound labels; updateSoundItem sets one from the sound dialog's visibility, and the
	 * SOUND branch reads it to choose play or stop.
	 */
	private static final String STOP_SOUND_LABEL = Messages.instance.getString("StopSound"); //$NON-NLS-1$
	private static final String PLAY_SOUND_LABEL = LocalizedStrings.instance.getString("PlaySound"); //$NON-NLS-1$
	/**
	 * Menu position relative to the invoking annotation at the moment the menu last closed; null
	 * until a menu invoked from an annotation has closed.
	 */
	private Point lastPopupLocation;

	public AnnotationContextMenuController(PDFNotesBean notes) {
		this.notes = notes;
	}

	/**
	 * Returns the shared menu and builds it on the first call. Every item gets its command string
	 * and this listener. Each later call makes sure the controller is the final popup listener.
	 */
	public AnnotationContextMenu getContextMenu() {
		if (contextMenu == null) {
			contextMenu = new AnnotationContextMenu();

			contextMenu.getShowNoteMenuItem().setActionCommand(OPEN_NOTE_COMMAND);
			contextMenu.getShowNoteMenuItem().addActionListener(this);

			contextMenu.getCheckmarkMenuItem().setActionCommand(MARKED_COMMAND);
			contextMenu.getCheckmarkMenuItem().addActionListener(this);

			// All review submenu items share one command; actionPerformed tells them apart by the
			// text of the source item.
			for (int i = 0; i < contextMenu.getReviewMenu().getItemCount(); i++) {
				JMenuItem reviewItem = contextMenu.getReviewMenu().getItem(i);
				reviewItem.addActionListener(this);
				reviewItem.setActionCommand(REVIEW_COMMAND);
			}

			contextMenu.getGroupMenuItem().setActionCommand(GROUP_COMMAND);
			contextMenu.getGroupMenuItem().addActionListener(this);

			contextMenu.getCopyMenuItem().setActionCommand(COPY_COMMAND);
			contextMenu.getCopyMenuItem().addActionListener(this);

			contextMenu.getPasteMenuItem().setActionCommand(PASTE_COMMAND);
			contextMenu.getPasteMenuItem().addActionListener(this);

			contextMenu.getCutMenuItem().setActionCommand(CUT_COMMAND);
			contextMenu.getCutMenuItem().addActionListener(this);

			contextMenu.getDeleteMenuItem().setActionCommand(DELETE_COMMAND);
			contextMenu.getDeleteMenuItem().addActionListener(this);

			contextMenu.getFlattenMenuItem().setActionCommand(FLATTEN_COMMAND);
			contextMenu.getFlattenMenuItem().addActionListener(this);

			contextMenu.getResetMenuItem().setActionCommand(RESET_COMMAND);
			contextMenu.getResetMenuItem().addActionListener(this);

			// JMenu.getItem returns null for entries that are not menu items, such as separators,
			// so those entries get no listener and no command.
			for (int i = 0; i < contextMenu.getAlignmentMenu().getItemCount(); i++) {
				JMenuItem alignmentItem = contextMenu.getAlignmentMenu().getItem(i);
				if (alignmentItem != null) {
					alignmentItem.addActionListener(this);
					// Position decides the command: with RESIZE_ITEMS_START_INDEX at 13, entries 0
					// to 12 align and entries 13 and up resize.
					if (i >= RESIZE_ITEMS_START_INDEX) {
						alignmentItem.setActionCommand("Resize"); //$NON-NLS-1$
					} else {
						alignmentItem.setActionCommand("Align"); //$NON-NLS-1$
					}
				}
			}

			contextMenu.getPropertiesMenuItem().setActionCommand(PROPERTIES_COMMAND);
			contextMenu.getPropertiesMenuItem().addActionListener(this);

			contextMenu.getOpenAttachmentMenuItem().setActionCommand(OPEN_ATTACHMENT_COMMAND);
			contextMenu.getOpenAttachmentMenuItem().addActionListener(this);

			contextMenu.getSaveAttachmentMenuItem().setActionCommand(SAVE_ATTACHMENT_COMMAND);
			contextMenu.getSaveAttachmentMenuItem().addActionListener(this);

			contextMenu.getSoundMenuItem().setActionCommand(SOUND_COMMAND);
			contextMenu.getSoundMenuItem().addActionListener(this);

			contextMenu.getCreatePerimeterMenuItem().setActionCommand(CREATE_PERIMETER_COMMAND);
			contextMenu.getCreatePerimeterMenuItem().addActionListener(this);

			contextMenu.getConvertToPerimeterMenuItem().setActionCommand(CONVERT_TO_PERIMETER_COMMAND);
			contextMenu.getConvertToPerimeterMenuItem().addActionListener(this);

			contextMenu.getCopyTextMenuItem().setActionCommand(COPY_TEXT_COMMAND);
			contextMenu.getCopyTextMenuItem().addActionListener(this);

			contextMenu.getCopyNoteMenuItem().setActionCommand(COPY_NOTE_COMMAND);
			contextMenu.getCopyNoteMenuItem().addActionListener(this);

			contextMenu.getMoveToBackMenuItem().setActionCommand(MOVE_TO_BACK_COMMAND);
			contextMenu.getMoveToBackMenuItem().addActionListener(this);

			contextMenu.getMoveToFrontMenuItem().setActionCommand(MOVE_TO_FRONT_COMMAND);
			contextMenu.getMoveToFrontMenuItem().addActionListener(this);
		}

		// Make sure this controller is the last popup listener
		PopupMenuListener[] listeners = contextMenu.getPopupMenu().getPopupMenuListeners();
		// Removing and re-adding moves this controller to the end of the listener list, and the
		// prior removal keeps it from being registered twice; the check is skipped when the list
		// is empty or this controller is already last.
		if (listeners != null && listeners.length > 0 && listeners[listeners.length - 1] != this) {
			contextMenu.getPopupMenu().removePopupMenuListener(this);
			contextMenu.getPopupMenu().addPopupMenuListener(this);
		}

		return contextMenu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the action command. The selection comes from the manager at click time,
		// and most branches act on its first element or cast every element to the type the menu
		// was set up for.
		Vector<AnnotationComponent> selected = notes.getAnnotationManager().getSelectedComponents();

		// Properties opens the annotation's own dialog for one selected component, or for two when
		// the first has a popup attached (an annotation together with its popup); other selections
		// use a component-specific dialog or the common one.
		if (e.getActionCommand() == PROPERTIES_COMMAND) {
			if (selected.size() == 1 || (selected.size() == 2 && ((SelectableAnnotationComponent) selected.get(0)).getAnnotation().getPopup() != null)) {
				SelectableAnnotationComponent annotSource = (SelectableAnnotationComponent) selected.get(0);
				((AnnotationView) annotSource).showProperties(SwingUtilities.windowForComponent(annotSource), true);
			} else {
				SelectableAnnotationComponent source = (SelectableAnnotationComponent) selected.get(0);
				if (source instanceof CustomPropertiesComponent) {
					// Delegate to the specific annotation component to show its properties
					// dialog.
					((CustomPropertiesComponent) source).showPropertiesDialog(SwingUtilities.windowForComponent(source), true, selected);
				} else {
					showAnnotationProperties(selected);
				}
			}
		} else if (e.getActionCommand() == OPEN_NOTE_COMMAND) {
			// Default offset of (10, 10) inside the annotation, replaced by the recorded menu
			// offset when the menu was invoked from an annotation component.
			Point pt = new Point(10, 10);
			if (getPopupInvoker() instanceof SelectableAnnotationComponent && lastPopupLocation != null) {
				pt = lastPopupLocation;
			}
			SelectableAnnotationComponent ac = (SelectableAnnotationComponent) selected.get(0);
			ac.showPopup(pt.x, pt.y);
		} else if (e.getActionCommand() == COPY_COMMAND) {
			((AnnotationActions) (notes.getAnnotationManager())).copySelection();
		} else if (e.getActionCommand() == PASTE_COMMAND) {
			notes.paste();
		} else if (e.getActionCommand() == CUT_COMMAND) {
			((AnnotationActions) notes.getAnnotationManager()).cutSelection();
		} else if (e.getActionCommand() == DELETE_COMMAND) {
			((AnnotationActions) notes.getAnnotationManager()).deleteSelected();
		} else if (e.getActionCommand() == GROUP_COMMAND) {
			// The item text set by updateGroupItem decides the direction: the group label groups,
			// and any other text ungroups.
			if (contextMenu.getGroupMenuItem().getText().equals(GROUP_LABEL)) {
				// The group root defaults to the first selected component. It is replaced by the
				// invoking annotation, or, when the menu came from the comment tree, by the
				// annotation on the tree row held in the "invoker" client property, where -1 means
				// no row.
				AnnotationComponent rootAnnot = selected.get(0);
				if (getPopupInvoker() instanceof AnnotationComponent) {
					rootAnnot = (AnnotationComponent) getPopupInvoker();
				} else if (getPopupInvoker() instanceof CommentTree) {
					Object clientProperty = contextMenu.getPopupMenu().getClientProperty("invoker"); //$NON-NLS-1$
					if (clientProperty instanceof Integer && (Integer) clientProperty != -1) {
						TreePath path = ((CommentTree) getPopupInvoker()).getPathForRow((Integer) clientProperty);
						Object treeNode = path.getLastPathComponent();
						if (treeNode instanceof DefaultMutableTreeNode) {
							Object userObj = ((DefaultMutableTreeNode) treeNode).getUserObject();
							if (userObj instanceof BaseAnnotation) {
								rootAnnot = (AnnotationComponent) ((BaseAnnotation) userObj).getComponent();
							}
						}
					}
				}
				((AnnotationActions) notes.getAnnotationManager()).groupSelection(rootAnnot);
			} else {
				((AnnotationActions) notes.getAnnotationManager()).ungroupSelection();
			}
		} else if (e.getActionCommand() == FLATTEN_COMMAND) {
			((AnnotationActions) notes.getAnnotationManager()).flattenSelected();
		} else if (e.getActionCommand() == RESET_COMMAND) {
			// Resets each selected form field, ignoring a PDFException from one field so the rest
			// still reset, then refreshes the document's fields once afterward.
			Vector items = notes.getAnnotationManager().getSelectedComponents();
			for (int i = 0; i < items.size(); i++) {
				try {
					((FormFieldEditor) items.get(i)).getWidget().getField().reset();
				} catch (PDFException e1) {
				}
			}
			((PDFDocumentImpl) notes.getDocument()).refreshFields((FormField) null);
		} else if (e.getActionCommand() == REVIEW_COMMAND) {
			// Maps the clicked item's visible text back to its stored value; text that matches no
			// label becomes "None".
			String action = ((JMenuItem) e.getSource()).getText();
			action = mapLabelToValue(action, REVIEW_LABELS, REVIEW_VALUES);
			((AnnotationActions) notes.getAnnotationManager()).applyStatusToSelection(REVIEW_COMMAND, action);
		} else if (e.getActionCommand() == MARKED_COMMAND) {
			// A click while the item reads "Mark with checkmark" sets the state to Marked; any
			// other text sets it to Unmarked.
			String action = MARKED_COMMAND;
			if (!PdfUtil.isEqual(((JMenuItem) e.getSource()).getText(), MARK_CHECKMARK_LABEL)) {
				action = UNMARKED_VALUE;
			}
			((AnnotationActions) notes.getAnnotationManager()).applyStatusToSelection(MARKED_COMMAND, action);
		} else if (e.getActionCommand() == "Align") { //$NON-NLS-1$
			// Alignment and resize look up the item's component name, not its text, in the label
			// arrays, so each item's name must equal its label or the action becomes "None".
			String action = ((Component) e.getSource()).getName();
			action = mapLabelToValue(action, ALIGN_LABELS, ALIGN_VALUES);
			((AnnotationActions) notes.getAnnotationManager()).alignSelection(action);
		} else if (e.getActionCommand() == "Resize") { //$NON-NLS-1$
			String action = ((Component) e.getSource()).getName();
			action = mapLabelToValue(action, RESIZE_LABELS, RESIZE_VALUES);
			((AnnotationActions) notes.getAnnotationManager()).matchSize(action);
		} else if (e.getActionCommand() == SOUND_COMMAND) {
			// Plays when the item reads the play label that updateSoundItem set from the dialog
			// state, otherwise stops.
			SoundWidget source = (SoundWidget) selected.get(0);
			if (PdfUtil.isEqual(contextMenu.getSoundMenuItem().getText(), PLAY_SOUND_LABEL)) {
				source.playSound();
			} else {
				source.stopSound();
			}
		} else if (e.getActionCommand() == OPEN_ATTACHMENT_COMMAND) {
			((FileAttachmentComponent) selected.get(0)).openAttachment();
		} else if (e.getActionCommand() == SAVE_ATTACHMENT_COMMAND) {
			((FileAttachmentComponent) selected.get(0)).saveAttachment();
		} else if (e.getActionCommand() == LINK_EDIT_COMMAND) {
			((LinkAnnotationComponent) getPopupInvoker()).activate();
		} else if (e.getActionCommand() == CREATE_PERIMETER_COMMAND) {
			// Both perimeter commands call togglePerimeter on the first selected polygon, with
			// false to create a perimeter and true to convert.
			PolygonAnnotation polygon = (PolygonAnnotation) ((PolygonComponent) selected.get(0)).getAnnotation();
			((AnnotationActions) notes.getAnnotationManager()).togglePerimeter(polygon, false);
		} else if (e.getActionCommand() == CONVERT_TO_PERIMETER_COMMAND) {
			PolygonAnnotation polygon = (PolygonAnnotation) ((PolygonComponent) selected.get(0)).getAnnotation();
			((AnnotationActions) notes.getAnnotationManager()).togglePerimeter(polygon, true);
		} else if (e.getActionCommand() == COPY_TEXT_COMMAND) {
			((AnnotationActions) notes.getAnnotationManager()).copyCommentText();
		} else if (e.getActionCommand() == COPY_NOTE_COMMAND) {
			// The note is the text Show Note opens (the annotation's contents) of the first selected
			// annotation; it goes to the system clipboard as plain text, like Copy Text.
			String note = ((SelectableAnnotationComponent) selected.get(0)).getAnnotation().getContents();
			// A null contents value becomes an empty string so the clipboard always gets a text
			// selection.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(note != null ? note : ""), null); //$NON-NLS-1$
		} else if (e.getActionCommand() == MOVE_TO_FRONT_COMMAND) {
			((AnnotationActions) notes.getAnnotationManager()).changeStackingOrder(false);
		} else if (e.getActionCommand() == MOVE_TO_BACK_COMMAND) {
			((AnnotationActions) notes.getAnnotationManager()).changeStackingOrder(true);
		}
	}

	/**
	 * Event that fires before the menu becomes visible
	 */
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// Get the current selection information so we can use it during the
		// completion of this event.
		Vector<AnnotationComponent> selected = notes.getAnnotationManager().getSelectedComponents();
		// The loop below condenses the selection into four flags. Editable and copiable can only
		// turn false, while the two found flags can only turn true.
		boolean multiSelect = selected.size() > 1;
		// Non-null when the selection shares a common reply root; Show Note enablement and the
		// group or ungroup choice both depend on it.
		BaseAnnotation commonReplyRoot = ((AnnotationActions) notes.getAnnotationManager()).getCommonReplyRoot();
		boolean isReplyOfRoot = commonReplyRoot != null;
		boolean selectionEditable = ((AnnotationSelectionManager) notes.getAnnotationManager()).canEditSelection();
		boolean selectionCopiable = true; // We will update this boolean when
											// looping through selected
											// component to determine if they can
											// be copied.
		boolean formWidgetFound = false;
		boolean overlayTextFound = false;

		for (int i = 0; i < selected.size(); i++) {
			SelectableAnnotationComponent selectedComp = (SelectableAnnotationComponent) selected.get(i);

			if (selectionEditable) {
				selectionEditable = PermissionChecks.isAnnotationModifiable(selectedComp.getAnnotation(), notes.getDocument());
			}
			if (selectionCopiable) {
				// Text markup, overlay text and font-override rubber stamps make the whole
				// selection non-copiable, which disables Copy and Cut.
				selectionCopiable = !(selectedComp.getAnnotation() instanceof TextMarkupAnnotation) && !(selectedComp.getAnnotation() instanceof OverlayTextAnnotation) && !(selectedComp.getAnnotation() instanceof RubberStampAnnotation && ((RubberStampAnnotation) selectedComp.getAnnotation()).isFontOverride());
			}
			if (!formWidgetFound) {
				formWidgetFound = selectedComp.getAnnotation() instanceof FormWidget;
			}
			if (!overlayTextFound) {
				// Overlay text counts only when isNoteHidden returns false for the component, so
				// subclasses can exclude some.
				overlayTextFound = (selectedComp.getAnnotation() instanceof OverlayTextAnnotation) && !isNoteHidden(selectedComp);
			}
			// Stops early once every flag has reached its final value, since later components
			// could change none of them.
			if (!selectionEditable && !selectionCopiable && formWidgetFound && overlayTextFound) {
				break;
			}
		}

		// Items are updated only for a non-empty selection; with nothing selected they keep the
		// state from the previous showing.
		if (selected.size() > 0) {
			updateShowNoteItem(isReplyOfRoot, commonReplyRoot, selected, formWidgetFound);

			updateReviewItems(selected, formWidgetFound);

			updateGroupItem(multiSelect, isReplyOfRoot, formWidgetFound, overlayTextFound, selectionEditable);

			// Paste needs an editable selection and clipboard content the bean can paste; Copy
			// also needs every selected annotation to be copiable.
			contextMenu.getPasteMenuItem().setEnabled(selectionEditable && notes.canPaste());
			contextMenu.getCopyMenuItem().setEnabled(selectionCopiable && selectionEditable);

			updateDeleteItems(selectionEditable, selectionCopiable);

			updateFlattenItem(selected, selectionEditable, overlayTextFound);

			updateResetItem(selected);

			updateAlignmentMenu(selected, selectionEditable, overlayTextFound);

			updateMoveMenu(formWidgetFound, selected);

			// Properties is disabled when overlay text is found or the manager reports that the
			// selection cannot be combined for its multi-select case.
			contextMenu.getPropertiesMenuItem().setEnabled(!overlayTextFound && (((AnnotationActions) notes.getAnnotationManager()).canCombineSelection(multiSelect)));

			updateAttachmentItems(selected);

			updateSoundItem(selected);

			updatePerimeterItems(selected);

			// Copy Text appears only for exactly one text markup annotation.
			contextMenu.getCopyTextMenuItem().setVisible(selected.size() == 1 && ((SelectableAnnotationComponent) selected.get(0)).getAnnotation() instanceof TextMarkupAnnotation);
		}

		// Dividers are computed after the item updates above, because each one's visibility
		// follows the current visibility of the items in its group.
		contextMenu.getNoteDivider().setVisible(contextMenu.getShowNoteMenuItem().isVisible());
		contextMenu.getReviewDivider().setVisible(contextMenu.getReviewMenu().isVisible() || contextMenu.getCheckmarkMenuItem().isVisible());
		contextMenu.getGroupDivider().setVisible(contextMenu.getGroupMenuItem().isVisible());
		contextMenu.getFlattenDivider().setVisible(contextMenu.getDeleteMenuItem().isVisible() || contextMenu.getFlattenMenuItem().isVisible() || contextMenu.getCopyMenuItem().isVisible() || contextMenu.getPasteMenuItem().isVisible() || contextMenu.getCutMenuItem().isVisible() || contextMenu.getCopyTextMenuItem().isVisible());
		contextMenu.getMoveAndAlignSeparator().setVisible(contextMenu.getAlignmentMenu().isVisible() || contextMenu.getMoveMenu().isVisible());
		// The properties separator shows only when Properties and at least one of the attachment,
		// sound or create-perimeter items are visible.
		contextMenu.getPropertiesSeparator().setVisible(contextMenu.getPropertiesMenuItem().isVisible() && (contextMenu.getOpenAttachmentMenuItem().isVisible() || contextMenu.getSaveAttachmentMenuItem().isVisible() || contextMenu.getSoundMenuItem().isVisible() || contextMenu.getCreatePerimeterMenuItem().isVisible()));

		// Disable copy of form fields for XFA forms.
		if (formWidgetFound && notes.getDocument().getAcroForm() != null && notes.getDocument().getAcroForm().hasXFA()) {
			// Runs after Copy was enabled above, so this overrides it for form widgets in a
			// document whose AcroForm has XFA.
			contextMenu.getCopyMenuItem().setEnabled(false);
		}
		// Hide the review and checkmark items for action components.
		for (int i = 0; i < selected.size(); i++) {
			// A single action component in the selection hides the review menu, checkmark and
			// their divider, overriding updateReviewItems and the divider pass.
			if ((SelectableAnnotationComponent) selected.get(i) instanceof ActionComponent) {
				contextMenu.getCheckmarkMenuItem().setVisible(false);
				contextMenu.getReviewMenu().setVisible(false);
				contextMenu.getReviewDivider().setVisible(false);
				break;
			}
		}
	}

	/**
	 * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
	 */
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		// Record the last popup location, it may be used if the 'showNote' menu
		// item invoked
		if (getPopupInvoker() instanceof SelectableAnnotationComponent) {
			// Stores the menu's screen position minus the invoker's: an invoker at (100, 200) with
			// the menu at (130, 260) gives an offset of (30, 60).
			Point absPoint = ((SelectableAnnotationComponent) getPopupInvoker()).getLocationOnScreen();
			Point popupPoint = contextMenu.getPopupMenu().getLocationOnScreen();
			lastPopupLocation = new Point(popupPoint.x - absPoint.x, popupPoint.y - absPoint.y);
		}
	}

	/**
	 * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event.PopupMenuEvent)
	 */
	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}

	/**
	 * Hides Show Note for form widgets or a free text reply root. One selection shows it only for
	 * a non-free-text AbstractAnnotation that is not a form widget. Several selections show it,
	 * enabled only when they share a reply root.
	 */
	private void updateShowNoteItem(boolean isReplyOfRoot, BaseAnnotation commonReplyRoot, Vector<AnnotationComponent> selected, boolean formWidgetFound) {
		if (formWidgetFound || (commonReplyRoot instanceof FreeTextAnnotation)) {
			contextMenu.getShowNoteMenuItem().setVisible(false);
			return;
		}

		if (selected.size() == 1) {
			BaseAnnotation popupAnnot = ((SelectableAnnotationComponent) selected.get(0)).getAnnotation();
			boolean popupAnnotVisible = !(popupAnnot instanceof FreeTextAnnotation) && popupAnnot instanceof AbstractAnnotation && !(popupAnnot instanceof FormWidget);
			if (popupAnnotVisible) {
				contextMenu.getShowNoteMenuItem().setVisible(true);
				contextMenu.getShowNoteMenuItem().setEnabled(true);
			} else {
				contextMenu.getShowNoteMenuItem().setVisible(false);
			}
		} else {
			contextMenu.getShowNoteMenuItem().setVisible(true);
			contextMenu.getShowNoteMenuItem().setEnabled(isReplyOfRoot);
		}
	}

	/**
	 * Hook used during the selection scan to leave out overlay text components; this base version
	 * never hides any.
	 */
	protected boolean isNoteHidden(SelectableAnnotationComponent selectedComp) {
		return false; // subclasses may override
	}

	/**
	 * Visibility starts from the grouping setting, then the item is hidden unless several
	 * annotations without form widgets or overlay text are selected. The label becomes Ungroup
	 * when the selection shares a reply root, and Group otherwise.
	 */
	private void updateGroupItem(boolean multiSelect, boolean isReplyOfRoot, boolean formWidgetFound, boolean overlayTextFound, boolean selectionEditable) {
		contextMenu.getGroupMenuItem().setVisible(AnnotationTools.isGroupingEnabled());

		if (multiSelect && !formWidgetFound && !overlayTextFound) {
			if (isReplyOfRoot) {
				contextMenu.getGroupMenuItem().setText(UNGROUP_LABEL);
				contextMenu.getGroupMenuItem().setEnabled(((AnnotationActions) notes.getAnnotationManager()).isSelectionUnlocked() && selectionEditable);
			} else {
				contextMenu.getGroupMenuItem().setText(GROUP_LABEL);
				contextMenu.getGroupMenuItem().setEnabled(((AnnotationActions) notes.getAnnotationManager()).canEditSelectionTogether() && selectionEditable);
			}
		} else {
			// Resets the label to Group when hidden so no stale Ungroup text remains for the next
			// showing.
			contextMenu.getGroupMenuItem().setText(GROUP_LABEL);
			contextMenu.getGroupMenuItem().setVisible(false);
		}
	}

	/**
	 * Delete and Cut are shown only when deleting is enabled in the tool settings; Delete needs an
	 * editable selection, and Cut also needs a copiable one.
	 */
	private void updateDeleteItems(boolean selectionEditable, boolean selectionCopiable) {
		contextMenu.getDeleteMenuItem().setVisible(AnnotationTools.isDeleteEnabled());
		contextMenu.getDeleteMenuItem().setEnabled(selectionEditable);

		contextMenu.getCutMenuItem().setVisible(AnnotationTools.isDeleteEnabled());
		contextMenu.getCutMenuItem().setEnabled(selectionCopiable && selectionEditable);
	}

	private void updateFlattenItem(Vector<AnnotationComponent> selected, boolean selectionEditable, boolean overlayTextFound) {
		// Flatten is hidden when any selected component is an action, file attachment or sound
		// component. When shown, it needs an editable selection, the document's change permission
		// and no overlay text.
		boolean foundPdfAction = false;
		for (int i = 0; i < selected.size(); i++) {
			if (selected.get(i) instanceof ActionComponent || selected.get(i) instanceof FileAttachmentComponent || selected.get(i) instanceof SoundWidget) {
				foundPdfAction = true;
				break;
			}
		}

		contextMenu.getFlattenMenuItem().setVisible(AnnotationTools.isFlatteningEnabled() && !foundPdfAction);
		contextMenu.getFlattenMenuItem().setEnabled(selectionEditable && notes.getDocument().getPDFPermissions().isChangeDocumentAllowed(true) && !overlayTextFound);
	}

	/**
	 * Reset shows only when every selected component is a form field editor and at least one is
	 * not an image field. For example, two editors where one is an image field show it, but only
	 * image fields hide it. Enabling follows the document's form-fill permission.
	 */
	private void updateResetItem(Vector<AnnotationComponent> selected) {
		boolean nonFormFieldEditorFound = false;
		boolean allImageFields = true;

		for (int i = 0; i < selected.size(); i++) {
			if (!(selected.get(i) instanceof FormFieldEditor)) {
				nonFormFieldEditorFound = true;
				break;
			}
			if (!(selected.get(i) instanceof ImageFieldWidget)) {
				allImageFields = false;
			}
		}

		contextMenu.getResetMenuItem().setVisible(!nonFormFieldEditorFound && !allImageFields);
		contextMenu.getResetMenuItem().setEnabled(PermissionChecks.canFillFormFields(notes.getDocument()));
	}

	private void updateAlignmentMenu(Vector<AnnotationComponent> selected, boolean selectionEditable, boolean overlayTextFound) {
		boolean isOnSamePage = ((AnnotationActions) notes.getAnnotationManager()).isSelectionOnSamePage();
		// The alignment menu needs an editable selection, all on one page, with no overlay text.
		contextMenu.getAlignmentMenu().setVisible(!overlayTextFound && isOnSamePage && selectionEditable);

		// Both indexes count the menu's components, separators included. With one annotation
		// selected, every component is hidden except those at ALIGN_SEPARATOR_INDEX and the one
		// after it, and with more they all show.
		for (int nextComp = 0; nextComp < contextMenu.getAlignmentMenu().getMenuComponentCount(); nextComp++) {
			if (nextComp != ALIGN_SEPARATOR_INDEX && nextComp != ALIGN_SEPARATOR_INDEX + 1) {
				contextMenu.getAlignmentMenu().getMenuComponent(nextComp).setVisible(selected.size() != 1);
			}
		}

		// The two distribute items need three or more annotations; with two there is nothing
		// between the outer ones to space out.
		contextMenu.getAlignmentMenu().getItem(ALIGN_DISTRIBUTE_HORIZONTAL_INDEX).setEnabled(selected.size() > 2 && contextMenu.getAlignmentMenu().isVisible());
		contextMenu.getAlignmentMenu().getItem(ALIGN_DISTRIBUTE_HORIZONTAL_INDEX + 1).setEnabled(selected.size() > 2 && contextMenu.getAlignmentMenu().isVisible());
	}

	private void updateMoveMenu(boolean formWidgetFound, Vector<AnnotationComponent> selected) {
		// The move submenu is for non-form-widget selections that all lie on one page, and it
		// checks positions against that page's annotation list.
		contextMenu.getMoveMenu().setVisible(!formWidgetFound && selected.size() > 0 && ((AnnotationActions) notes.getAnnotationManager()).isSelectionOnSamePage());
		if (contextMenu.getMoveMenu().isVisible()) {
			try {
				Vector annots = notes.getDocument().getIPage(((SelectableAnnotationComponent) selected.get(0)).getPageIndex()).getAnnotations();
				// Back is disabled when the last selected annotation sits at index selected.size()
				// - 1, and Front when the first selected sits at annots.size() - selected.size().
				// With five annotations and two selected at 3 and 4, Front is disabled (5 - 2 = 3)
				// and Back stays enabled (4 is not 1).
				contextMenu.getMoveToBackMenuItem().setEnabled(annots.indexOf(((SelectableAnnotationComponent) selected.get(selected.size() - 1)).getAnnotation()) != selected.size() - 1);
				contextMenu.getMoveToFrontMenuItem().setEnabled(annots.indexOf(((SelectableAnnotationComponent) selected.get(0)).getAnnotation()) != annots.size() - selected.size());
			} catch (Exception e) {
				// Leave the items unchanged if the page can't be read.
			}
		}
	}

	/**
	 * Open and Save Attachment appear only for exactly one file attachment annotation.
	 */
	private void updateAttachmentItems(Vector<AnnotationComponent> selected) {
		boolean attachmentSelected = false;

		if (selected.size() == 1 && selected.get(0).getAnnotation() instanceof FileAttachmentAnnotation) {
			attachmentSelected = true;
		}

		contextMenu.getOpenAttachmentMenuItem().setVisible(attachmentSelected);
		contextMenu.getSaveAttachmentMenuItem().setVisible(attachmentSelected);
	}

	/**
	 * The sound item shows only for exactly one sound component; its label becomes Stop while the
	 * sound dialog is visible and Play otherwise.
	 */
	private void updateSoundItem(Vector<AnnotationComponent> selected) {
		boolean soundSelected = false;

		if (selected.size() == 1) {
			AnnotationComponent soundAc = selected.get(0);
			if (soundAc instanceof SoundWidget) {
				soundSelected = true;

				// If sound is playing, then set menu item label to Stop sound,
				// otherwise, to Play sound.
				if (((SoundWidget) soundAc).getSoundDialog().isDialogVisible()) {
					contextMenu.getSoundMenuItem().setText(STOP_SOUND_LABEL);
				} else {
					contextMenu.getSoundMenuItem().setText(PLAY_SOUND_LABEL);
				}
			}

		}

		contextMenu.getSoundMenuItem().setVisible(soundSelected);
	}

	/**
	 * Form widgets hide the review menu and checkmark. Otherwise both follow the review setting,
	 * the review submenu checks the item for the shared state, and the checkmark label follows the
	 * selection's marked states.
	 */
	private void updateReviewItems(Vector<AnnotationComponent> selected, boolean formWidgetFound) {
		if (formWidgetFound) {
			contextMenu.getCheckmarkMenuItem().setVisible(false);
			contextMenu.getReviewMenu().setVisible(false);
			return;
		}

		contextMenu.getCheckmarkMenuItem().setVisible(AnnotationTools.isReviewEnabled());
		contextMenu.getReviewMenu().setVisible(AnnotationTools.isReviewEnabled());

		String currState;

		// The first annotation's state is the reference; any different state among the rest turns
		// it into an empty string.
		currState = getReviewState(selected.get(0).getAnnotation());

		if (selected.size() > 1) { //Only worry about the state of the other annotations, if we have more than 1 selected.
			for (int nextSel = 1; nextSel < selected.size(); nextSel++) {
				if (!currState.equals(getReviewState(selected.get(nextSel).getAnnotation()))) {
					// No mapped value is an empty string, so a mixed selection leaves every review
					// item unchecked. For example, Accepted plus Rejected checks none, while
					// Accepted twice checks Accepted.
					currState = "";
					break;
				}
			}
		}

		Component[] reviewMenuSubItems = contextMenu.getReviewMenu().getMenuComponents();
		for (int i = 0; i < reviewMenuSubItems.length; i++) {
			JMenuItem reviewMenuItem = (JMenuItem) reviewMenuSubItems[i];
			reviewMenuItem.setSelected(PdfUtil.isEqual(
					mapLabelToValue(reviewMenuItem.getText(),
							REVIEW_LABELS, REVIEW_VALUES), currState));
		}

		// The label offers Mark if any selected annotation is unmarked, and Remove only when all
		// are marked; the scan stops at the first unmarked one.
		boolean isUnmarked = getMarkedState(((SelectableAnnotationComponent) selected.get(0)).getAnnotation()).equals(UNMARKED_VALUE);
		if (selected.size() > 1 && !isUnmarked) { //Only worry about the state of the other annotations, if we have more than 1 selected, and the first is marked.
			for (int nextSel = 1; nextSel < selected.size(); nextSel++) {
				isUnmarked = getMarkedState(((SelectableAnnotationComponent) selected.get(nextSel)).getAnnotation()).equals(UNMARKED_VALUE);
				if (isUnmarked) {
					break;
				}
			}
		}
		if (isUnmarked) {
			contextMenu.getCheckmarkMenuItem().setText(MARK_CHECKMARK_LABEL);
		} else {
			contextMenu.getCheckmarkMenuItem().setText(REMOVE_CHECKMARK_LABEL);
		}
	}

	/**
	 * Both perimeter items appear only for exactly one polygon component whose annotation has the
	 * dimension intent.
	 */
	private void updatePerimeterItems(Vector<AnnotationComponent> selected) {
		boolean dimension = false;

		if (selected.size() == 1) {
			AnnotationComponent ac = selected.get(0);
			if (ac instanceof PolygonComponent) {
				dimension = ((PolygonAnnotation) (((PolygonComponent) ac).getAnnotation())).isIntentDimension();
			}
		}

		contextMenu.getCreatePerimeterMenuItem().setVisible(dimension);
		contextMenu.getConvertToPerimeterMenuItem().setVisible(dimension);
	}

	/**
	 * The state of the last "Marked" reply in the list, or Unmarked when there are none; the reply
	 * is cast to NoteAnnotation.
	 */
	private String getMarkedState(BaseAnnotation annot) {
		String state = UNMARKED_VALUE;

		Vector<BaseAnnotation> replyList = annot.getRepliesOfType("Marked"); //$NON-NLS-1$

		if (replyList != null && replyList.size() > 0) {
			state = ((NoteAnnotation) replyList.get(replyList.size() - 1)).getState();
		}

		return state;
	}

	/**
	 * The state of the last "Review" reply in the list, or None when the annotation has no review
	 * replies.
	 */
	private String getReviewState(BaseAnnotation annot) {
		String state = NONE_VALUE;

		Vector<BaseAnnotation> reviewList = annot.getRepliesOfType("Review"); //$NON-NLS-1$

		if (reviewList != null && reviewList.size() > 0) {
			state = ((NoteAnnotation) reviewList.get(reviewList.size() - 1)).getState();
		}

		return state;
	}

	/**
	 * Returns the value at the index of the first label equal to the given text. Anything
	 * unmatched, null included if PdfUtil.isEqual treats it as unequal, becomes "None", which is
	 * also the fallback for alignment and resize names.
	 */
	private String mapLabelToValue(String action, String[] fromLabels, String[] fromValues) {
		for (int i = 0; i < fromLabels.length; i++) {
			if (PdfUtil.isEqual(action, fromLabels[i])) {
				return fromValues[i];
			}
		}

		return NONE_VALUE;
	}

	/**
	 * The component the popup was last shown on, such as an annotation component or the comment
	 * tree; needs contextMenu to exist.
	 */
	private Component getPopupInvoker() {
		return contextMenu.getPopupMenu().getInvoker();
	}

	/*
	 * Show the properties dialog for the specified set of annotations.
	 */
	protected void showAnnotationProperties(Vector<AnnotationComponent> selected) {
		// The common dialog receives the whole selection and is parented to the window holding the
		// first selected component.
		new CommonPropertiesDialog().showDialog(SwingUtilities.windowForComponent((SelectableAnnotationComponent) selected.get(0)), notes, selected);
	}
}
