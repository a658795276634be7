/*
 * A modal dialog for link annotation properties, built from lazily created Swing components that
 * callers fill and read through the public getters. The layout depends on the read-only flag fixed
 * at creation. Read-only dialogs show an action panel with four radio buttons and a CardLayout
 * panel. Editable ones show the link-area panel directly, followed by a separator. Both variants
 * carry the appearance panel, the Locked check box and OK/Cancel buttons. The page, URI and
 * destination getters delegate to one LinkActionPanels instance. Nothing in this class fills the
 * combos, attaches listeners or switches cards.
 */
package com.solvalio.pdfNotes.tools;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.GotoPageRemoteAction;
import com.solvalio.pdf.actions.URLAction;
import com.solvalio.pdf.print.BaseDialog;
import com.solvalio.pdf.print.ButtonPanel;
import com.solvalio.pdf.gui.InputField;
import com.solvalio.pdfNotes.common.NoteStrings;
import com.solvalio.pdfNotes.controls.ColorChooserButton;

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

public class LinkPropertiesDialog extends BaseDialog {
	
	private JPanel contentPanel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	
	private JPanel appearancePanel = null;
	private JSpinner borderWidthSpinner = null;
	private ColorChooserButton borderColorChooser = null;
	private JComboBox styleCombo = null;
	private JComboBox highlightStyleCombo = null;
	
	private JPanel actionPanel = null;
	private LinkAreaPanel linkAreaPanel = null;
	
	/**
	 * This flag must be set before initLayout runs, because getContentPanel reads it when it
	 * builds the layout.
	 */
	private boolean readOnly = false;
	private JRadioButton uriActionRadio = null;
	private JRadioButton gotoPageRadio = null;
	private JRadioButton gotoRemoteRadio = null;
	private JRadioButton customLinkRadio = null;
	private ButtonGroup actionGroup = null;
	
	private JPanel cardPanel = null;
	private JCheckBox lockedCheckBox = null;
	
	private LinkActionPanels linkSettings = null;

	private LinkPropertiesDialog(Frame frame, boolean bReadOnly) {
		super(frame);
		
		readOnly = bReadOnly;
		initLayout();
	}

	private LinkPropertiesDialog(Dialog dialog, boolean bReadOnly) {
		super(dialog);
		
		readOnly = bReadOnly;
		initLayout();
	}

	/**
	 * The constructor is chosen by the parent type, and any other window, or null, gets a null
	 * Frame owner. pack runs after the whole layout exists, so the dialog takes its preferred
	 * size.
	 */
	public static LinkPropertiesDialog create(Window parent, boolean bReadOnly) {
		LinkPropertiesDialog dlg;
		if (parent instanceof Frame) {
			dlg = new LinkPropertiesDialog((Frame) parent, bReadOnly);
		} else if (parent instanceof Dialog) {
			dlg = new LinkPropertiesDialog((Dialog) parent, bReadOnly);
		} else {
			dlg = new LinkPropertiesDialog((Frame) null, bReadOnly);
		}
		
		dlg.pack();
		return dlg;
	}
	
