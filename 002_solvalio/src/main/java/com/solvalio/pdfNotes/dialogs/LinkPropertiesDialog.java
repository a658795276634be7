/*
 * Controls the property dialog for a link annotation: border style, width and color, the locked
 * flag, and the link's actions. showDialog fills a LinkDialog from the annotation, registers this
 * object as listener for its buttons, radios and combos, and makes it visible, then returns
 * `result`. A card panel switches between URL, go-to-page, remote-file and other-actions panes. On
 * Save, saveChanges collects only the values that differ into a property map and applies them
 * through an AnnotationPropertiesEdit. It also stores the chosen border values as defaults for new
 * links.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.GotoPageRemoteAction;
import com.solvalio.pdf.actions.URLAction;
import com.solvalio.pdf.annotations.appearance.BorderAnnotation;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.FileUtil;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.print.LabelRenderer;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.settings.LinkTool;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.util.DebugLog;

import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListModel;

public class LinkPropertiesDialog implements ActionListener, ActionListPanel.ActionChangeListener {
	private LinkDialog dialog;
	/**
	 * Set by showDialog; every later handler reads these fields, so showDialog must run first.
	 */
	private BorderAnnotation annotation;
	private File file;
	/**
	 * Used to read destination names and to resolve the page chosen for a go-to-page action.
	 */
	private IPDFDocument document;

	/**
	 * actionPerformed compares commands with ==. This matches because showDialog assigns these
	 * same String constants as the components' action commands.
	 */
	private final static String CANCEL_COMMAND = "Cancel"; //$NON-NLS-1$
	private final static String SAVE_COMMAND = "Save"; //$NON-NLS-1$
	private final static String BROWSE_COMMAND = "BrowseFile"; //$NON-NLS-1$
	private final static String OPTION_COMMAND = "OptionChange"; //$NON-NLS-1$
	private final static String ZOOM_COMMAND = "ToggleZoom"; //$NON-NLS-1$
	private final static String SET_PAGE_COMMAND = "SetPage"; //$NON-NLS-1$
	private final static String CHANGE_DEST_COMMAND = "ChangePageDest"; //$NON-NLS-1$

	private final static String SOLID_LABEL = Messages.instance.getString("Solid"); //$NON-NLS-1$
	private final static String DASHED_LABEL = Messages.instance.getString("Dashed"); //$NON-NLS-1$
	private final static String UNDERLINED_LABEL = Messages.instance.getString("Underlined"); //$NON-NLS-1$

	/**
	 * Stays -1 unless saveChanges runs, which sets JOptionPane.OK_OPTION; Cancel resets it to -1.
	 */
	private int result = -1;
	private PDFViewerBean viewer = null;
	/**
	 * Passed unchanged to the AnnotationPropertiesEdit built in saveChanges.
	 */
	private int annotationIndex = 0;
	/**
	 * When false, the edit is still applied but is not added to the undo manager.
	 */
	private boolean recordUndo = false;

	public LinkPropertiesDialog() {
	}

	public class LockItemListener implements ItemListener {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent
		 * )
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Style, width and color can be edited only while the box is unchecked and the
			// document allows the annotation to be modified.
			setControlsEnabled(!dialog.getLockedCheckBox().isSelected() && PermissionChecks.isAnnotationModifiable(annotation, viewer.getDocument()));
		}
	}

	public int showDialog(Window owner, PDFViewerBean viewer, int annotationIndex, boolean recordUndo,
			BorderAnnotation annotation, boolean firstTime, IPDFDocument document, String note) {
		this.annotation = annotation;
		this.document = document;
		// Kept so a remote file chosen later can be stored as a path relative to this document.
		this.file = FileUtil.getFile(document.getPDFSource());

		dialog = LinkDialog.create(owner, firstTime);
		this.viewer = viewer;
		this.annotationIndex = annotationIndex;
		this.recordUndo = recordUndo;

		// Center the dialog on its owner
		dialog.setLocationRelativeTo(owner);

		// The combo model holds the Character codes and the renderer maps each code to the label
		// at the same position. saveChanges reads the first character of the selection as the
		// style.
		Vector<Object> borderStyles = new Vector<Object>();
		borderStyles.add(Character.valueOf('S'));
		borderStyles.add(Character.valueOf('D'));
		borderStyles.add(Character.valueOf('U'));

		Vector<String> styleLabels = new Vector<String>();
		styleLabels.add(SOLID_LABEL);
		styleLabels.add(DASHED_LABEL);
		styleLabels.add(UNDERLINED_LABEL);

		dialog.getBorderStyleCombo().setModel(new DefaultComboBoxModel<Object>(borderStyles));
		dialog.getBorderStyleCombo().setRenderer(new LabelRenderer(borderStyles, styleLabels));
		// The annotation's style char is boxed to a Character, so it matches an entry of the model
		// above.
		dialog.getBorderStyleCombo().setSelectedItem(annotation.getBorderStyle());

		dialog.getBorderWidthField().setValue(new Double(annotation.getBorderWidth()));
		dialog.getColorButton().setColor(annotation.getColor());
		dialog.getUrlField().setText(note);

		dialog.getLockedCheckBox().setSelected(annotation.isLocked());

		// The actions panel starts with the annotation's current actions; this object is then
		// notified when one changes.
		dialog.getActionsPanel().load(dialog, this.viewer, annotation.getActions(), document, null, -1);
		dialog.getActionsPanel().addListener(this);

		dialog.getCancelButton().setActionCommand(CANCEL_COMMAND);
		dialog.getCancelButton().addActionListener(this);

		dialog.getOkButton().setActionCommand(SAVE_COMMAND);
		dialog.getOkButton().addActionListener(this);

		dialog.getBrowseButton().setActionCommand(BROWSE_COMMAND);
		dialog.getBrowseButton().addActionListener(this);

		dialog.getUrlRadio().addActionListener(this);
		dialog.getUrlRadio().setActionCommand(OPTION_COMMAND);
		dialog.getGotoPageRadio().addActionListener(this);
		dialog.getGotoPageRadio().setActionCommand(OPTION_COMMAND);
		dialog.getRemoteFileRadio().addActionListener(this);
		dialog.getRemoteFileRadio().setActionCommand(OPTION_COMMAND);
		dialog.getOtherActionsRadio().addActionListener(this);
		dialog.getOtherActionsRadio().setActionCommand(OPTION_COMMAND);

		dialog.getDestinationPanel().getZoomCombo().setActionCommand(ZOOM_COMMAND);
		dialog.getDestinationPanel().getZoomCombo().addActionListener(this);

		// hit "set page" button
		dialog.getDestinationPanel().getSetVisuallyButton().setActionCommand(SET_PAGE_COMMAND);
		dialog.getDestinationPanel().getSetVisuallyButton().addActionListener(this);

		// hit the options for the radio buttons, enable/disable
		dialog.getDestinationPanel().getPageRadio().setActionCommand(CHANGE_DEST_COMMAND);
		dialog.getDestinationPanel().getPageRadio().addActionListener(this);
		dialog.getDestinationPanel().getDestinationRadio().setActionCommand(CHANGE_DEST_COMMAND);
		dialog.getDestinationPanel().getDestinationRadio().addActionListener(this);

		dialog.getDestinationPanel().getRemotePageRadio().setActionCommand(CHANGE_DEST_COMMAND);
		dialog.getDestinationPanel().getRemotePageRadio().addActionListener(this);
		dialog.getDestinationPanel().getRemoteDestinationRadio().setActionCommand(CHANGE_DEST_COMMAND);
		dialog.getDestinationPanel().getRemoteDestinationRadio().addActionListener(this);

		// Added after the checkbox state is set above.
		dialog.getLockedCheckBox().addItemListener(new LockItemListener());

		// Must run after the listeners are attached and before the permission update, since it
		// sets the enabled state of the destination radio.
		initDestinations();

		// Set permissions
		updateSaveState();

		// On first use the URL pane is chosen and shown straight away.
		if (firstTime) {
			dialog.getUrlRadio().setSelected(true);
			updateLayout();
		}

		// Set the default page index and zoom combo
		GotoPageAction action = this.viewer.getCurrentLocation();

		// The page field is 1-based: a viewer at page index 0 shows "1".
		dialog.getPageField().setText(Integer.toString(action.getPage().getPageIndex() + 1));
		// The scale is shown as a truncated percentage; 1.255 becomes "125".
		dialog.getZoomPercentField().setText(Integer.toString((int) (action.getScale() * 100)));

		ActionDialogController.setupZoomCombo(dialog.getFitCombo());
		// Runs after the fit combo is filled, because it casts the selected item to Integer.
		updatePageFieldState();

		dialog.getFitCombo().setSelectedIndex(0);

		dialog.setVisible(true);
		return result;
	}

	private void initDestinations() {
		// Stays null if the lookup throws; the radio below is then disabled and the combo keeps
		// its model. The cast assumes the document is a PdfResources.
		Vector destinations = null;
		try {
			destinations = ((PdfResources) document).getDestinationNames();
		} catch (Exception e) {
			DebugLog.logException(e);
		}

		dialog.getDestinationPanel().getDestinationRadio().setEnabled(destinations != null && destinations.size() != 0);

		if (dialog.getDestinationPanel().getDestinationRadio().isEnabled()) {
			// Sorted case-insensitively. Names equal apart from case fall back to the
			// case-sensitive comparison negated, so their order is reversed.
			Collections.sort(destinations, new Comparator() {
				@Override
				public int compare(Object arg0, Object arg1) {
					int rc = PdfUtil.compareIgnoreCase(arg0.toString(), arg1.toString());
					if (rc == 0) {
						rc = -PdfUtil.compareCaseSensitive(arg0.toString(), arg1.toString());
					}
					return rc;
				}
			});

			dialog.getDestinationPanel().getDestinationCombo().setModel(new DefaultComboBoxModel<Object>(destinations));
		}
	}

	private void updateSaveState() {
		// Saving depends on document-wide permission to modify annotations, while the individual
		// controls depend on this annotation being editable.
		dialog.getOkButton().setEnabled(PermissionChecks.checkModifyAnnots(viewer.getDocument()));
		setControlsEnabled(PermissionChecks.isAnnotationEditable(annotation, viewer.getDocument()));
	}

	private void setControlsEnabled(boolean bEnabled) {
		dialog.getBorderWidthField().setEnabled(bEnabled);
		dialog.getColorButton().setEnabled(bEnabled);
		dialog.getActionsPanel().setEnabled(bEnabled);
		dialog.getBorderStyleCombo().setEnabled(bEnabled);
	}

	/**
	 * Reads the fit type from the combo; the combo holds Integer values put there by
	 * setupZoomCombo.
	 */
	private void updatePageFieldState() {
		// fit type 4 uses an explicit zoom percentage
		boolean hasSpecificZoom = ((Integer) dialog.getFitCombo().getSelectedItem()).intValue() == 4;

		// toggle the text field to enabled/disabled
		dialog.getZoomPercentField().setEnabled(hasSpecificZoom);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.
	 * ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == SAVE_COMMAND) {
			saveChanges();
		} else if (e.getActionCommand() == CANCEL_COMMAND) {
			result = -1;
			dialog.dispose();
		} else if (e.getActionCommand() == BROWSE_COMMAND) {
			// Starts from the path already in the file field and offers only PDF files; a
			// cancelled chooser returns null and leaves everything unchanged.
			String filename = FileDialogs.chooseFile(dialog, dialog.getFileField()
					.getText(), true, FileDialogs.PDF_FILE_TYPE, new String[] { "pdf" }, //$NON-NLS-1$
					null);
			if (filename != null) {
				dialog.getFileField().setText(filename);

				// reset the remote destination info
				Vector destinations = null;
				try {
					// Opens the chosen file only to list its named destinations; if it cannot be
					// read, the list stays null and named remote destinations are disabled.
					destinations = new PdfResources(filename, null).getDestinationNames();
				} catch (PDFException ex) {
					DebugLog.logException(ex);
				}

				dialog.getDestinationPanel().getRemoteDestinationRadio().setEnabled(destinations != null && destinations.size() != 0);

				if (dialog.getDestinationPanel().getRemoteDestinationRadio().isEnabled()) {
					Collections.sort(destinations, new Comparator() {
						@Override
						public int compare(Object arg0, Object arg1) {
							int rc = PdfUtil.compareIgnoreCase(arg0.toString(), arg1.toString());
							if (rc == 0) {
								rc = -PdfUtil.compareCaseSensitive(arg0.toString(), arg1.toString());
							}
							return rc;
						}
					});
					dialog.getDestinationPanel().getRemoteDestinationCombo().setModel(new DefaultComboBoxModel<Object>(destinations));
				} else {
					// With no destinations the combo shows a single placeholder item instead of
					// keeping names from a previously chosen file.
					dialog.getDestinationPanel().getRemoteDestinationCombo().removeAllItems();
					dialog.getDestinationPanel().getRemoteDestinationCombo().addItem(ActionDialog.NO_DESTINATIONS);
				}
			}
		} else if (e.getActionCommand() == ZOOM_COMMAND) {
			updatePageFieldState();
		} else if (e.getActionCommand() == SET_PAGE_COMMAND) {
			// "Set page" saves the current values first, then opens the action dispatcher with no
			// action or command.
			actionChanged(null, null);
		} else if (e.getActionCommand() == CHANGE_DEST_COMMAND) {
			// Page number, zoom and the set-visually button apply only to an explicit page; each
			// destination combo applies only when its own radio is selected.
			dialog.getDestinationPanel().getPageNumberField().setEnabled(
					dialog.getDestinationPanel().getPageRadio().isSelected());
			dialog.getDestinationPanel().getZoomCombo().setEnabled(
					dialog.getDestinationPanel().getPageRadio().isSelected());
			dialog.getDestinationPanel().getPercentField().setEnabled(
					dialog.getDestinationPanel().getPageRadio().isSelected());
			dialog.getDestinationPanel().getSetVisuallyButton().setEnabled(
					dialog.getDestinationPanel().getPageRadio().isSelected());

			dialog.getDestinationPanel().getDestinationCombo().setEnabled(
					dialog.getDestinationPanel().getDestinationRadio().isSelected());

			dialog.getDestinationPanel().getRemotePageField().setEnabled(
					dialog.getDestinationPanel().getRemotePageRadio().isSelected());

			dialog.getDestinationPanel().getRemoteDestinationCombo().setEnabled(
					dialog.getDestinationPanel().getRemoteDestinationRadio().isSelected());
		} else {
			// Every other command, in practice the four pane radios using OPTION_COMMAND, rebuilds
			// the card layout.
			updateLayout();
		}
	}

	/**
	 * Each annotation property is compared with its dialog value and only the ones that differ go
	 * into the map, so an unchanged dialog creates no edit.
	 */
	private boolean saveChanges() {
		// Determine if there were any property changes
		HashMap<String, Object> props = new HashMap<String, Object>();

		// Exact double comparison between the field value and the stored width.
		if (PdfUtil.toDouble(dialog.getBorderWidthField().getValue()) != annotation
				.getBorderWidth()) {
			props.put("Width", new Double(PdfUtil.toDouble(dialog.getBorderWidthField().getValue()))); //$NON-NLS-1$
		}

		if (!PdfUtil.objectsEqual(Character.valueOf(annotation.getBorderStyle()), dialog
				.getBorderStyleCombo().getSelectedItem())) {
			props.put("BorderStyle", new Character(PdfUtil.asString(dialog.getBorderStyleCombo().getSelectedItem()).charAt(0))); //$NON-NLS-1$
		}

		if (!dialog.getColorButton().getColor().equals(annotation.getColor())) {
			props.put("OuterColor", dialog.getColorButton().getColor()); //$NON-NLS-1$
		}

		if (annotation.isLocked() != dialog.getLockedCheckBox().isSelected()) {
			props.put("Locked", new Boolean(dialog.getLockedCheckBox().isSelected())); //$NON-NLS-1$
		}

		// Built from whichever pane's radio is selected; when none of the first three is selected,
		// the actions panel's list is used.
		Vector<Action> actions = new Vector<Action>();
		Action action;

		if (dialog.getUrlRadio().isSelected()) {
			action = new URLAction(dialog.getUrlField().getText());
			actions.add(action);
		} else if (dialog.getGotoPageRadio().isSelected()) {
			if (dialog.getDestinationPanel().getDestinationRadio().isSelected()) {
				action = new GotoPageAction(dialog
						.getDestinationPanel().getDestinationCombo().getSelectedItem()
						.toString());
			} else {
				// An empty page field falls back to page 1, written back into the field.
				if (PdfUtil.isEmpty(dialog.getPageField().getValue())) {
					dialog.getPageField().setValue(new Integer(1));
				}

				int pageIndex = PdfUtil
						.toInt(dialog.getPageField().getValue());
				int fitView = (Integer) dialog.getFitCombo().getSelectedItem();

				// The field is 1-based, so a value of 3 becomes page index 2.
				action = new GotoPageAction(document
						.getIPage(pageIndex - 1), fitView);

				// With fit type 4 the zoom text is a percentage: "150" gives a scale of 1.5.
				// Unparseable text is logged and the scale is left unset.
				if (fitView == 4) {
					try {
						((GotoPageAction) action).setScale(Double.parseDouble(dialog.getZoomPercentField().getText().trim()) / 100.0);
					} catch (NumberFormatException ex) {
						DebugLog.logException(ex);
					}
				}
			}
			actions.add(action);
		} else if (!dialog.getRemoteFileRadio().isSelected()) {
			// Other action pane is selected
			ListModel model = dialog.getActionsPanel().getListModel();
			// Copies every action from the panel's list in order.
			for (int i = 0; i < model.getSize(); i++) {
				actions.addElement((Action) model.getElementAt(i));
			}
		} else {
			String filename = dialog.getFileField().getText();
			// Stored relative to the current document's file.
			filename = FileUtil.getRelativePath(filename, file);

			if (PdfUtil.isEmpty(dialog.getRemotePageNumberField().getValue())) {
				dialog.getRemotePageNumberField().setValue(new Integer(1));
			}
			// The remote page number is passed as entered, with no 1-based adjustment.
			int pageIndex = PdfUtil
					.toInt(dialog.getRemotePageNumberField().getValue());

			if (dialog.getDestinationPanel().getRemoteDestinationRadio().isSelected()) {
				action = new GotoPageRemoteAction(filename, dialog
						.getDestinationPanel().getRemoteDestinationCombo().getSelectedItem()
						.toString());
			} else {
				// Used when the remote page radio is chosen instead of a named remote destination.
				action = new GotoPageRemoteAction(filename, pageIndex);
			}

			((GotoPageRemoteAction) action).setNewWindow(dialog.getNewWindowCheckBox().isSelected());

			actions.add(action);
		}

		// The annotation's actions are replaced only when the new list is not equal to the
		// existing one.
		if (!actions.equals(annotation.getActions())) {
			props.put("Actions", actions); //$NON-NLS-1$
		}

		if (props.size() != 0) {
			AnnotationPropertiesEdit ape = new AnnotationPropertiesEdit(annotation, viewer, annotationIndex, recordUndo, props);
			// Applied at once through redoEdit, so the same edit object can be undone later.
			ape.redoEdit();

			// Recorded only when the caller asked for undo and the viewer has an undo manager.
			if (viewer instanceof PDFNotesBean && recordUndo) {
				((PDFNotesBean) viewer).getUndoManager().addEdit(ape);
			}
		}

		// These defaults are updated even when no property changed.
		LinkTool.setDefaultBorderWidth2D(PdfUtil.toDouble(dialog.getBorderWidthField()
				.getValue()));
		LinkTool.setDefaultBorderColor(dialog.getColorButton().getColor());
		LinkTool.setDefaultBorderStyle(PdfUtil.asString(dialog.getBorderStyleCombo().getSelectedItem()).charAt(0));

		// Disposing here closes the dialog on Save and on every path that calls saveChanges,
		// including actionChanged.
		result = JOptionPane.OK_OPTION;
		dialog.dispose();

		// True when at least one property changed; actionChanged passes this on to the dispatcher.
		return (props.size() != 0);
	}

	private void updateLayout() {
		// The actions panel is removed from the cards every time and added back only for the
		// other-actions pane.
		JPanel cards = dialog.getCardPanel();
		// removes the "other actions" tab
		cards.remove(dialog.getActionsPanel());

		// The locked checkbox is hidden on every layout update.
		dialog.getLockedCheckBox().setVisible(false);

		CardLayout cl = (CardLayout) cards.getLayout();
		// Each card is named by its radio button's text, so a radio's label must match the name
		// its card was added under.
		if (dialog.getUrlRadio().isSelected()) {
			cl.show(dialog.getCardPanel(), dialog.getUrlRadio().getText());

			// Focus Cursor
			dialog.getUrlField().requestFocus();
		} else if (dialog.getGotoPageRadio().isSelected()) {
			cl.show(dialog.getCardPanel(), dialog.getGotoPageRadio().getText());

			// Focus Cursor
			dialog.getPageField().requestFocus();
		} else if (dialog.getRemoteFileRadio().isSelected()) {
			cl.show(dialog.getCardPanel(), dialog.getRemoteFileRadio().getText());

			// Focus Cursor
			dialog.getFileField().requestFocus();
		} else if (dialog.getOtherActionsRadio().isSelected()) {
			// Added as a card just before it is shown.
			cards.add(dialog.getActionsPanel(), dialog.getOtherActionsRadio().getText());
			cl.show(dialog.getCardPanel(), dialog.getOtherActionsRadio().getText());
		}

		// Resizes the dialog to fit the newly shown card.
		dialog.pack();
	}

	@Override
	public void actionChanged(Action action, String command) {
		// Saves first, which also closes the dialog and sets result. The cast assumes the viewer
		// is a PDFNotesBean.
		boolean changed = saveChanges();
		ActionDispatcher.create((PDFNotesBean) viewer).show(annotation, viewer.getCurrentLocation(), action, command, changed);
	}
}
