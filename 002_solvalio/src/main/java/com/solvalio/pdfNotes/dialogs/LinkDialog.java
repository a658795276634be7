/*
 * Builds the modal properties dialog for a link annotation. It holds an appearance box for border
 * width, border colour and style, an action area, a lock check box and an OK/Cancel bar. Each
 * field-backed control is created lazily by its getter and cached, so the layout code and outside
 * callers share one instance of each. The simple flag picks the action area once, at construction:
 * either a radio group over a card panel, or the full ActionListPanel with a separator. Most
 * destination fields belong to an ActionDialog controller and are reached here by delegation.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.GotoPageRemoteAction;
import com.solvalio.pdf.actions.URLAction;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.ButtonPanel;
import com.solvalio.pdf.print.ContextTextField;
import com.solvalio.pdf.print.EscapeDialog;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.editors.ColorButton;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class LinkDialog extends EscapeDialog {
	private JPanel mainPanel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JPanel appearancePanel = null;
	private JSpinner borderWidthSpinner = null;
	private ColorButton colorPicker = null;
	private JComboBox styleCombo = null;
	private JPanel actionPanel = null;
	private ActionListPanel footer = null;
	/**
	 * Set in the constructor before initDialog runs, and read only while the dialog is built. It
	 * decides resizability and which action area getMainPanel lays out, so changing it afterwards
	 * has no effect on the built dialog.
	 */
	private boolean simple;
	private JRadioButton uriButton = null;
	private JRadioButton gotoPageButton = null;
	private JRadioButton remoteGotoButton = null;
	private JRadioButton customButton = null;
	private ButtonGroup actionGroup = null;
	private JPanel cardPanel = null;
	private JCheckBox lockedCheckBox = null;
	/**
	 * Created on first use by ActionDialog.create with a null argument. In simple mode its web
	 * link, go to page and remote panels become cards, and the delegating getters below forward to
	 * it.
	 */
	private ActionDialog controller = null;

	/**
	 * simple must be stored before initDialog, since initDialog reads it through setResizable and
	 * getMainPanel.
	 */
	private LinkDialog(Frame parent, boolean simple) {
		super(parent);
		this.simple = simple;
		initDialog();
	}
	
	private LinkDialog(Dialog parent, boolean simple) {
		super(parent);
		this.simple = simple;
		initDialog();
	}
	
	/**
	 * Picks the constructor matching the owner's type so the dialog is owned by that window. Any
	 * other window, or null, gives an ownerless dialog. pack then sizes it to the preferred size
	 * of the content built in the constructor.
	 */
	public static LinkDialog createDialog(Window parent, boolean simple) {
		LinkDialog ld;
		if (parent instanceof Frame) {
			ld = new LinkDialog((Frame)parent, simple);
		} else 
		if (parent instanceof Dialog) {
			ld = new LinkDialog((Dialog)parent, simple);
		} else {
			// The cast on null selects the Frame constructor, which would otherwise be an
			// ambiguous call.
			ld = new LinkDialog((Frame)null, simple);
		}

		ld.pack();
		return ld;
	}
	
	/**
	 * Modal, so showing the dialog blocks the caller until it closes, and only the full layout may
	 * be resized. Making OK the root pane's default button lets Enter press it.
	 */
	private void initDialog() {
		setModal(true);
		setResizable(!simple);
		setContentPane(getMainPanel());
		setTitle(Messages.LocalizedStrings.get("Link") + " - " + Resources.Messages.get("AnnotationProperties")); //$NON-NLS-1$ //$NON-NLS-2$
		getRootPane().setDefaultButton(getOkButton());
	}
	
	private JPanel getMainPanel () {
		if (mainPanel == null) {
			mainPanel = new JPanel (new net.miginfocom.swing.MigLayout("fill")); //$NON-NLS-1$
			mainPanel.add(getAppearancePanel(), "growx, wrap"); //$NON-NLS-1$
			
			if (simple) {
				mainPanel.add(getActionPanel(), "growx, wrap"); //$NON-NLS-1$
			} else {
				mainPanel.add(getFooter(), "grow, wrap"); //$NON-NLS-1$
				mainPanel.add(new JSeparator(), "gapleft 10, growx, gapright 10, wrap"); //$NON-NLS-1$
			}
			
			// split makes the check box and the button bar added next share one cell of the last
			// row.
			mainPanel.add(getLockedCheckBox(), "split"); //$NON-NLS-1$
			mainPanel.add (createButtonBar(), "growx"); //$NON-NLS-1$
		}
		
		return mainPanel;
	}
	
	public JPanel getAppearancePanel () {
		if (appearancePanel == null) {
			// Two column constraints, right-aligned labels and then editors. A bare wrap starts a
			// new row after every two components, so each label pairs with the control added after
			// it.
			appearancePanel = new JPanel (new net.miginfocom.swing.MigLayout("wrap, insets 0 0 0 0", "para[right][]")); //$NON-NLS-1$ //$NON-NLS-2$
			appearancePanel.setBorder(BorderFactory.createTitledBorder(Resources.Messages.get("Appearance"))); //$NON-NLS-1$
			
			appearancePanel.add(new JLabel (Resources.Messages.get("BorderWidth") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
			appearancePanel.add(getBorderWidthSpinner(), "sg"); //$NON-NLS-1$

			appearancePanel.add(new JLabel (Resources.Messages.get("BorderColor") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
			appearancePanel.add(getColorPicker());

			appearancePanel.add(new JLabel (Resources.Messages.get("Style") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
			appearancePanel.add(getStyleCombo());
		}
		
		return appearancePanel;
	}
	
	public JCheckBox getLockedCheckBox () {
		if (lockedCheckBox == null) {
			lockedCheckBox = new JCheckBox (Resources.Messages.get("Locked")); //$NON-NLS-1$ 
		}
		
		return lockedCheckBox;
	}
	
	public ColorButton getColorPicker() {
		if (colorPicker == null) {
			colorPicker = new ColorButton(false);
		}
		
		return colorPicker;
	}
	
	public JSpinner getBorderWidthSpinner() {
		if (borderWidthSpinner == null) {
			// Starts at 1.0 and allows 0.0 to 1000.0 in steps of 1.0. Since the arguments are
			// doubles, getValue returns a Double.
			borderWidthSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1000.0, 1.0));
		}
		
		return borderWidthSpinner;
	}

	public JComboBox getStyleCombo() {
		if (styleCombo == null) {
			// Created with no items; nothing in this class adds entries.
			styleCombo = new JComboBox();
		}
		
		return styleCombo;
	}

	/**
	 * Returns a new panel on each call, so it is used only once, from getMainPanel.
	 */
	private ButtonPanel createButtonBar () {
		ButtonPanel bp = ButtonPanel.create();
		bp.addButton(getOkButton(), "tag ok"); //$NON-NLS-1$
		bp.addButton(getCancelButton(), "tag cancel"); //$NON-NLS-1$
		return bp;
	}
	
	public JButton getOkButton() {

		if (okButton == null) {
			okButton = new JButton(Messages.LocalizedStrings.get("OK")); //$NON-NLS-1$
		}

		return okButton;
	}

	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(Messages.LocalizedStrings.get("Cancel")); //$NON-NLS-1$
		}

		return cancelButton;
	}
	
	/**
	 * Used only in simple mode: four radio buttons above a card panel. Each card is registered
	 * under its radio button's text, so the card for a selected button can be shown with
	 * CardLayout.show using that text. The custom card is the footer panel itself, added without
	 * the separator wrapper.
	 */
	public JPanel getActionPanel () {
		if (actionPanel == null) {
			actionPanel = new JPanel (new net.miginfocom.swing.MigLayout());
			actionPanel.setBorder(BorderFactory.createTitledBorder(Resources.Messages.get("Action")));
			actionPanel.add(getUriButton(), "wrap");
			actionPanel.add(getGotoPageButton(), "wrap");
			actionPanel.add(getRemoteGotoButton(), "wrap");
			actionPanel.add(getCustomButton(), "wrap");
			
			addCard(getController().getWebLinkPanel(), getUriButton().getText());
			addCard(getController().getGoToPagePanel(), getGotoPageButton().getText());
			addCard(getController().getGoToRemotePanel(), getRemoteGotoButton().getText());
			
			getCardPanel().add(getFooter(), getCustomButton().getText());

			actionPanel.add(getCardPanel());
			
			// Called for its side effect: building the group makes the four radio buttons mutually
			// exclusive. No button is selected by this code.
			getActionGroup();
		}
		
		return actionPanel;
	}
	
	/**
	 * Wraps a controller panel with a separator and a 10-pixel gap above it, then adds it to the
	 * card panel under the given name.
	 */
	private void addCard(JPanel panel, String description) {
		JPanel pan=new JPanel (new net.miginfocom.swing.MigLayout("insets 10 0 0 0, fill"));
		pan.add(new JSeparator (), "growx, wrap 10");
		pan.add(panel, "grow");
		
		getCardPanel().add(pan, description);
	}

	public ActionDialog getController() {
		if (controller == null) {
			controller = ActionDialog.create(null);
		}

		return controller;
	}
	
	/**
	 * Like the getters after it, forwards to the controller and creates it on the first call. The
	 * returned controls belong to the controller, not to this class.
	 */
	public ContextTextField getUrlField() {
		// The URL field is the controller's web link field, not its remote file field.
		return getController().getUrlField();
	}

	public JFormattedTextField getPageNumberField() {
		return getController().getPageNumberField();
	}

	public JTextField getPercentField() {
		return getController().getPercentField();
	}

	public JComboBox getZoomCombo() {
		return getController().getZoomCombo();
	}

	public ContextTextField getRemoteFileField () {
		return getController().getRemoteFileField();
	}

	public JFormattedTextField getRemotePageField() {
		return getController().getRemotePageField();
	}
	
	public JRadioButton getNewWindowRadio () {
		return getController().getNewWindowRadio();
	}
	
	public JButton getRemoteBrowseButton() {
		return getController().getRemoteBrowseButton();
	}


	/**
	 * Built at most once, so repeated calls never add the buttons to a second group.
	 */
	private ButtonGroup getActionGroup () {
		if (actionGroup == null) {
			actionGroup = new ButtonGroup ();
			actionGroup.add(getUriButton());
			actionGroup.add(getGotoPageButton());
			actionGroup.add(getRemoteGotoButton());
			actionGroup.add(getCustomButton());
		}
		
		return actionGroup;
	}
	
	public JPanel getCardPanel () {
		if (cardPanel == null) {
			// CardLayout shows one child at a time. The first card added, the URL card, is visible
			// until another is chosen.
			cardPanel = new JPanel (new CardLayout ());
		}
		
		return cardPanel;
	}

	/**
	 * In simple mode this panel becomes the custom card, otherwise it sits directly in the main
	 * panel. A Swing component has only one parent, and the simple flag settles which one it gets.
	 */
	public ActionListPanel getFooter () {
		if (footer == null) {
			footer = new ActionListPanel ();
		}

		return footer;
	}

	public JRadioButton getUriButton() {
		if (uriButton == null) {
			// The action type description is both the visible label and the name of the matching
			// card.
			uriButton = new JRadioButton (URLAction.ACTION_TYPE_DESCRIPTION);
		}
		
		return uriButton;
	}

	public JRadioButton getGotoPageButton() {
		if (gotoPageButton == null) {
			gotoPageButton = new JRadioButton (GotoPageAction.ACTION_TYPE_DESCRIPTION);
		}
		
		return gotoPageButton;
	}

	public JRadioButton getRemoteGotoButton() {
		if (remoteGotoButton == null) {
			remoteGotoButton = new JRadioButton (GotoPageRemoteAction.ACTION_TYPE_DESCRIPTION);
		}
		
		return remoteGotoButton;
	}

	public JRadioButton getCustomButton() {
		if (customButton == null) {
			customButton = new JRadioButton (Resources.Messages.get("Customlink"));
		}
		
		return customButton;
	}
	
	

	/*
	 * The link properties controller reaches the controls under these names as well.
	 */
	public static LinkDialog create(Window parent, boolean simple) {
		return createDialog(parent, simple);
	}

	/**
	 * Returns the controller itself, not a panel built by this class.
	 */
	public ActionDialog getDestinationPanel() {
		return getController();
	}

	public JRadioButton getUrlRadio() {
		return getUriButton();
	}

	public JRadioButton getGotoPageRadio() {
		return getGotoPageButton();
	}

	public JRadioButton getRemoteFileRadio() {
		return getRemoteGotoButton();
	}

	public JRadioButton getOtherActionsRadio() {
		return getCustomButton();
	}

	/**
	 * Returns the controller's new-window JRadioButton.
	 */
	public JRadioButton getNewWindowCheckBox() {
		return getNewWindowRadio();
	}

	public ActionListPanel getActionsPanel() {
		return getFooter();
	}

	public JComboBox getBorderStyleCombo() {
		return getStyleCombo();
	}

	public ColorButton getColorButton() {
		return getColorPicker();
	}

	/**
	 * Returns the spinner, whose value is a Double rather than text.
	 */
	public JSpinner getBorderWidthField() {
		return getBorderWidthSpinner();
	}

	public JFormattedTextField getPageField() {
		return getPageNumberField();
	}

	public JComboBox getFitCombo() {
		return getZoomCombo();
	}

	public JTextField getZoomPercentField() {
		return getPercentField();
	}

	public ContextTextField getFileField() {
		return getRemoteFileField();
	}

	public JFormattedTextField getRemotePageNumberField() {
		return getRemotePageField();
	}

	public JButton getBrowseButton() {
		return getRemoteBrowseButton();
	}
}
