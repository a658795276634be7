package com.solvalio.pdfNotes.dialogs;

import com.solvalio.util.DebugLog;
import com.solvalio.graphics.PdfPage;
import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.BorderAnnotation;
import com.solvalio.pdf.print.ButtonPanel;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.edit.BookmarkChange;
import com.solvalio.pdfNotes.edit.PageActionsEdit;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;
import com.solvalio.pdfViewer.undo.CompoundEdit;
import com.solvalio.pdfViewer.undo.UndoRecord;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

/**
 * Non-modal dialog that records the viewer's current location as a go-to action on an annotation,
 * page or bookmark when OK is pressed.
 */
public class ActionDispatcher extends JDialog implements ActionListener {
	/**
	 * <code>Panel</code> to hold all content. Null until first call to
	 * <code>getContentPanel</code>.
	 */
	private JPanel contentPanel;

	/**
	 * Command - OK
	 */
	private static final String OK_COMMAND = "Ok"; //$NON-NLS-1$

	/**
	 * Command - Cancel
	 */
	private static final String CANCEL_COMMAND = "Cancel"; //$NON-NLS-1$

	/**
	 * Target is a BaseAnnotation, PdfPage or BookmarkNode. oldAction is the action being replaced
	 * and may be null. When combineEdits is set, the new edit is grouped with the last undo edit.
	 */
	private Object target;
	private PDFNotesBean pdfBean;
	private GotoPageAction locationAction;
	private com.solvalio.pdf.actions.Action oldAction;
	private String triggerAction;
	private boolean combineEdits = false;

	/**
	 * Constructs a `ActionDispatcher` set for Modal view centered over its
	 * owner.
	 */
	public ActionDispatcher() {
		super();
	}

	/**
	 * Constructs a `ActionDispatcherl` set for Modal view centered over its
	 * owner.
	 * 
	 * @param owner
	 *            the `Frame` which is the owner of this dialog.
	 */
	public ActionDispatcher(Frame owner) {
		super(owner);
	}

	/**
	 * Constructs a `ActionDispatcher` set for Modal view centered over its
	 * owner.
	 * 
	 * @param owner
	 *            the `Dialog` which is the owner of this dialog.
	 */
	public ActionDispatcher(Dialog owner) {
		super(owner);
	}

	/**
	 * Creates a <code>ActionDispatcher</code> using the parent window of the
	 * specified <code>PDFNotesBean</code> as its owner.
	 * 
	 * @param pdfBean
	 *            the <code>PDFNotesBean</code> providing the parent window for
	 *            the dialog and used to apply the contents.
	 * 
	 * @return a <code>ActionDispatcher</code>
	 */
	public static ActionDispatcher create(PDFNotesBean pdfBean) {
		ActionDispatcher dlg;

		// get the parent window
		Window parentWindow = SwingUtilities.windowForComponent(pdfBean);

		if (parentWindow instanceof Frame) {
			dlg = new ActionDispatcher((Frame) parentWindow);
		} else if (parentWindow instanceof Dialog) {
			dlg = new ActionDispatcher((Dialog) parentWindow);
		} else {
			dlg = new ActionDispatcher();
		}

		// save reference to the PDFNotesBean and size dialog
		dlg.pdfBean = pdfBean;
		dlg.pack();

		return dlg;
	}

	public void show(Object target, GotoPageAction locationAction, com.solvalio.pdf.actions.Action oldAction, String triggerAction, boolean combineEdits) {
		this.target = target;
		this.locationAction = locationAction;
		this.oldAction = oldAction;
		this.triggerAction = triggerAction;
		this.combineEdits = combineEdits;

		initialize();

		setVisible(true);
	}
	
