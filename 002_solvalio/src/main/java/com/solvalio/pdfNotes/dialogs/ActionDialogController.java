/*
 * Drives the action editor. showDialog builds an ActionDialog, fills its combos and lists from the
 * document, wires every control back to this object and loads the given action into the controls
 * before showing the dialog. Save turns the visible card's controls into a new Action in
 * applyFormToAction and sets RESULT_SAVED, Cancel sets RESULT_CANCELLED and keeps the action, and
 * Set Visually builds the action and sets RESULT_ZOOM. The action, document, file and viewer are
 * kept in fields that the later handlers read, so showDialog must run before getAction or
 * getTriggerType are used.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.GotoPageRemoteAction;
import com.solvalio.pdf.actions.HideShowAction;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.actions.LaunchAction;
import com.solvalio.pdf.actions.NamedAction;
import com.solvalio.pdf.actions.ResetForm;
import com.solvalio.pdf.actions.SetOCGState;
import com.solvalio.pdf.actions.SubmitFormAction;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.actions.URLAction;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.FileUtil;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.print.LabelRenderer;
import com.solvalio.pdfNotes.resources.Resources.Messages;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.util.DebugLog;

import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * The single ActionListener for buttons, radios and combos, telling them apart by the commands set
 * in showDialog, and the ItemListener for the two all-fields check boxes.
 */
public class ActionDialogController implements ActionListener, ItemListener {

	/**
	 * Created anew on each showDialog call; every other method assumes it is already set.
	 */
	private ActionDialog form;
	/**
	 * The action passed in, replaced by a new object whenever the form is applied; getAction
	 * returns whichever is current.
	 */
	private Action action;
	public static final int RESULT_SAVED = 0;
	public static final int RESULT_CANCELLED = 1;
	public static final int RESULT_ZOOM = 3;
	
	/**
	 * Starts as cancelled and is changed only by the Save, Cancel and Set Visually handlers;
	 * showDialog does not reset it.
	 */
	private int result = RESULT_CANCELLED;
	/**
	 * The file behind the document's source; relative target paths are computed and resolved
	 * against it, and resolveFilePath allows it to be null.
	 */
	private File documentFile;
	private IPDFDocument document;
	private PDFViewerBean viewer;
	
	private static final String ADD_COMMAND = "Add"; //$NON-NLS-1$
	private static final String SAVE_COMMAND = "Save"; //$NON-NLS-1$
	private static final String CANCEL_COMMAND = "Cancel"; //$NON-NLS-1$
	private static final String BROWSE_FILE_COMMAND = "BrowseFile"; //$NON-NLS-1$
	private static final String CHANGE_PAGE_DEST_COMMAND = "ChangePageDest"; //$NON-NLS-1$
	private static final String CHANGE_EXPORT_COMMAND = "ChangeExport"; //$NON-NLS-1$
	private static final String TOGGLE_LAYERS_COMMAND = "ToggleLayers"; //$NON-NLS-1$
	private static final String SET_ZOOM_COMMAND = "SetZoom"; //$NON-NLS-1$
	private static final String TOGGLE_ZOOM_COMMAND = "ToggleZoom"; //$NON-NLS-1$
	/**
	 * A suffix added to a stored destination name that a combo cannot match; it is stripped again
	 * when the action is built.
	 */
	private static final String NOT_AVAILABLE_TEXT = "<" + LocalizedStrings.getString("NotAvailable") + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	/**
	 * These are the values of showDialog's externalOnly. NONE skips populateTriggers, so the event
	 * combo and labels are not made visible here; DOCUMENT also limits the action type to
	 * JavaScript.
	 */
	public static final int TRIGGER_NONE = -1;
	public static final int TRIGGER_MOUSE = 0;
	public static final int TRIGGER_PAGE = 1;
	public static final int TRIGGER_DOCUMENT = 2;
	
	public ActionDialogController() {		
	}
	
