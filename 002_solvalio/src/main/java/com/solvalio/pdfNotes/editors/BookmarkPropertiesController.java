/*
 * Drives the bookmark properties dialog for one or more selected bookmarks. show fills the dialog
 * from the selection, marks color, bold and italic as mixed when the bookmarks disagree, and
 * registers itself with the buttons, the color button and the action list. On OK, applyChanges
 * turns each difference between the dialog and the bookmarks into a BookmarkChange and performs
 * them all as one compound undoable edit. The colorChanged flag, set by the color button, decides
 * whether a color is applied at all.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.dialogs.ActionListPanel;
import com.solvalio.pdfNotes.dialogs.ActionDispatcher;
import com.solvalio.pdfNotes.edit.BookmarkChange;
import com.solvalio.pdfNotes.settings.BookmarkTool;
import com.solvalio.pdfViewer.undo.CompoundEdit;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

/**
 * Handles OK and Cancel in actionPerformed, color picks in onColorChanged and action edits in
 * actionChanged; all three rely on the dialog and items that show stores.
 */
public class BookmarkPropertiesController implements ActionListener, EditorListener, ActionListPanel.ActionChangeListener {
	private BookmarkPropertiesDialog dialog;
	/**
	 * Selection being edited; for a single bookmark the title and actions come from the last
	 * element, which is then also the first.
	 */
	private List<BookmarkNode> items;
	private PDFNotesBean viewer;

	private static final String OK_COMMAND = "Ok";
	private static final String CANCEL_COMMAND = "Cancel";
	/**
	 * Set only when the dialog's own color button reports a change; while false, applyChanges
	 * leaves every bookmark's color alone even if the button shows a color.
	 */
	private boolean colorChanged = false;
	/**
	 * Read by show, so setEditable2 must be called before show to have any effect; false opens the
	 * dialog read-only.
	 */
	private boolean editable = true;

	/**
	 * The dialog is modal, so the final setVisible blocks until OK, Cancel or the action list
	 * disposes it. A null or empty list skips all field filling but still shows the dialog.
	 */
	public void show(PDFNotesBean viewer, List items) {
		this.items = items;
		this.viewer = viewer;

		dialog = BookmarkPropertiesDialog.create(SwingUtilities.getWindowAncestor(viewer));
		dialog.setLocationRelativeTo(this.viewer);

		if (items != null && items.size() > 0) {
			BookmarkNode item0 = (BookmarkNode) items.get(items.size() - 1);

			if (items.size() == 1) {
				dialog.getTitleField().setText(item0.getTitle());
				dialog.getTitleField().setCaretPosition(0);

				// Only a single bookmark gets a loaded action list with this listener, so
				// actionChanged can fire only when items has exactly one element.
				dialog.getActionsList().load(dialog, this.viewer, item0.getActions(), viewer.getDocument(), null, -1);
				dialog.getActionsList().addListener(this);
			} else {
				// With several bookmarks the Action tab at index 0 (title and actions) is removed,
				// leaving only appearance editable.
				dialog.getTabbedPane().remove(0);
			}

			Color color = ((BookmarkNode) items.get(0)).getTextColor();
			if (color == null) {
				color = Color.black;
			}
			// Style bits: 2 is bold and 1 is italic, so a bookmark with style 3 is both.
			boolean bold = (((BookmarkNode) items.get(0)).getTextStyle() & 2) == 2;
			// boldChanged and italicChanged stay true only while every bookmark so far has the
			// same bit as the first; false means mixed. Example: styles 2, 3, 0 keep bold agreed
			// until the third, which clears boldChanged.
			boolean boldChanged = true;
			boolean italic = (((BookmarkNode) items.get(0)).getTextStyle() & 1) == 1;
			boolean italicChanged = true;
			for (int idx = 1; idx < items.size(); ++idx) {
				Color color2 = ((BookmarkNode) items.get(idx)).getTextColor();
				if (color2 == null) {
					color2 = Color.black;
				}
				// A null color counts as black, so a default-colored bookmark and a black one are
				// equal; any real difference sets color to null, meaning mixed.
				if (color != null && !color.equals(color2)) {
					color = null;
				}

				if (boldChanged && ((((BookmarkNode) items.get(idx)).getTextStyle() & 2) == 2) != bold) {
					boldChanged = false;
				}

				if (italicChanged && ((((BookmarkNode) items.get(idx)).getTextStyle() & 1) == 1) != italic) {
					italicChanged = false;
				}

				if (!boldChanged && !italicChanged && color == null) {
					// All multiple selection, no point in continuing
					break;
				}
			}

			if (color != null) {
				dialog.getColorButton().setColor(color);
			} else {
				dialog.getColorButton().setMixed(true);
			}

			// Mixed values highlight the toggle instead of selecting it; applyChanges reads a
			// highlight as leave this bit unchanged.
			if (boldChanged) {
				dialog.getBoldCheckBox().setSelected(bold);
			} else {
				dialog.getBoldCheckBox().setHighlighted(true);
			}

			if (italicChanged) {
				dialog.getItalicCheckBox().setSelected(italic);
			} else {
				dialog.getItalicCheckBox().setHighlighted(true);
			}
		}

		dialog.getOkButton().setActionCommand(OK_COMMAND);
		dialog.getOkButton().addActionListener(this);
		dialog.getCancelButton().setActionCommand(CANCEL_COMMAND);
		dialog.getCancelButton().addActionListener(this);

		dialog.getColorButton().addListener(this);

		// Without permission to assemble the document, or after setEditable2(false), every field
		// is locked and OK and Cancel are hidden, so the dialog can only be closed through its
		// window.
		if (!PermissionChecks.allowsAssembleDocument(viewer.getDocument()) || !editable) {
			dialog.getTitleField().setEditable(false);
			dialog.getColorButton().setEnabled(false);
			dialog.getBoldCheckBox().setEnabled(false);
			dialog.getItalicCheckBox().setEnabled(false);
			dialog.getActionsList().setEnabled(false);
			dialog.getOkButton().setVisible(false);
			dialog.getCancelButton().setVisible(false);
		}

		dialog.setVisible(true);
	}