	private void initLayout() {
		setModal(true);
		// The dialog is resizable only when it is editable.
		setResizable(!readOnly);
		setContentPane(getContentPanel());
		
		setTitle(NoteStrings.bundle.getString("Link") + 
				" - " +	NoteStrings.bundle.getString("AnnotationProperties"));
		// OK is the default button, so pressing Enter triggers it.
		getRootPane().setDefaultButton(getOkButton());
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new MigLayout("fill"));
			contentPanel.add(getAppearancePanel(), "growx, wrap");
			// Only the read-only layout includes the action panel. That panel contains the
			// link-area panel as its last card, so the link-area panel appears in both layouts,
			// but in different places.
			if (readOnly) {
				contentPanel.add(getActionPanel(), "growx, wrap");
			} else {
				contentPanel.add(getLinkAreaPanel(), "grow, wrap");
				contentPanel.add(new JSeparator(), "gapleft 10, growx, gapright 10, wrap");
			}
			// The "split" constraint keeps the check box and the button panel in the same cell
			// row.
			contentPanel.add(getLockedCheckBox(), "split");
			contentPanel.add(createButtonPanel(), "growx");
		}
		return contentPanel;
	}

	public JPanel getAppearancePanel() {
		if (appearancePanel == null) {
			// "wrap" with two column specs places each label and control pair on its own row, with
			// the labels right-aligned in the first column.
			appearancePanel = new JPanel(new MigLayout("wrap, insets 0 0 0 0", "para[right][]"));
			appearancePanel.setBorder(BorderFactory.createTitledBorder(NoteStrings.bundle.getString("Appearance")));
			
			appearancePanel.add(new JLabel(NoteStrings.bundle.getString("BorderWidth") + ":"));
			// The "sg" size group ties the spinner's size to the other members of the same group.
			appearancePanel.add(getBorderWidthSpinner(), "sg");
			appearancePanel.add(new JLabel(NoteStrings.bundle.getString("BorderColor") + ":"));
			appearancePanel.add(getBorderColorChooser());
			appearancePanel.add(new JLabel(NoteStrings.bundle.getString("Style") + ":"));
			appearancePanel.add(getStyleCombo());
			
			appearancePanel.add(new JLabel(NoteStrings.bundle.getString("HighlightStyle") + ":"));
			appearancePanel.add(getHighlightStyleCombo());
		}
		return appearancePanel;
	}

	public JCheckBox getLockedCheckBox() {
		if (lockedCheckBox == null) {
			lockedCheckBox = new JCheckBox(NoteStrings.bundle.getString("Locked"));
		}
		return lockedCheckBox;
	}

	public ColorChooserButton getBorderColorChooser() {
		if (borderColorChooser == null) {
			borderColorChooser = new ColorChooserButton(false);
		}
		return borderColorChooser;
	}

	public JSpinner getBorderWidthSpinner() {
		if (borderWidthSpinner == null) {
			// The spinner starts at 1.0 with a range of 0 to 1000 and a step of 1. The Double
			// values make getValue return a Double.
			borderWidthSpinner = new JSpinner(
					new SpinnerNumberModel(
							Double.valueOf(1.0), 
							Double.valueOf(0),
							Double.valueOf(1000), 
							Double.valueOf(1)));
		}
		return borderWidthSpinner;
	}

	public JComboBox getStyleCombo() {
		if (styleCombo == null) {
			// Both style combos start empty, and their items must be supplied from outside this
			// class.
			styleCombo = new JComboBox();
		}
		return styleCombo;
	}
	
	public JComboBox getHighlightStyleCombo() {
		if (highlightStyleCombo == null) {
			highlightStyleCombo = new JComboBox();
		}
		return highlightStyleCombo;
	}
	
	private ButtonPanel createButtonPanel() {
		// The "tag ok" and "tag cancel" constraints let MigLayout order the two buttons by their
		// role.
		ButtonPanel buttonPanel = ButtonPanel.create();
		buttonPanel.addButton(getOkButton(), "tag ok");
		buttonPanel.addButton(getCancelButton(), "tag cancel");
		return buttonPanel;
	}

	public JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton(NoteStrings.bundle.getString("OK"));
		}
		return okButton;
	}

	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(NoteStrings.bundle.getString("Cancel"));
		}
		return cancelButton;
	}

	public JPanel getActionPanel() {
		if (actionPanel == null) {
			actionPanel = new JPanel(new MigLayout());
			actionPanel.setBorder(BorderFactory.createTitledBorder(NoteStrings.bundle.getString("Action")));
			actionPanel.add(getUriActionRadio(), "wrap");
			actionPanel.add(getGotoPageRadio(), "wrap");
			actionPanel.add(getGotoRemoteRadio(), "wrap");
			actionPanel.add(getCustomLinkRadio(), "wrap");
			
			// Each card is registered under its radio's label, so a caller can show the matching
			// card with CardLayout.show and the selected radio's text.
			addActionSection(getLinkSettings().getUrlPanel(), getUriActionRadio().getText());
			addActionSection(getLinkSettings().getGotoPagePanel(), getGotoPageRadio().getText());
			addActionSection(getLinkSettings().getGotoRemotePanel(), getGotoRemoteRadio().getText());
			
			// The link-area card is added without the separator wrapper used for the other three.
			getCardPanel().add(getLinkAreaPanel(), getCustomLinkRadio().getText());
			
			actionPanel.add(getCardPanel());
			// The ButtonGroup makes the four radios mutually exclusive, so at most one of them is
			// selected.
			initActionGroup();
		}
		return actionPanel;
	}
	
	private void addActionSection(JPanel panel, String descr) {
		// Each action panel sits below a separator inside a wrapper with a 10-pixel top inset.
		JPanel wrapper = new JPanel(new MigLayout("insets 10 0 0 0, fill"));
		wrapper.add(new JSeparator(), "growx, wrap 10");
		wrapper.add(panel, "grow");
		
		getCardPanel().add(wrapper, descr);
	}

	public LinkActionPanels getLinkSettings() {
		if (linkSettings == null) {
			// Created once, so every delegating getter below returns components of the same panels
			// instance.
			linkSettings = LinkActionPanels.create(null);
		}
		return linkSettings;
	}
	
	public InputField getPageField() {
		return getLinkSettings().getPageField();
	}

	public JFormattedTextField getPageNumberField() {
		return getLinkSettings().getPageNumberField();
	}

	public JTextField getUriField() {
		return getLinkSettings().getUriField();
	}

	public JComboBox getDestinationCombo() {
		return getLinkSettings().getDestinationCombo();
	}

	public InputField getDestinationField() {
		return getLinkSettings().getDestinationField();
	}

	public JFormattedTextField getNamedDestinationField() {
		return getLinkSettings().getNamedDestinationField();
	}

	public JRadioButton getNamedDestRadio() {
		return getLinkSettings().getNamedDestRadio();
	}
	
	public JRadioButton getRemoteFileRadio() {
		return getLinkSettings().getRemoteFileRadio();
	}
	
	public JButton getBrowseButton() {
		return getLinkSettings().getBrowseButton();
	}

	private ButtonGroup initActionGroup() {
		if (actionGroup == null) {
			actionGroup = new ButtonGroup();
			actionGroup.add(getUriActionRadio());
			actionGroup.add(getGotoPageRadio());
			actionGroup.add(getGotoRemoteRadio());
			actionGroup.add(getCustomLinkRadio());
		}
		return actionGroup;
	}

	public JPanel getCardPanel() {
		if (cardPanel == null) {
			cardPanel = new JPanel(new CardLayout());
		}
		return cardPanel;
	}

	public LinkAreaPanel getLinkAreaPanel() {
		if (linkAreaPanel == null) {
			linkAreaPanel = new LinkAreaPanel();
		}
		return linkAreaPanel;
	}

	public JRadioButton getUriActionRadio() {
		if (uriActionRadio == null) {
			// The labels come from each action class's description and also serve as the card
			// names.
			uriActionRadio = new JRadioButton(URLAction.ACTION_TYPE_DESCRIPTION);
		}
		return uriActionRadio;
	}

	public JRadioButton getGotoPageRadio() {
		if (gotoPageRadio == null) {
			gotoPageRadio = new JRadioButton(GotoPageAction.ACTION_TYPE_DESCRIPTION);
		}
		return gotoPageRadio;
	}

	public JRadioButton getGotoRemoteRadio() {
		if (gotoRemoteRadio == null) {
			gotoRemoteRadio = new JRadioButton(GotoPageRemoteAction.ACTION_TYPE_DESCRIPTION);
		}
		return gotoRemoteRadio;
	}

	public JRadioButton getCustomLinkRadio() {
		if (customLinkRadio == null) {
			customLinkRadio = new JRadioButton(NoteStrings.bundle.getString("Customlink"));
		}
		return customLinkRadio;
	}
}