	/**
	 * okButtonEnabled sets the OK button's starting state; existingTriggers lists the document
	 * events that already have an action and is read only for TRIGGER_DOCUMENT.
	 */
	public int showDialog(Window parent, Action action, IPDFDocument document, String currentTrigger, int externalOnly, PDFViewerBean viewer, boolean okButtonEnabled, Vector<String> existingTriggers) {
		this.action = action;
		this.viewer = viewer;
		this.document = document;
		// The file is kept so that relative paths for remote and launch targets can be made and
		// resolved.
		this.documentFile = FileUtil.getFile(document.getPDFSource());
		
		form = ActionDialog.create(parent);
		form.getOkButton().setEnabled(okButtonEnabled);
		
		// Document-level actions are limited to JavaScript, so the combo lists only that type.
		populateActionTypes(externalOnly == TRIGGER_DOCUMENT);
		
		if (externalOnly != TRIGGER_NONE) {
			populateTriggers(currentTrigger, externalOnly, existingTriggers);
		}
		
		// Each panel is added under its own name, the same name that showActionPanel later passes
		// to CardLayout.show.
		form.getCardPanel().add(form.getGoToPagePanel(), form.getGoToPagePanel().getName());
		form.getCardPanel().add(form.getGoToRemotePanel(), form.getGoToRemotePanel().getName());
		form.getCardPanel().add(form.getHideShowPanel(), form.getHideShowPanel().getName());
		form.getCardPanel().add(form.getWebLinkPanel(), form.getWebLinkPanel().getName());
		form.getCardPanel().add(form.getOpenFilePanel(), form.getOpenFilePanel().getName());
		form.getCardPanel().add(form.getJavaScriptPanel(), form.getJavaScriptPanel().getName());
		form.getCardPanel().add(form.getSubmitFormPanel(), form.getSubmitFormPanel().getName());
		form.getCardPanel().add(form.getSetLayerPanel(), form.getSetLayerPanel().getName());
		form.getCardPanel().add(form.getNamedActionPanel(), form.getNamedActionPanel().getName());
		form.getCardPanel().add(form.getResetFormPanel(), form.getResetFormPanel().getName());
		
		// JComboBox fires an action event from setSelectedItem, so the selections that loadAction
		// and showDialog make also run the ADD handler and switch the card.
		form.getActionCombo().setActionCommand(ADD_COMMAND);
		form.getActionCombo().addActionListener(this);
		
		form.getOkButton().setActionCommand(SAVE_COMMAND);
		form.getOkButton().addActionListener(this);
		
		form.getCancelButton().setActionCommand(CANCEL_COMMAND);
		form.getCancelButton().addActionListener(this);
		
		form.getOpenBrowseButton().setActionCommand(BROWSE_FILE_COMMAND);
		form.getOpenBrowseButton().addActionListener(this);
		
		form.getRemoteBrowseButton().setActionCommand(BROWSE_FILE_COMMAND);
		form.getRemoteBrowseButton().addActionListener(this);
		
		// The four export radios share one command; its handler enables the field controls only
		// while PDF is not chosen.
		form.getFdfRadio().setActionCommand(CHANGE_EXPORT_COMMAND);
		form.getFdfRadio().addActionListener(this);
		
		form.getXfdfRadio().setActionCommand(CHANGE_EXPORT_COMMAND);
		form.getXfdfRadio().addActionListener(this);
		
		form.getHtmlRadio().setActionCommand(CHANGE_EXPORT_COMMAND);
		form.getHtmlRadio().addActionListener(this);
		
		form.getPdfRadio().setActionCommand(CHANGE_EXPORT_COMMAND);
		form.getPdfRadio().addActionListener(this);
		
		// All four page and destination radios, local and remote, share one command, whose handler
		// updates both panels' controls at once.
		form.getPageRadio().setActionCommand(CHANGE_PAGE_DEST_COMMAND);
		form.getPageRadio().addActionListener(this);
		
		form.getDestinationRadio().setActionCommand(CHANGE_PAGE_DEST_COMMAND);
		form.getDestinationRadio().addActionListener(this);
		
		form.getRemotePageRadio().setActionCommand(CHANGE_PAGE_DEST_COMMAND);
		form.getRemotePageRadio().addActionListener(this);
		
		form.getRemoteDestinationRadio().setActionCommand(CHANGE_PAGE_DEST_COMMAND);
		form.getRemoteDestinationRadio().addActionListener(this);
		
		// The all-fields check boxes use item events instead of commands; itemStateChanged tells
		// them apart by their source.
		form.getSubmitAllFieldsCheckBox().addItemListener(this);
		form.getResetAllFieldsCheckBox().addItemListener(this);
		
		form.getOtherVisibilityRadio().setActionCommand(TOGGLE_LAYERS_COMMAND);
		form.getOtherVisibilityRadio().addActionListener(this);
		
		form.getUseCurrentVisibilityRadio().setActionCommand(TOGGLE_LAYERS_COMMAND);
		form.getUseCurrentVisibilityRadio().addActionListener(this);
		
		// Set Visually ends the dialog with RESULT_ZOOM after the action has been built.
		form.getSetVisuallyButton().setActionCommand(SET_ZOOM_COMMAND);
		form.getSetVisuallyButton().addActionListener(this);
		
		form.getZoomCombo().setActionCommand(TOGGLE_ZOOM_COMMAND);
		form.getZoomCombo().addActionListener(this);
		
		// The lists must be filled before loadAction, which selects entries inside them by value
		// or by index.
		populateFieldLists();
		populateNamedActions();
		populateLayers();
		
		// The zoom combo gets its modes before loadAction selects the action's mode in it.
		setupZoomCombo(form.getZoomCombo());
		populateDestinations();
		
		// The percent field starts from the viewer's current scale; the cast truncates, so 1.25
		// gives 125 and 0.999 gives 99. loadAction overwrites it for a go-to-page action that has
		// a page.
		form.getPercentField().setText(Integer.toString((int) (viewer.getCurrentLocation().getScale() * 100)));
		
		loadAction(action);
		
		// Selecting JavaScript after loadAction makes a document trigger open on the JavaScript
		// card, whatever type the passed action had.
		if (externalOnly == TRIGGER_DOCUMENT) {
			form.getActionCombo().setSelectedItem(JSAction.ACTION_TYPE_DESCRIPTION);
		}

		// pack sizes the dialog for the largest card, since CardLayout's preferred size covers all
		// of its cards.
		form.pack();
		form.setLocationRelativeTo(parent);
		form.setVisible(true);
		
		return result;
	}
	
	
	/**
	 * The descriptions serve both as combo items and as the keys that applyFormToAction,
	 * loadAction and showActionPanel compare against.
	 */
	private void populateActionTypes(boolean bParentAction) {
		Vector actionTypes = new Vector();
		if (bParentAction) {
			actionTypes.add(JSAction.ACTION_TYPE_DESCRIPTION);
		} else {
			actionTypes.add(GotoPageAction.ACTION_TYPE_DESCRIPTION);
			actionTypes.add(GotoPageRemoteAction.ACTION_TYPE_DESCRIPTION);
			actionTypes.add(HideShowAction.ACTION_TYPE_DESCRIPTION);
			actionTypes.add(LaunchAction.ACTION_TYPE_DESCRIPTION);
			actionTypes.add(URLAction.ACTION_TYPE_DESCRIPTION);
			actionTypes.add(ResetForm.ACTION_TYPE_DESCRIPTION);
			actionTypes.add(JSAction.ACTION_TYPE_DESCRIPTION);
			actionTypes.add(SubmitFormAction.ACTION_TYPE_DESCRIPTION);
			actionTypes.add(SetOCGState.ACTION_TYPE_DESCRIPTION);
			actionTypes.add(NamedAction.ACTION_TYPE_DESCRIPTION);
		}
		form.getActionCombo().setModel(new DefaultComboBoxModel(actionTypes));
	}
	