	/**
	 * Precondition: items is non-empty. Returns true when any change was collected, even if
	 * performing the edit then failed. A blank title on a single bookmark shows a warning and
	 * returns false without disposing, so the user can correct it.
	 */
	private boolean applyChanges() {
		BookmarkChange change0 = null;
		BookmarkNode item0 = items.get(items.size() - 1);

		Vector changes = new Vector();
		if (items.size() == 1) {

			if (PdfUtil.isEmpty((Object) dialog.getTitleField().getText())) {
				MessageDialog.showWarning(dialog, "Enter a title");
				dialog.getTitleField().requestFocus();
				return false;
			}

			// Title and actions are compared only for a single bookmark; change0 is created lazily
			// so one BookmarkChange carries both.
			if (!PdfUtil.isEqual(dialog.getTitleField().getText(), item0.getTitle())) {
				change0 = newBookmarkChange(item0);
				change0.setTitle(dialog.getTitleField().getText());
			}

			ListModel lm = dialog.getActionsList().getListModel();
			if (actionsDiffer(lm, item0.getActions())) {
				Vector alactions = new Vector();
				for (int i = 0; i < lm.getSize(); ++i) {
					alactions.addElement(lm.getElementAt(i));
				}

				if (change0 == null) {
					change0 = newBookmarkChange(item0);
				}

				change0.setActions(alactions);
			}

			if (change0 != null) {
				changes.add(change0);
			}
		}

		for (int idx = 0; idx < items.size(); ++idx) {
			BookmarkChange change1 = null;
			BookmarkNode item1 = items.get(idx);

			// A color is written only when the user touched the color button and the result
			// differs from the bookmark; a bookmark without a color gets no change when black is
			// chosen.
			if (colorChanged) {
				// If a new color was selected but does not differ from default, keep same color, do not change.
				if (item1.getTextColor() == null && !dialog.getColorButton().getColor().equals(Color.black)) {
					change1 = newBookmarkChange(item1);
					change1.setColor(dialog.getColorButton().getColor());
				} else if (item1.getTextColor() != null && !item1.getTextColor().equals(dialog.getColorButton().getColor())) {
					if (change1 == null) {
						change1 = newBookmarkChange(item1);
					}
					change1.setColor(dialog.getColorButton().getColor());
				}
			}

			// A highlighted toggle leaves its bit as is, otherwise the bit is forced. Example:
			// style 3 with italic unselected and bold highlighted gives 3 & ~1 = 2, removing only
			// italic.
			int boldItalic = item1.getTextStyle();
			if (!dialog.getItalicCheckBox().isHighlighted()) {
				if (dialog.getItalicCheckBox().isSelected()) {
					boldItalic |= 1;
				} else {
					boldItalic &= (~1);
				}
			}

			if (!dialog.getBoldCheckBox().isHighlighted()) {
				if (dialog.getBoldCheckBox().isSelected()) {
					boldItalic |= 2;
				} else {
					boldItalic &= (~2);
				}
			}

			if (boldItalic != item1.getTextStyle()) {
				if (change1 == null) {
					change1 = newBookmarkChange(item1);
				}
				change1.setTextStyle(boldItalic);
			}

			if (change1 != null) {
				changes.add(change1);
			}
		}

		// One CompoundEdit makes all changes undo as a single step; a PDFException is shown to the
		// user and the method still goes on to defaults and dispose.
		if (changes.size() > 0) {
			try {
				viewer.getUndoManager().performEdit(new CompoundEdit(changes));
			} catch (PDFException e) {
				MessageDialog.showErrorWithException(dialog, Messages.getString("BookmarkProperties"), e.getMessage(), e);
			}
		}

		// Only values that are not mixed are stored as defaults for new bookmarks.
		if (dialog.getSaveAsDefaultCheckBox().isSelected()) {
			if (!dialog.getColorButton().isMixed()) {
				BookmarkTool.setDefaultColor(dialog.getColorButton().getColor());
			}
			if (!dialog.getBoldCheckBox().isHighlighted()) {
				BookmarkTool.setDefaultStyleBold(dialog.getBoldCheckBox().isSelected());
			}
			if (!dialog.getItalicCheckBox().isHighlighted()) {
				BookmarkTool.setDefaultStyleItalic(dialog.getItalicCheckBox().isSelected());
			}
		}

		dialog.dispose();
		if (changes.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Elements are compared by reference, so the same action objects in the same order count as
	 * unchanged; any size difference counts as changed.
	 */
	private boolean actionsDiffer(ListModel lm, Vector alactions) {
		if (alactions.size() == lm.getSize()) {
			for (int idx = 0; idx < alactions.size(); ++idx) {
				if (alactions.get(idx) != lm.getElementAt(idx)) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}

	}

	/**
	 * Each change is tied to the bookmark tree's model and the viewer so performing it can update
	 * the tree.
	 */
	private BookmarkChange newBookmarkChange(BookmarkNode item0) {
		return new BookmarkChange((DefaultTreeModel) viewer.getBookmarkPanel().getBookmarkTree().getModel(), item0, viewer);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Commands are compared by reference, which matches because show gives the buttons these
		// same constant strings. OK with a blank title leaves the dialog open.
		if (ae.getActionCommand() == OK_COMMAND) {
			applyChanges();
		} else if (ae.getActionCommand() == CANCEL_COMMAND) {
			dialog.dispose();
		}
	}

	/**
	 * Events from any other color button are ignored, so only the dialog's own button can enable
	 * color changes.
	 */
	@Override
	public void onColorChanged(ColorButton source) {
		if (source == dialog.getColorButton()) {
			colorChanged = true;
		}

	}

	public void setEditable2(boolean editable) {
		this.editable = editable;
	}

	@Override
	public void actionChanged(Action action, String actionName) {
		// Pending dialog edits are applied and the dialog disposed first, then the dispatcher gets
		// the bookmark and whether anything changed; items.get(0) is the only bookmark, since the
		// action list is wired up for one.
		boolean changed = applyChanges();
		ActionDispatcher.create(viewer).show(items.get(0), viewer.getCurrentLocation(), action, actionName, changed);
	}
}