	private void initialize() {
		// init dialog components and default values
		setLayout(new MigLayout("flowy")); //$NON-NLS-1$
		add(getContentPanel());
		add(createButtonBar(), "center"); //$NON-NLS-1$

		getOkButton().setActionCommand(OK_COMMAND);
		getOkButton().addActionListener(this);

		getCancelButton().setActionCommand(CANCEL_COMMAND);
		getCancelButton().addActionListener(this);
		
		// Non-modal so the user can still navigate the document. The location is only read when OK
		// is pressed.
		setModal(false);
		pack();
		setLocationRelativeTo(getOwner());
		
		setTitle(Resources.Messages.getString("SetLocation")); //$NON-NLS-1$
		
		// Gives the OK button focus once the window opens.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {
				requestFocus();
				getOkButton().requestFocusInWindow();
			}
		});
	}
	
	/**
	 * See ActionListener interface
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Commands are compared by reference; they are set from these same constants in
		// initialize.
		if (e.getActionCommand() == OK_COMMAND) {
			if (target instanceof BaseAnnotation) {
				BaseAnnotation annot = (BaseAnnotation) target;

				// grab the correct set of operations, based on the trigger action
				List<Object> oldActionsTmp = new Vector<Object>();
				// Only the list for the given trigger is copied. Any other trigger, including
				// null, merges the plain actions with the mouse-up actions.
				if (TriggerActions.MOUSE_DOWN.equals(triggerAction)) {
					if (annot.getTriggerActions() != null && annot.getTriggerActions().getMouseDownActions() != null) {
						oldActionsTmp.addAll(annot.getTriggerActions().getMouseDownActions());
					}
				} else if (TriggerActions.MOUSE_ENTERED.equals(triggerAction)) {
					if (annot.getTriggerActions() != null && annot.getTriggerActions().getMouseEnteredActions() != null) {
						oldActionsTmp.addAll(annot.getTriggerActions().getMouseEnteredActions());
					}
				} else if (TriggerActions.MOUSE_EXITED.equals(triggerAction)) {
					if (annot.getTriggerActions() != null && annot.getTriggerActions().getMouseExitedActions() != null) {
						oldActionsTmp.addAll(annot.getTriggerActions().getMouseExitedActions());
					}
				} else if (TriggerActions.BLUR.equals(triggerAction)) {
					if (annot.getTriggerActions() != null && annot.getTriggerActions().getBlurActions() != null) {
						oldActionsTmp.addAll(annot.getTriggerActions().getBlurActions());
					}
				} else if (TriggerActions.FOCUS.equals(triggerAction)) {
					if (annot.getTriggerActions() != null && annot.getTriggerActions().getFocusActions() != null) {
						oldActionsTmp.addAll(annot.getTriggerActions().getFocusActions());
					}
				} else {
					if (annot.getActions() != null) {
						oldActionsTmp.addAll(annot.getActions());
					}

					if (annot.getTriggerActions() != null && annot.getTriggerActions().getMouseUpActions() != null) {
						oldActionsTmp.addAll(annot.getTriggerActions().getMouseUpActions());
					}
				}

				// Removing the old action means the new location replaces it rather than being
				// added beside it. The new location is always appended last.
				if (oldAction != null) {
					oldActionsTmp.remove(oldAction);
				}

				// Captures whatever view the user navigated to while the dialog was open.
				oldActionsTmp.add(pdfBean.getCurrentLocation());

				Map<String, Object> keyActions = new HashMap<String, Object>();
				keyActions.put(AnnotationPropertiesEdit.getTriggerActionKey(triggerAction), oldActionsTmp);

				AnnotationPropertiesEdit annotationPropertiesEdit = new AnnotationPropertiesEdit(annot, pdfBean, ((SelectableAnnotationComponent) annot.getComponent()).getPageIndex(),
						true, keyActions);

				// redo applies the change now; the edit is then recorded so it can be undone.
				annotationPropertiesEdit.redoEdit();

				// Groups this edit and the manager's last edit in one CompoundEdit, with the new
				// edit listed first.
				if (combineEdits) {
					UndoRecord prevEdit = pdfBean.getUndoManager().getLastEdit();
					try {
						CompoundEdit combinedEdit = new CompoundEdit(new Vector<UndoRecord>(Arrays.asList(annotationPropertiesEdit, prevEdit)));
						pdfBean.getUndoManager().addEdit(combinedEdit);
					} catch (PDFException e1) {
						DebugLog.log(e1);
					}
				} else {
					pdfBean.getUndoManager().addEdit(annotationPropertiesEdit);
				}
			}

			if (target instanceof PdfPage) {
				PdfPage pdfPage = (PdfPage) target;
				List<Object> oldActionsTmp = new Vector<Object>();

				// Triggers other than page open or close start from an empty list, so the page
				// gets only the new location.
				if (TriggerActions.PAGE_OPEN.equals(triggerAction)) {
					if (pdfPage.getPageActions() != null && pdfPage.getPageActions().getPageOpenActions() != null) {
						oldActionsTmp.addAll(pdfPage.getPageActions().getPageOpenActions());
					}
				} else if (TriggerActions.PAGE_CLOSE.equals(triggerAction)) {
					if (pdfPage.getPageActions() != null && pdfPage.getPageActions().getPageCloseActions() != null) {
						oldActionsTmp.addAll(pdfPage.getPageActions().getPageCloseActions());
					}
				}

				if (oldAction != null) {
					oldActionsTmp.remove(oldAction);
				}

				oldActionsTmp.add(pdfBean.getCurrentLocation());

				HashMap<String, Object> keyActions = new HashMap<String, Object>();
				keyActions.put(PageActionsEdit.actionKey(triggerAction), oldActionsTmp);

				// The page needs a TriggerActions object before the edit is applied.
				if (pdfPage.getPageActions() == null) {
					pdfPage.setPageActions(new TriggerActions());
				}

				PageActionsEdit pageActionsEdit = new PageActionsEdit(pdfBean, pdfPage.getPageIndex(), keyActions);

				pageActionsEdit.redoEdit();

				if (combineEdits) {
					UndoRecord prevEdit = pdfBean.getUndoManager().getLastEdit();
					try {
						CompoundEdit combinedEdit = new CompoundEdit(new Vector<UndoRecord>(Arrays.asList(pageActionsEdit, prevEdit)));
						pdfBean.getUndoManager().addEdit(combinedEdit);
					} catch (PDFException e1) {
						DebugLog.log(e1);
					}
				} else {
					pdfBean.getUndoManager().addEdit(pageActionsEdit);
				}
			} else if (target instanceof BookmarkNode) {
				// Bookmark actions are copied, edited the same way, and applied through a
				// BookmarkChange. Failures are only logged.
				try {
					BookmarkNode node = (BookmarkNode) target;

					Vector oldActionsTmp = new Vector();
					if (node.getActions() != null) {
						oldActionsTmp.addAll(node.getActions());
					}
					if (oldAction != null) {
						oldActionsTmp.remove(oldAction);
					}
					oldActionsTmp.add(pdfBean.getCurrentLocation());

					BookmarkChange bnc = new BookmarkChange((DefaultTreeModel) pdfBean.getBookmarkPanel().getBookmarkTree().getModel(), node,
							pdfBean);
					bnc.setActions(oldActionsTmp);
					bnc.redo();

					if (combineEdits) {
						UndoRecord prevEdit = pdfBean.getUndoManager().getLastEdit();
						CompoundEdit ce = new CompoundEdit(new Vector<UndoRecord>(Arrays.asList(bnc, prevEdit)));
						pdfBean.getUndoManager().addEdit(ce);
					} else {
						pdfBean.getUndoManager().addEdit(bnc);
					}
				} catch (PDFException e1) {
					DebugLog.log(e1);
				}
			}

			// locationAction runs after either OK or Cancel.
			if (locationAction != null) {
				pdfBean.handleAction(locationAction);
			}

			dispose();
		} else if (e.getActionCommand() == CANCEL_COMMAND) {

			// With no action being replaced, cancelling removes a BorderAnnotation target from its
			// page.
			if (oldAction == null && target instanceof BorderAnnotation) {
				try {
					pdfBean.removeAnnotation((BaseAnnotation)target, ((SelectableAnnotationComponent) ((BaseAnnotation)target).getComponent()).getPageIndex());
				} catch (PDFException e1) {
					DebugLog.log(e1);
				}
			}

			if (locationAction != null) {
				pdfBean.handleAction(locationAction);
			}

			dispose();
		}
	}

	/**
	 * Creates the button bar panel for this dialog.
	 * 
	 * @return the <code>JPanel</code> containing the button bar.
	 */
	private ButtonPanel createButtonBar() {
		ButtonPanel buttonPanel = ButtonPanel.create();

		// add button bar panels
		buttonPanel.addButton(getOkButton(), "tag ok"); //$NON-NLS-1$
		buttonPanel.addButton(getCancelButton(), "tag cancel"); //$NON-NLS-1$

		return buttonPanel;
	}

	/**
	 * Gets the main content panel, creating if not already done.
	 * 
	 * @return the panel containing the main content of this dialog.
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 20));

			contentPanel.add(new JLabel(Resources.Messages.getString("SetZoomAndLocation"))); //$NON-NLS-1$
		}

		return contentPanel;
	}

	/**
	 * Gets the "OK" button, creating it if it does not exist.
	 * 
	 * @return the OK button.
	 */
	public JButton getOkButton() {
		// Created lazily; initialize depends on getting the same instance each time.
		if (okButton == null) {
			okButton = new JButton(Resources.Strings.getString("OK")); //$NON-NLS-1$
		}

		return okButton;
	}

	private JButton okButton;

	/**
	 * Gets the "Cancel" button, creating it if it does not exist.
	 * 
	 * @return the Cancel button.
	 */
	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(Resources.Strings.getString("Cancel")); //$NON-NLS-1$
		}

		return cancelButton;
	}

	private JButton cancelButton;
}