	/**
	 * triggerData holds the stored trigger keys and triggerNames the localized labels at the same
	 * positions; LabelRenderer shows the label for each key, so the two vectors must stay in step.
	 */
	private void populateTriggers(String currentTrigger, int trigger, Vector<String> existingTriggers) {
		Vector triggerData = new Vector();
		Vector triggerNames = new Vector();
		if (trigger == TRIGGER_MOUSE) {
			triggerData.add(TriggerActions.MOUSE_UP);
			triggerData.add(TriggerActions.MOUSE_DOWN);
			triggerData.add(TriggerActions.MOUSE_ENTERED);
			triggerData.add(TriggerActions.MOUSE_EXITED);
			triggerData.add(TriggerActions.BLUR);
			triggerData.add(TriggerActions.FOCUS);
			
			triggerNames.add(Messages.getString("MouseUp")); //$NON-NLS-1$
			triggerNames.add(Messages.getString("MouseDown")); //$NON-NLS-1$
			triggerNames.add(Messages.getString("MouseEntered")); //$NON-NLS-1$
			triggerNames.add(Messages.getString("MouseExited")); //$NON-NLS-1$
			triggerNames.add(Messages.getString("MouseBlur")); //$NON-NLS-1$
			triggerNames.add(Messages.getString("MouseFocus")); //$NON-NLS-1$
		} else if (trigger == TRIGGER_PAGE) {
			triggerData.add(TriggerActions.PAGE_OPEN);
			triggerData.add(TriggerActions.PAGE_CLOSE);
			
			triggerNames.add(LocalizedStrings.getString("Open")); //$NON-NLS-1$
			triggerNames.add(LocalizedStrings.getString("Close")) ; //$NON-NLS-1$
			
			form.getEventLabel().setText(LocalizedStrings.getString("Page") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (trigger == TRIGGER_DOCUMENT) {
			// A document event already in existingTriggers is left out unless the current-trigger
			// check on the same line lets it through.
			if ((!existingTriggers.contains("OpenAction")) || currentTrigger == "OpenAction") { //$NON-NLS-1$ //$NON-NLS-2$
				triggerData.add("OpenAction"); //$NON-NLS-1$
				triggerNames.add(LocalizedStrings.getString("Open")); //$NON-NLS-1$
			}
			
			if ((!existingTriggers.contains(TriggerActions.DOC_CLOSE)) || currentTrigger == TriggerActions.DOC_CLOSE) {
				triggerData.add(TriggerActions.DOC_CLOSE);
				triggerNames.add(LocalizedStrings.getString("Close")); //$NON-NLS-1$
			}
			
			if ((!existingTriggers.contains(TriggerActions.DOC_WILL_SAVE)) || currentTrigger == TriggerActions.DOC_WILL_SAVE) {
				triggerData.add(TriggerActions.DOC_WILL_SAVE);
				triggerNames.add(Messages.getString("BeforeSave")); //$NON-NLS-1$
			}
			
			if ((!existingTriggers.contains(TriggerActions.DOC_DID_SAVE)) || currentTrigger == TriggerActions.DOC_DID_SAVE) {
				triggerData.add(TriggerActions.DOC_DID_SAVE);
				triggerNames.add(Messages.getString("AfterSave")); //$NON-NLS-1$
			}
			
			if ((!existingTriggers.contains(TriggerActions.DOC_WILL_PRINT)) || currentTrigger == TriggerActions.DOC_WILL_PRINT) {
				triggerData.add(TriggerActions.DOC_WILL_PRINT);
				triggerNames.add(Messages.getString("BeforePrint")); //$NON-NLS-1$
			}
			
			if ((!existingTriggers.contains(TriggerActions.DOC_DID_PRINT)) || currentTrigger == TriggerActions.DOC_DID_PRINT) {
				triggerData.add(TriggerActions.DOC_DID_PRINT);
				triggerNames.add(Messages.getString("AfterPrint")); //$NON-NLS-1$
			}
		}
			
		form.getEventCombo().setModel(new DefaultComboBoxModel(triggerData));
		form.getEventCombo().setRenderer(new LabelRenderer(triggerData, triggerNames));
		
		// A null trigger leaves the combo on the model's first entry, which DefaultComboBoxModel
		// selects when it is built from a vector.
		if (currentTrigger != null) {
			form.getEventCombo().setSelectedItem(currentTrigger);
		}
		form.getEventCombo().setVisible(true);
		form.getEventLabel().setVisible(true);
		form.getActionLabel().setVisible(true);	
	}
	
	public Action getAction() {
		return action;
	}
	
	/**
	 * Returns the selected key, not its label; with TRIGGER_NONE the combo was not filled by this
	 * class.
	 */
	public String getTriggerType() {
		return PdfUtil.asString(form.getEventCombo().getSelectedItem());
	}
	
	/**
	 * Builds a fresh action of the type in the action combo, reading only that type's card and
	 * ignoring the other cards; a type matched by no branch leaves the previous action in place.
	 */
	private void applyFormToAction() {
		String actionName = PdfUtil.asString(form.getActionCombo().getSelectedItem());
		
		if (PdfUtil.isEqual(actionName, GotoPageAction.ACTION_TYPE_DESCRIPTION)) {
    		if (form.getDestinationRadio().isSelected()) {
    			// A destination that is not in the document was shown with the not-available
    			// suffix. Stripping the suffix restores the plain name before the action is built.
    			action = new GotoPageAction(form.getDestinationCombo().getSelectedItem().toString().replace(NOT_AVAILABLE_TEXT, "")); //$NON-NLS-1$
    		} else {
    			int page = PdfUtil.toInt(form.getPageNumberField().getValue());
    			// The zoom combo's items are the Integer mode codes from setupZoomCombo, so this
    			// cast holds.
    			int zoom = ((Integer) form.getZoomCombo().getSelectedItem()).intValue();
    			
    			// The page field is 1-based and getIPage is 0-based, so page 1 maps to index 0.
    			action = new GotoPageAction(document.getIPage(page - 1), zoom);
    			if (zoom == 4) {
    				// Zoom mode 4 is the "custom" entry in the zoom combo. Only that mode carries
    				// an explicit scale, taken from the percent field, so 150 becomes 1.5.
    				double scale = (double) PdfUtil.toInt(form.getPercentField().getText())/100;
    				((GotoPageAction) action).setScale(scale);
    			}
    		}
    	} else if (PdfUtil.isEqual(actionName, GotoPageRemoteAction.ACTION_TYPE_DESCRIPTION)) {
    		int remotePage = PdfUtil.toInt(form.getRemotePageField().getValue());
    		// The typed path is passed through FileUtil.getRelativePath with documentFile before
    		// it is stored.
    		String destDocumentPath = FileUtil.getRelativePath(form.getRemoteFileField().getText(), documentFile);
    		
    		GotoPageRemoteAction gpra;
	    		
    		if (form.getRemoteDestinationRadio().isSelected()) {
    			gpra = new GotoPageRemoteAction(destDocumentPath, form.getRemoteDestinationCombo().getSelectedItem().toString().replace(NOT_AVAILABLE_TEXT, ""));     		    			 //$NON-NLS-1$
    		} else {
    			gpra = new GotoPageRemoteAction(destDocumentPath, remotePage);
    		}
    		// Only the new-window radio is read; any other choice counts as the existing window.
    		gpra.setNewWindow(form.getNewWindowRadio().isSelected());
    		action = gpra;
    	} else if (PdfUtil.isEqual(actionName, URLAction.ACTION_TYPE_DESCRIPTION)) {
    		// The web link text is stored as typed, with none of the URL parsing that submit
    		// actions get.
    		String url = form.getUrlField().getText();
    		action = new URLAction(url);
    	} else if (PdfUtil.isEqual(actionName, LaunchAction.ACTION_TYPE_DESCRIPTION)) {
    		String openFilePath = FileUtil.getRelativePath(form.getOpenFileField().getText(), documentFile);
    		
    		LaunchAction la = new LaunchAction(openFilePath);
    		la.setNewWindow(form.getOpenNewWindowRadio().isSelected());
    		action = la;
    	} else if (PdfUtil.isEqual(actionName, HideShowAction.ACTION_TYPE_DESCRIPTION)) {
    		Vector fieldNames = new Vector();
    		
    		// getSelectedValues gives the selected names in ascending list order.
    		for (int i = 0; i < form.getHideShowList().getSelectedValues().length; i++) {
    			fieldNames.add((String) form.getHideShowList().getSelectedValues()[i]);
    		}
    		// The hide radio sets the flag; when it is not selected the action shows the fields.
    		action = new HideShowAction(fieldNames, form.getHideRadio().isSelected());
    	} else if (PdfUtil.isEqual(actionName, ResetForm.ACTION_TYPE_DESCRIPTION)) {
    		action = new ResetForm();
    		
    		// With "all fields" checked, no field list and no flags are set, so the action resets
    		// everything.
    		if (!form.getResetAllFieldsCheckBox().isSelected()) {
    			List fieldNames = new Vector();
    		
    			// Example: with fields A, B and C and only B selected, the stored list is A and C
    			// with flag 1, so A and C are excluded and only B is reset.
    			for (int i = 0; i < form.getResetFieldList().getModel().getSize(); i++) {
    				if (!form.getResetFieldList().getSelectionModel().isSelectedIndex(i)) {
    					fieldNames.add((String) form.getResetFieldList().getModel().getElementAt(i));
    				}
    			}
    	
    			((ResetForm) action).setFields(fieldNames);
    			((ResetForm) action).setFlags(1);
    		}
    	} else if (PdfUtil.isEqual(actionName, JSAction.ACTION_TYPE_DESCRIPTION)) {
    		action = new JSAction(form.getJavaScriptArea().getText());
    	} else if (PdfUtil.isEqual(actionName, SubmitFormAction.ACTION_TYPE_DESCRIPTION)) {
    		List fieldNames = null;
    		// Each export radio adds its bit and FDF adds none. Example: XFDF with exclude and
    		// empty fields gives 32 | 2 | 1 = 35.
    		int flags = 0;
    		
    		// Determine the flags
    		flags |= form.getXfdfRadio().isSelected() ? 32 : 0;
    		flags |= form.getHtmlRadio().isSelected() ? 4 : 0;
    		flags |= form.getPdfRadio().isSelected() ? 256 : 0;
    		
    		// A PDF submit, or one that sends all fields, carries no field list and no
    		// include/exclude or empty-field bits. Leaving fieldNames null is how "all fields"
    		// reaches loadAction.
    		if (!form.getPdfRadio().isSelected() && !form.getSubmitAllFieldsCheckBox().isSelected()) {
    			flags |= form.getSendEmptyFieldsCheckBox().isSelected() ? 2 : 0;
    			flags |= form.getExcludeRadio().isSelected() ? 1 : 0;
    			
    			// Fill the Vector with the selected fieldNames
    			fieldNames = new Vector();
    			
    			for (int i = 0; i < form.getSubmitFieldList().getSelectedValues().length; i++) {
    				fieldNames.add((String) form.getSubmitFieldList().getSelectedValues()[i]);
    			}
    		}

    		// An empty URL, or one already marked invalid, skips parsing and stores the invalid
    		// marker as a string.
    		if (!PdfUtil.isEmpty(form.getSubmitUrlField().getText()) && !PdfUtil.isEqual(form.getSubmitUrlField().getText(), "-" + LocalizedStrings.getString("InvalidURL"))) { //$NON-NLS-1$ //$NON-NLS-2$
    			// Create the action
    			try {
					action = new SubmitFormAction(new URL(form.getSubmitUrlField().getText()), flags);
					
					if (fieldNames != null) {
						((SubmitFormAction) action).setFields(fieldNames);
					}
				} catch (MalformedURLException e) {
					try {
						URL urlWithoutSlashes = new URL("http://" + form.getSubmitUrlField().getText()); //$NON-NLS-1$
						action = new SubmitFormAction(urlWithoutSlashes, flags);
						
						if (fieldNames != null) {
							((SubmitFormAction) action).setFields(fieldNames);
						}
					} catch (MalformedURLException e1) {
						// When even the http retry fails, the text is kept with the invalid-URL
						// suffix. The user's input is not lost, and loadAction shows it back from
						// the URL string.
						action = new SubmitFormAction(form.getSubmitUrlField().getText() + "-" + LocalizedStrings.getString("InvalidURL"), flags); //$NON-NLS-1$ //$NON-NLS-2$
						
						if (fieldNames != null) {
							((SubmitFormAction) action).setFields(fieldNames);
						}
					}
				}
    		} else {
				// The empty or already-marked case stores only the marker text, with the flags and
				// field list built above.
				action = new SubmitFormAction("-" + LocalizedStrings.getString("InvalidURL"), flags); //$NON-NLS-1$ //$NON-NLS-2$
				
				if (fieldNames != null) {
					((SubmitFormAction) action).setFields(fieldNames);
				}
    		}
    	} else if (PdfUtil.isEqual(actionName, SetOCGState.ACTION_TYPE_DESCRIPTION)) {
    		// The "current visibility" choice records every layer's state at save time. Visible
    		// layers go in an ON sequence and hidden layers in an OFF sequence. An empty group
    		// adds no sequence.
    		if (form.getUseCurrentVisibilityRadio().isSelected()) {
    			Vector onLayerList = new Vector();
    			Vector offLayerList = new Vector();
    			
    			for (int i = 0; i < document.getLayerCount(); i++) {
    				Layer layer = document.getLayer(i);
    				
    				if (layer.isVisible()) {
    					onLayerList.add(layer);
    				} else {
    					offLayerList.add(layer);
    				}
    			}
    			
    			// Example: layer A visible and layer B hidden give two sequences, ON with A and
    			// then OFF with B. loadAction later sees two sequences and selects current
    			// visibility.
    			Vector s = new Vector();
    			if (onLayerList.size() > 0) {
    				s.add(new SetOCGState.Sequence(SetOCGState.OCG_ACTION_ON, onLayerList));
    			}
    			
    			if (offLayerList.size() > 0) {
    				s.add(new SetOCGState.Sequence(SetOCGState.OCG_ACTION_OFF, offLayerList));
    			}
    			
    			action = new SetOCGState(s);
    		} else {
	    		// The selected layers come in list order, and an empty selection still builds one
	    		// sequence with no layers.
	    		List layerChanges = Arrays.asList(form.getLayerList().getSelectedValues());
	    		// The selected show/hide/toggle radio's action command is parsed as an int and
	    		// used as the OCG action code. Each of those radios' commands must therefore be a
	    		// numeric string.
	    		int action2 = Integer.parseInt(form.getButtonGroup().getSelection().getActionCommand());
	    		
	    		SetOCGState.Sequence s = new SetOCGState.Sequence(action2, new Vector(layerChanges));
	    		Vector slist = new Vector();
	    		slist.add(s);
	    		
	    		action = new SetOCGState(slist);
    		}
    	} else if (PdfUtil.isEqual(actionName, NamedAction.ACTION_TYPE_DESCRIPTION)) {
    		// The name stored is the string form of the selected list entry.
    		action = new NamedAction(form.getNamedActionList().getSelectedValue().toString());
    	}
	}
	
	/**
	 * Turns a stored path into one a file chooser can start from. A relative path is resolved
	 * against the current document's file. An empty path gives null, and so does a failure, after
	 * an error message is shown.
	 */
	private String resolveFilePath(String filePath) {
	    String resolvedPath = null;

	    try {
            if (PdfUtil.isEmpty(filePath)) {
                return resolvedPath;
            }
            
			// Resolve the file name against this document so we can point
			// the dialog box to the right starting location.
	    	File file = new File(filePath);
			if (!file.isAbsolute()) {
				// A relative path is resolved against the document's folder; with no document
				// file, the parent passed is null.
				resolvedPath = FileUtil.resolvePath(filePath, documentFile != null ? documentFile.getParent() : null);
			} else {
				resolvedPath = filePath;
			}
		} catch (Exception e) {
			MessageDialog.showErrorWithException(this.form, Messages.getString("Browse"), e.getMessage(), e); //$NON-NLS-1$
		}

	    return resolvedPath;
	}
	
	/**
	 * Fills the controls from an existing action and then shows its panel. It runs after the
	 * field, layer, destination and zoom lists are populated, because it selects entries inside
	 * them.
	 */
	private void loadAction(Action action) {
		// setSelectedItem fires ADD_COMMAND, so the card switches here as well as in the final
		// showActionPanel call.
		String actionType = action.getActionTypeDesc();
		
		form.getActionCombo().setSelectedItem(actionType);
		
		if (PdfUtil.isEqual(actionType, GotoPageAction.ACTION_TYPE_DESCRIPTION)) {
			GotoPageAction gpa = (GotoPageAction) action;
			// A named destination takes precedence: with a name, the page, zoom and percent fields
			// are not touched.
			if (gpa.getDestinationName() != null) {
				form.getDestinationCombo().setSelectedItem(gpa.getDestinationName());
				
				// When setSelectedItem finds no match, the selection stays as it was. A named
				// destination missing from this document is then added with the not-available
				// suffix so the stored name is still shown.
				if (!PdfUtil.isEqual(form.getDestinationCombo().getSelectedItem(), gpa.getDestinationName())) {
					form.getDestinationCombo().addItem(gpa.getDestinationName()+ NOT_AVAILABLE_TEXT);
					form.getDestinationCombo().setSelectedItem(gpa.getDestinationName() + NOT_AVAILABLE_TEXT);
				}
				
				// doClick, not setSelected, is used so the CHANGE_PAGE_DEST handler runs and
				// enables the matching controls.
				form.getDestinationRadio().doClick();
			} else {
				// Selecting the mode also fires TOGGLE_ZOOM, whose handler enables the percent
				// field only for mode 4.
				form.getZoomCombo().setSelectedItem(new Integer(gpa.getZoomMode()));
				
				// A negative page index means the page is not resolved, so the field is left empty
				// instead of showing 0.
				form.getPageNumberField().setValue(gpa.getPage().getPageIndex() >= 0 ? new Integer(gpa.getPage().getPageIndex() + 1) : null);
				// Example: a stored scale of 1.5 becomes 150, and 0.004 truncates to 0 and is then
				// shown as 100.
				int scale = (int) (gpa.getScale() * 100);
				// A stored scale of 0 or below would leave the custom percent unusable, so 100% is
				// used in its place.
				if (scale <= 0) {
					scale = 100;
				}
				form.getPercentField().setText(Integer.toString(scale));
			}
		} else if (PdfUtil.isEqual(actionType, GotoPageRemoteAction.ACTION_TYPE_DESCRIPTION)) {
			final GotoPageRemoteAction gpra = (GotoPageRemoteAction) action;
			form.getRemotePageField().setValue(new Integer(gpra.getPageNumber()));
			// The page and file name are shown as stored; a relative name is resolved only when
			// the destinations are read.
			form.getRemoteFileField().setText(gpra.getFileName());
			
			if (gpra.isNewWindow()) {
				form.getNewWindowRadio().setSelected(true);
			} else {
				form.getExistingWindowRadio().setSelected(true);
			}
			
			// Opening the remote file to list its destinations is deferred until later on the
			// event thread, after the dialog is built.
			SwingUtilities.invokeLater(new Runnable() {
			
				@Override
				public void run() {
					Vector destinations = null;
					try {
						// A load failure leaves destinations null, which is handled as if the file
						// had no names.
						PdfResources dests = new PdfResources(resolveFilePath(gpra.getFileName()), viewer);
						destinations = dests.getDestinationNames();
					} catch (PDFException e) {
						DebugLog.log(e);
					}
					
					// The destination radio stays enabled when the action already names a
					// destination, even if the remote file gives no names. The stored name can
					// then still be shown as not available.
					form.getRemoteDestinationRadio().setEnabled(gpra.getDestinationName() != null || !(destinations == null || destinations.size() == 0));
	
					if (form.getRemoteDestinationRadio().isEnabled()) {
						if (destinations == null) {
							destinations = new Vector();
						}
						// Names are sorted case-insensitively. Names that differ only in case are
						// ordered by the negated exact comparison.
						Collections.sort(destinations, new Comparator() {
							public int compare(Object object1, Object object2) {
								int i = PdfUtil.compareIgnoreCase(object1.toString(), object2.toString());
								return (i == 0) ? -PdfUtil.compareExact(object1.toString(), object2.toString()) : i;
							}
						});
						
						form.getRemoteDestinationCombo().setModel(new DefaultComboBoxModel(destinations));
						
						if (gpra.getDestinationName() != null) {
							form.getRemoteDestinationCombo().setSelectedItem(gpra.getDestinationName());
							
							if (!PdfUtil.isEqual(form.getRemoteDestinationCombo().getSelectedItem(), gpra.getDestinationName())) {
								form.getRemoteDestinationCombo().addItem(gpra.getDestinationName() + NOT_AVAILABLE_TEXT);
								form.getRemoteDestinationCombo().setSelectedItem(gpra.getDestinationName() + NOT_AVAILABLE_TEXT);
							}
							
							// doClick fires CHANGE_PAGE_DEST, so the remote destination combo is
							// enabled and the remote page field follows its own radio.
							form.getRemoteDestinationRadio().doClick();
						}
					} else {
						form.getRemoteDestinationCombo().removeAllItems();
						// The combo is left with NO_DESTINATIONS as its only item.
						form.getRemoteDestinationCombo().addItem(ActionDialog.NO_DESTINATIONS);
					}										
				}
			});
		} else if (PdfUtil.isEqual(actionType, URLAction.ACTION_TYPE_DESCRIPTION)) {
			URLAction ua = (URLAction) action;
			form.getUrlField().setText(ua.getURL());
		} else if (PdfUtil.isEqual(actionType, LaunchAction.ACTION_TYPE_DESCRIPTION)) {
			LaunchAction la = (LaunchAction) action;
			form.getOpenFileField().setText(la.getFileName());
			
			if (la.isNewWindow()) {
    			form.getOpenNewWindowRadio().setSelected(true);
    		} else {
    			form.getOpenExistingWindowRadio().setSelected(true);
    		}
		} else if (PdfUtil.isEqual(actionType, HideShowAction.ACTION_TYPE_DESCRIPTION)) {
			HideShowAction hsa = (HideShowAction) action;
			
			form.getHideRadio().setSelected(hsa.isHide());
			form.getShowRadio().setSelected(!hsa.isHide());
				
			if (hsa.getFieldNames() != null) {
				for (int i = 0; i < hsa.getFieldNames().size(); i++) {
					// Each stored name is looked up in the shared field model; a name no longer in
					// the form gives -1.
					int index = ((DefaultListModel) form.getHideShowList().getModel()).indexOf(hsa.getFieldNames().get(i));
					form.getHideShowList().addSelectionInterval(index, index);	
				}
			}
		} else if (PdfUtil.isEqual(actionType, ResetForm.ACTION_TYPE_DESCRIPTION)) {
			ResetForm rsa = (ResetForm) action;
			
			// No field list is read as "reset all", whatever the flags. With bit 1 set and a field
			// list, the fields are excluded ones. The code selects everything first and then
			// toggles each listed field, so the list shows the fields that will be reset.
			if (rsa.getFields() == null || rsa.getFields().size() == 0) {
				form.getResetAllFieldsCheckBox().setSelected(true);
			} else {
				form.getResetAllFieldsCheckBox().setSelected(false);
				
				if ((rsa.getFlags() & 1) != 0) {
					form.getResetFieldList().setSelectionInterval(0, form.getResetFieldList().getModel().getSize() - 1);
				}
				
				if (rsa.getFields() != null) {
					for (int i = 0; i < rsa.getFields().size(); i++) {
						try {
							// indexOf returns -1 for a field no longer in the form. The exception
							// from that index is caught so the other fields still load.
							int index = ((DefaultListModel) form.getResetFieldList().getModel()).indexOf(rsa.getFields().get(i));
							
							if (form.getResetFieldList().getSelectionModel().isSelectedIndex(index)) {
								form.getResetFieldList().removeSelectionInterval(index, index);
							} else {
								form.getResetFieldList().addSelectionInterval(index, index);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else if (PdfUtil.isEqual(actionType, JSAction.ACTION_TYPE_DESCRIPTION)) {
			JSAction jsa = (JSAction) action;
			
			try {
				// Any exception while reading the script is swallowed, and the area keeps what it
				// had.
				form.getJavaScriptArea().setText(jsa.getJavascript());
			} catch (Exception e) { }
		} else if (PdfUtil.isEqual(actionType, SubmitFormAction.ACTION_TYPE_DESCRIPTION)) {
			SubmitFormAction sfa = (SubmitFormAction) action;
			
			int flags = sfa.getFlags();
			// The parsed URL is used when there is one; the raw string covers text that
			// applyFormToAction stored with the invalid marker.
			form.getSubmitUrlField().setText(sfa.getSubmitURL() != null ? sfa.getSubmitURL().toString() : sfa.getSubmitURLString());
			
			// Example: flags 35 (32 | 2 | 1) select XFDF, exclude and send empty fields.
			form.getXfdfRadio().setSelected((flags & 0x20) != 0);
			form.getHtmlRadio().setSelected((flags & 4) != 0);
			
			// doClick fires CHANGE_EXPORT so that PDF mode disables the field-selection controls.
			if ((flags & 0x100) != 0) {
				form.getPdfRadio().doClick();
			}
			
			// A null field list is what applyFormToAction writes for "all fields" and PDF submits.
			form.getSubmitAllFieldsCheckBox().setSelected(sfa.getFields() == null);
			
			form.getExcludeRadio().setSelected((flags & 1) != 0);
			form.getSendEmptyFieldsCheckBox().setSelected((flags & 2) != 0);
			
			if (sfa.getFields() != null) {
				for (int i = 0; i < sfa.getFields().size(); i++) {
					try {
						int index = ((DefaultListModel) form.getSubmitFieldList().getModel()).indexOf(sfa.getFields().get(i));
						form.getSubmitFieldList().addSelectionInterval(index, index);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (PdfUtil.isEqual(actionType, SetOCGState.ACTION_TYPE_DESCRIPTION)) {
			List sequenceList = ((SetOCGState) action).getSequenceList();
			// Only a single sequence maps onto the show/hide/toggle controls. Any other count,
			// such as the ON plus OFF pair saved from current visibility, is shown as "use current
			// visibility".
			if (sequenceList.size() == 1) {
				form.getOtherVisibilityRadio().setSelected(true);
				
				SetOCGState.Sequence sequence = (SetOCGState.Sequence) sequenceList.get(0);
				int action2 = sequence.getOCGAction();
				if (action2 == SetOCGState.OCG_ACTION_ON) {
					form.getLayerShowRadio().setSelected(true);
				} else if (action2 == SetOCGState.OCG_ACTION_OFF) {
					form.getLayerHideRadio().setSelected(true);
				} else if (action2 == SetOCGState.OCG_ACTION_TOGGLE) {
					form.getLayerToggleRadio().setSelected(true);
				}
				
				DefaultListModel model = (DefaultListModel) form.getLayerList().getModel();
				
				List layerList = sequence.getLayerList();
				// Slots for layers not found in the model stay 0.
				int[] indices = new int[layerList.size()];
				
				int ci = 0;
				
				for (int i = 0; i < layerList.size(); i++) {
					Layer l = (Layer) layerList.get(i);
					for (int j = 0; j < model.size(); j++) {
						// Layers are matched with equals, and each match fills the next slot of
						// indices from the front.
						if (model.getElementAt(j).equals(l)) {
							indices[ci] = j;
							ci++;
						}
					}
				}
				
				form.getLayerList().setSelectedIndices(indices);
			} else {
				form.getUseCurrentVisibilityRadio().setSelected(true);
			}
		} else if (PdfUtil.isEqual(actionType, NamedAction.ACTION_TYPE_DESCRIPTION)) {
			NamedAction na = (NamedAction) action;
			// setSelectedValue with true also scrolls the list so the chosen name is visible.
			form.getNamedActionList().setSelectedValue(na.getActionName(), true);
		}
		
		// Called even though the combo event already switched cards, so that the focus moves and
		// the zoom and layer controls reflect the loaded values.
		showActionPanel(actionType);
	}
	
	/**
	 * Null entries in the field list are skipped, and a document without an AcroForm leaves all
	 * three lists empty.
	 */
	private void populateFieldLists() {
		DefaultListModel model = new DefaultListModel();
		
		if (document.getAcroForm() != null) {
			Vector fields = document.getAcroForm().getFieldList();
			
			for (int i = 0; i < fields.size(); i++) {
				FormField field = (FormField) fields.get(i);
				
				if (field != null) {
					model.addElement(field.getFullFieldName());
				}
			}
		}
    		
		// All three lists share one model, so they always list the same full field names in the
		// same order.
		form.getHideShowList().setModel(model);
		form.getSubmitFieldList().setModel(model);
		form.getResetFieldList().setModel(model);
	}
	
	/**
	 * The order of zoom mode codes matches the label order. Mode 4 is custom and mode 0 is no
	 * change.
	 */
	public static void setupZoomCombo(JComboBox form) {
		// Add the zoom modes to the zoom combo box
		Vector comboModes = new Vector();
		// Custom comes first, and DefaultComboBoxModel selects the first item, so the combo starts
		// on mode 4 until loadAction selects another.
		comboModes.add(new Integer(4));
		comboModes.add(new Integer(1));
		comboModes.add(new Integer(2));
		comboModes.add(new Integer(3));
		comboModes.add(new Integer(0));
		
		Vector comboModeValues = new Vector();
		comboModeValues.add(LocalizedStrings.getString("ZoomCustom")); //$NON-NLS-1$
		comboModeValues.add(LocalizedStrings.getString("ZoomFitPage")); //$NON-NLS-1$
		comboModeValues.add(LocalizedStrings.getString("ZoomFitWidth")); //$NON-NLS-1$
		comboModeValues.add(LocalizedStrings.getString("ZoomFitHeight")); //$NON-NLS-1$
		comboModeValues.add(LocalizedStrings.getString("ZoomNoChange")); //$NON-NLS-1$
		
		DefaultComboBoxModel defaultModel = new DefaultComboBoxModel(comboModes);
		// LabelRenderer pairs the two vectors by position, so a code and its label must be added
		// at the same index.
		LabelRenderer renderer = new LabelRenderer(comboModes, comboModeValues);
		
		form.setModel(defaultModel);
		form.setRenderer(renderer);
	}
	
	private void populateDestinations() {
		Vector destinations = null;
		
		try {
			// The cast fails when the document is not a PdfResources. The exception is logged and
			// destinations stay null, which disables the destination radio.
			PdfResources dests = (PdfResources) document;
			destinations = dests.getDestinationNames();
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		// An empty name list also disables the radio and leaves the destination combo unfilled.
		form.getDestinationRadio().setEnabled(!(destinations == null || destinations.size() == 0));
		
		if (form.getDestinationRadio().isEnabled()) {
			// The same order as the remote lists: case-insensitive, with ties broken by the
			// negated exact compare.
			Collections.sort(destinations, new Comparator() {
				public int compare(Object object1, Object object2) {
					int i = PdfUtil.compareIgnoreCase(object1.toString(), object2.toString());
					return (i == 0) ? -PdfUtil.compareExact(object1.toString(), object2.toString()) : i;
				}
			});
			
			form.getDestinationCombo().setModel(new DefaultComboBoxModel(destinations));
		}
	}
	
	/**
	 * The Layer objects themselves go into the model, so loadAction can match them with equals and
	 * applyFormToAction can put the selected ones straight into a sequence.
	 */
	private void populateLayers() {
		DefaultListModel model = new DefaultListModel();
		
		for (int i = 0; i < document.getLayerCount(); i++) {
			model.addElement(document.getLayer(i));
		}
		form.getLayerList().setModel(model);
	}
	
	private void populateNamedActions() {
		DefaultListModel model = new DefaultListModel();
		// The names come from NamedAction in its own order; the list is not sorted.
		Vector nameList = NamedAction.getNameList();
		
		for (int i = 0; i < nameList.size(); i++) {
			model.addElement(nameList.get(i));
		}
		
		form.getNamedActionList().setModel(model);		
	}
	
	/**
	 * A type matched by no branch shows the blank card. Only the go-to-page and layer cards
	 * refresh dependent controls here; the other cards rely on their own handlers.
	 */
	private void showActionPanel(String actionType) {
		CardLayout cardLayout = (CardLayout) form.getCardPanel().getLayout();
		
		if (PdfUtil.isEqual(actionType, GotoPageAction.ACTION_TYPE_DESCRIPTION)) {
    		cardLayout.show(form.getCardPanel(), form.getGoToPagePanel().getName());
    		updateZoomField();
    		// The first field of each card with a text entry takes the focus, so the user can type
    		// at once.
    		form.getPageNumberField().grabFocus();
    	} else if (PdfUtil.isEqual(actionType, GotoPageRemoteAction.ACTION_TYPE_DESCRIPTION)) {
    		cardLayout.show(form.getCardPanel(), form.getGoToRemotePanel().getName());
    		form.getRemotePageField().grabFocus();
    	} else if (PdfUtil.isEqual(actionType, URLAction.ACTION_TYPE_DESCRIPTION)) {
    		cardLayout.show(form.getCardPanel(), form.getWebLinkPanel().getName());
    		form.getUrlField().grabFocus();
    	} else if (PdfUtil.isEqual(actionType, LaunchAction.ACTION_TYPE_DESCRIPTION)) {
    		cardLayout.show(form.getCardPanel(), form.getOpenFilePanel().getName());
    		form.getOpenFileField().grabFocus();
    	} else if (PdfUtil.isEqual(actionType, HideShowAction.ACTION_TYPE_DESCRIPTION)) {
    		cardLayout.show(form.getCardPanel(), form.getHideShowPanel().getName());
    		form.getHideRadio().grabFocus();
    	} else if (PdfUtil.isEqual(actionType, ResetForm.ACTION_TYPE_DESCRIPTION)) {
    		cardLayout.show(form.getCardPanel(), form.getResetFormPanel().getName());
    	} else if (PdfUtil.isEqual(actionType, JSAction.ACTION_TYPE_DESCRIPTION)) {
    		cardLayout.show(form.getCardPanel(), form.getJavaScriptPanel().getName());
    	} else if (PdfUtil.isEqual(actionType, SubmitFormAction.ACTION_TYPE_DESCRIPTION)) {
    		cardLayout.show(form.getCardPanel(), form.getSubmitFormPanel().getName());
    	} else if (PdfUtil.isEqual(actionType, SetOCGState.ACTION_TYPE_DESCRIPTION)) {
    		cardLayout.show(form.getCardPanel(), form.getSetLayerPanel().getName());
    		updateLayerControls();
    	} else if (PdfUtil.isEqual(actionType, NamedAction.ACTION_TYPE_DESCRIPTION)) {
    		cardLayout.show(form.getCardPanel(), form.getNamedActionPanel().getName());
    	} else {
    		cardLayout.show(form.getCardPanel(), form.getBlankPanel().getName());
    	}

	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Commands are compared by reference. This works because each control was given one of the
		// constant strings above.
		if (e.getActionCommand() == SAVE_COMMAND) {
            // applyFormToAction runs before dispose, while the controls can still be read.
            applyFormToAction();
        	result = RESULT_SAVED;
        	// The result set just above is the value that showDialog returns.
        	form.dispose();
            return;
        } else if (e.getActionCommand() == CANCEL_COMMAND) {
        	result = RESULT_CANCELLED;
        	form.dispose();
        	return;
        } else if (e.getActionCommand() == ADD_COMMAND) {
        	showActionPanel(PdfUtil.asString(form.getActionCombo().getSelectedItem()));
        } else if (e.getActionCommand() == CHANGE_EXPORT_COMMAND) {
        	// Example: with PDF chosen, all-fields is disabled, and so are include, exclude, empty
        	// fields and the list, whatever all-fields shows.
        	form.getSubmitAllFieldsCheckBox().setEnabled(!form.getPdfRadio().isSelected());
        	form.getIncludeRadio().setEnabled(!form.getPdfRadio().isSelected() && !form.getSubmitAllFieldsCheckBox().isSelected());
        	form.getExcludeRadio().setEnabled(!form.getPdfRadio().isSelected() && !form.getSubmitAllFieldsCheckBox().isSelected());
        	form.getSendEmptyFieldsCheckBox().setEnabled(!form.getPdfRadio().isSelected() && !form.getSubmitAllFieldsCheckBox().isSelected());
        	form.getSubmitFieldList().setEnabled(!form.getPdfRadio().isSelected() && !form.getSubmitAllFieldsCheckBox().isSelected());
        } else if (e.getActionCommand() == CHANGE_PAGE_DEST_COMMAND) {
        	// Each control follows its own radio; since both panels' radios share this command, a
        	// click in one panel also refreshes the other.
        	form.getPageNumberField().setEnabled(form.getPageRadio().isSelected());
        	form.getZoomCombo().setEnabled(form.getPageRadio().isSelected());
        	form.getPercentField().setEnabled(form.getPageRadio().isSelected());
        	form.getSetVisuallyButton().setEnabled(form.getPageRadio().isSelected());
        	form.getDestinationCombo().setEnabled(form.getDestinationRadio().isSelected());
        	form.getRemotePageField().setEnabled(form.getRemotePageRadio().isSelected());
        	form.getRemoteDestinationCombo().setEnabled(form.getRemoteDestinationRadio().isSelected());
        } else if (e.getActionCommand() == BROWSE_FILE_COMMAND) {
        	// A single browse command serves two panels. The visible card decides which path field
        	// receives the chosen file.
        	if (form.getOpenFilePanel().isVisible()) {
        		// The chooser starts from the resolved current path, and a null result leaves the
        		// field unchanged.
        		String file = FileDialogs.chooseFile(form, resolveFilePath(form.getOpenFileField().getText()), true, FileDialogs.OPEN_FILE, null, null);
        		
        		if (file != null) {
        			form.getOpenFileField().setText(file);
        		}
        	} else if (form.getGoToRemotePanel().isVisible()) {
        		// Remote targets are filtered to the pdf extension.
        		String file = FileDialogs.chooseFile(form, resolveFilePath(form.getRemoteFileField().getText()), true, FileDialogs.OPEN_FILE, new String[]{"pdf"}, null); //$NON-NLS-1$
        		
        		if (file != null) {
        			form.getRemoteFileField().setText(file);
        			
        			Vector destinations = null;
        			
        			try {
        				// The chosen file is loaded at once to list its named destinations. A load
        				// failure is logged and treated as having none.
        				PdfResources dests = new PdfResources(file, viewer);
        				destinations = dests.getDestinationNames();
        			} catch (PDFException ex) {
        				DebugLog.log(ex);
        			}
        			
        			// The destination combo is rebuilt for each chosen file; with no names it
        			// holds only NO_DESTINATIONS.
        			form.getRemoteDestinationRadio().setEnabled(!(destinations == null || destinations.size() == 0));
    				
    				if (form.getRemoteDestinationRadio().isEnabled()) {
    					Collections.sort(destinations, new Comparator() {
    						public int compare(Object object1, Object object2) {
    							int i = PdfUtil.compareIgnoreCase(object1.toString(), object2.toString());
    							return (i == 0) ? -PdfUtil.compareExact(object1.toString(), object2.toString()) : i;
    						}
    					});
    					
    					form.getRemoteDestinationCombo().setModel(new DefaultComboBoxModel(destinations));
    				} else {
    					form.getRemoteDestinationCombo().removeAllItems();
    					form.getRemoteDestinationCombo().addItem(ActionDialog.NO_DESTINATIONS);
    				}
    				
        		}
        	}
        } else if (e.getActionCommand() == TOGGLE_LAYERS_COMMAND) {
        	updateLayerControls();
        } else if (e.getActionCommand() == TOGGLE_ZOOM_COMMAND) {
        	updateZoomField();
        } else if (e.getActionCommand() == SET_ZOOM_COMMAND) {
        	// Set Visually also saves the form into the action before closing, so the caller gets
        	// both the action and RESULT_ZOOM.
        	applyFormToAction();
        	result = RESULT_ZOOM;
        	form.dispose();
        	return;
        }
	}
	
	/**
	 * Show, hide, toggle and the layer list are usable only with the other-visibility choice,
	 * since current visibility needs no input.
	 */
	private void updateLayerControls() {
    	boolean b = form.getOtherVisibilityRadio().isSelected();
		form.getLayerHideRadio().setEnabled(b);
		form.getLayerShowRadio().setEnabled(b);
		form.getLayerToggleRadio().setEnabled(b);
    	form.getLayerList().setEnabled(b);	
	}
	
	private void updateZoomField() {		
		// The percent field is enabled only for the custom zoom mode, 4.
		boolean percent = ((Integer) form.getZoomCombo().getSelectedItem()).intValue() == 4;
		form.getPercentField().setEnabled(percent);		
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// This repeats the export handler's logic without the PDF check. The export handler also
		// disables these controls when PDF is selected.
		if (e.getSource() == form.getSubmitAllFieldsCheckBox()) {
			form.getIncludeRadio().setEnabled(!form.getSubmitAllFieldsCheckBox().isSelected());
        	form.getExcludeRadio().setEnabled(!form.getSubmitAllFieldsCheckBox().isSelected());
        	form.getSendEmptyFieldsCheckBox().setEnabled(!form.getSubmitAllFieldsCheckBox().isSelected());
        	form.getSubmitFieldList().setEnabled(!form.getSubmitAllFieldsCheckBox().isSelected());
		} else if (e.getSource() == form.getResetAllFieldsCheckBox()) {
        	// With all fields checked the reset list is disabled, and applyFormToAction then
        	// ignores its selection.
        	form.getResetFieldList().setEnabled(!form.getResetAllFieldsCheckBox().isSelected());
		}
	}
}
