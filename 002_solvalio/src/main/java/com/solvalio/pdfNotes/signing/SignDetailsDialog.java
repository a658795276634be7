/*
 * Builds a modal signing dialog that lists digital IDs in a single-selection table and collects an
 * ID password, a reason, a location and contact details above three action buttons. The private
 * constructors run initialize, which builds the content pane through lazy getters, so every
 * component exists before the create factory returns. Each getter creates its component once and
 * caches it in a field. The public getters therefore hand callers the same instances shown on
 * screen, which is how a controller fills the table and combo, attaches button listeners and reads
 * the entered values. No size is set here, so callers pack the dialog before showing it.
 */
package com.solvalio.pdfNotes.signing;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.print.ContextTextField;
import com.solvalio.pdfNotes.resources.Resources;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class SignDetailsDialog extends JDialog {
	private JPanel mainPanel = null;
	private JPanel digitalIdPanel = null;
	private JTable certTable = null;
	private JButton cancelButton = null;
	private JScrollPane certScrollPane = null;
	private JPasswordField passwordField = null;
	private JComboBox reasonCombo = null;
	private ContextTextField locationField = null;
	private ContextTextField contactField = null;
	private JButton saveButton = null;
	private JButton saveAsButton = null;
	private JPanel infoPanel = null;
	private JPanel buttonPanel = null;

	private SignDetailsDialog(Frame owner) {
		super(owner);
		initialize();
	}
	
	private SignDetailsDialog(Dialog owner) {
		super(owner);
		initialize();
	}
	
	/**
	 * Picks the constructor that matches the owner's type: a Frame or Dialog parent becomes the
	 * owner, while any other window, or null, yields a dialog with no owner through a null Frame.
	 */
	public static SignDetailsDialog create(Window parent) {
		if (parent instanceof Frame) {
			return new SignDetailsDialog((Frame)parent);
		}
		if (parent instanceof Dialog) {
			return new SignDetailsDialog((Dialog)parent);
		} 
		return new SignDetailsDialog((Frame)null);
	}
	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
        this.setTitle(Resources.Messages.getString("SignatureInformation"));
        // Modal, so setVisible(true) blocks the caller until the dialog is disposed, which lets
        // the caller read the results right after showing it.
        this.setModal(true); 
		this.setContentPane(getMainPanel());
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			// With "fill", the stacked rows share the dialog: the ID list takes spare space in
			// both directions, the info panel only widens, and the buttons sit centered on the
			// last row.
			mainPanel = new JPanel(new MigLayout("fill"));
			mainPanel.add(getDigitalIdPanel(), "grow, wrap");
			mainPanel.add(getInfoPanel(), "growx, wrap");
			mainPanel.add(getButtonPanel(), "align center");
		}
		return mainPanel;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new MigLayout());
			// The shared size group "buttons" gives all three buttons the width and height of the
			// largest one.
			buttonPanel.add(getSaveAsButton(), "sg buttons");
			buttonPanel.add(getSaveButton(), "sg buttons");
			buttonPanel.add(getCancelButton(), "sg buttons");
		}
		return buttonPanel;
	}

	
	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getDigitalIdPanel() {
		if (digitalIdPanel == null) {
			digitalIdPanel = new JPanel(new MigLayout("fill"));
			digitalIdPanel.setBorder(BorderFactory.createTitledBorder(Resources.Messages.getString("DigitalIDs")));
			// Asks for a 600 by 80 area for the table while still letting it grow with the dialog.
			digitalIdPanel.add(getCertScrollPane(), "w 600, h 80, grow");
		}
		return digitalIdPanel;
	}

	/**
	 * This method initializes jTable	
	 * 	
	 * @return javax.swing.JTable
	 */
	public JTable getCertTable() {
		if (certTable == null) {
			certTable = new JTable();
			// Only one row can be selected, so the selected row index names a single ID.
			certTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		return certTable;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(Resources.Messages.getString("Cancel"));
		}
		return cancelButton;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getCertScrollPane() {
		if (certScrollPane == null) {
			certScrollPane = new JScrollPane();
			certScrollPane.setViewportView(getCertTable());
		}
		return certScrollPane;
	}

	/**
	 * This method initializes jPasswordField	
	 * 	
	 * @return javax.swing.JPasswordField	
	 */
	public JPasswordField getPasswordField() {
		if (passwordField == null) {
			passwordField = new JPasswordField();
			passwordField.setColumns(20);
		}
		return passwordField;
	}

	/**
	 * This method initializes jComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	public JComboBox getReasonCombo() {
		if (reasonCombo == null) {
			reasonCombo = new JComboBox();
			// Editable, so a user can type a reason that is not in the list, and the typed text
			// then comes back as the selected item.
			reasonCombo.setEditable(true);
		}
		return reasonCombo;
	}

	/**
	 * This method initializes jTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public ContextTextField getLocationField() {
		if (locationField == null) {
			locationField = new ContextTextField();
			locationField.setColumns(30);
		}
		return locationField;
	}

	/**
	 * This method initializes jTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public ContextTextField getContactField() {
		if (contactField == null) {
			contactField = new ContextTextField();
			contactField.setColumns(30);
		}
		return contactField;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	public JButton getSaveButton() {
		if (saveButton == null) {
			saveButton = new JButton(Resources.Messages.getString("SignAndSave"));
		}
		return saveButton;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	public JButton getSaveAsButton() {
		if (saveAsButton == null) {
			saveAsButton = new JButton(Resources.Messages.getString("SignAndSaveAs") + "...");
		}
		return saveAsButton;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getInfoPanel() {
		if (infoPanel == null) {
			// Two columns: right-aligned labels, a related gap, then the fields. Each "wrap"
			// starts the next label and field pair on a new row, and the last pair needs none.
			infoPanel = new JPanel(new MigLayout("fill", "[align right]rel[]"));
			infoPanel.setBorder(BorderFactory.createTitledBorder(Resources.Messages.getString("SignatureInformation")));
			infoPanel.add(new JLabel(Resources.Messages.getString("IDPassword") + ":"), null);
			infoPanel.add(getPasswordField(), "wrap");
			infoPanel.add(new JLabel(Resources.Messages.getString("Reason") + ":"), null);
			infoPanel.add(getReasonCombo(), "growx, wrap");
			infoPanel.add(new JLabel(Resources.Messages.getString("Location") + ":"), null);
			infoPanel.add(getLocationField(), "wrap");
			infoPanel.add(new JLabel(Resources.Messages.getString("ContactInformation") + ":"), null);
			infoPanel.add(getContactField());
		}
		return infoPanel;
	}
}
