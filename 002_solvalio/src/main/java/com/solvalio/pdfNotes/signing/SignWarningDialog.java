/*
 * Shows a modal notice before signing, with warning text and Continue and Cancel buttons at fixed
 * pixel positions in a 420 by 160 dialog. Both buttons are public so that a caller can attach
 * listeners and tell them apart. The dialog closes only when that caller disposes it.
 */
package com.solvalio.pdfNotes.signing;

import com.solvalio.pdfNotes.resources.Resources;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class SignWarningDialog extends JDialog {
	private JPanel contentPanel = null;
	private JTextPane warningText = null;
	private JButton continueButton = null;
	private JButton cancelButton = null;

	private SignWarningDialog(Frame owner) {
		super(owner);
		initialize();
	}
	
	private SignWarningDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	/**
	 * A Frame or Dialog parent becomes the owner; any other window, or null, gives a dialog with
	 * no owner.
	 */
	public static SignWarningDialog create(Window parent) {
		if (parent instanceof Frame) {
			return new SignWarningDialog((Frame)parent);
		}
		if (parent instanceof Dialog) {
			return new SignWarningDialog((Dialog)parent);
		} 
		return new SignWarningDialog((Frame)null);
	}
	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setModal(true);
		this.setTitle(Resources.Messages.getString("SignDocument"));
		this.setBounds(new Rectangle(0, 0, 420, 160));
		this.setContentPane(getContentPanel());
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			// With no layout manager, each child must set its own bounds or it stays zero-sized
			// and unseen; each getter sets them.
			contentPanel.setLayout(null);
			contentPanel.add(getWarningText(), null);
			contentPanel.add(getContinueButton(), null);
			contentPanel.add(getCancelButton(), null);
		}
		return contentPanel;
	}

	/**
	 * This method initializes jTextPane	
	 * 	
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getWarningText() {
		if (warningText == null) {
			warningText = new JTextPane();
			warningText.setBounds(new Rectangle(15, 15, 375, 75));
			// Not opaque and not editable, so the text reads as a label on the panel background
			// rather than as an input box.
			warningText.setOpaque(false);
			warningText.setEditable(false);
			warningText.setText(Resources.Messages.getString("SignWarning"));
		}
		return warningText;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	public JButton getContinueButton() {
		if (continueButton == null) {
			continueButton = new JButton(Resources.Messages.getString("Continue") + "...");
			// Both buttons are 90 by 25 at y 94, just below the text, which ends at y 90. Continue
			// spans x 199 to 289 and Cancel starts at 302, ending at 392 inside the 420 width.
			continueButton.setBounds(new Rectangle(199, 94, 90, 25));
			continueButton.setMargin(new Insets(2, 2, 2, 2));
		}
		return continueButton;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(Resources.Messages.getString("Cancel"));
			cancelButton.setBounds(new Rectangle(302, 94, 90, 25));
		}
		return cancelButton;
	}

}
