/*
 * Drives the signing flow: confirmWarning shows the warning dialog, then signDocument asks for a
 * PKCS#12 file and its password, loads the key store, lists its entries in the details dialog and
 * returns the signing information the user confirmed. Both dialogs are modal, so each call blocks
 * in setVisible until the dialog is disposed. Meanwhile actionPerformed, registered on every
 * button, records a result code, and the sign buttons also build the signing information. Callers
 * read getResult and getOutputFile afterwards to learn which button was used and where to save.
 */
package com.solvalio.pdfNotes.signing;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.FileFilters;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.security.signature.CertificateEntry;
import com.solvalio.security.signature.SignatureKeys;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.table.DefaultTableModel;

public class SigningController implements ActionListener {
	private KeyStore keyStore;
	private Vector certificates;
	private SigningInformation signingInfo;
	/**
	 * Holds one of the RESULT codes below. It starts at 0, which equals RESULT_CONTINUE, and each
	 * button press overwrites it.
	 */
	private int result;
	public static final int RESULT_CANCEL = -1;
	public static final int RESULT_CONTINUE = 0;
	public static final int RESULT_SIGN = 1;
	public static final int RESULT_SIGN_AS = 2;
	private File outputFile;
	private SignWarningDialog warningDialog;
	private SignDetailsDialog signDialog;
	
	public boolean confirmWarning(Window parent) {

		warningDialog = SignWarningDialog.create(parent);
		warningDialog.setLocationRelativeTo(parent);
		
		warningDialog.getCancelButton().addActionListener(this);
		warningDialog.getContinueButton().addActionListener(this);
		
		// Blocks until Cancel or Continue disposes the dialog, so result below reflects the
		// pressed button.
		warningDialog.setVisible(true);
		
		if (result == RESULT_CANCEL) {
			return false;
		}
		
		// Cleared only when continuing, so later button events are matched against the details
		// dialog.
		warningDialog = null;
		
		return true;
	}
	
	public SigningInformation signDocument(Window parent, File outputFile) {
		this.outputFile = outputFile;
		
		// The chooser is limited to p12 and pfx files; closing it without a file ends signing with
		// null.
		File file = FileDialogs.openFile(parent, null, true, FileDialogs.OPEN_TYPE, new String[]{"p12", "pfx"}, null);
		if (file == null) {
			return null;
		}
		
		String password;
		// Keeps asking until the file opens: an empty answer returns null, while a wrong password
		// or an unreadable file shows the error and prompts again.
		while (true) {
			try {
				password = MessageDialog.promptInput(parent, Resources.Messages.getString("FilePassword") + ":", "", -1, true, Resources.Messages.getString("Password"));
				if (PdfUtil.isEmpty((Object) password)) {
					return null;
				}
				
				keyStore = SignatureKeys.load(file, password);
				certificates = SignatureKeys.listEntries(keyStore);
				break;
			} catch (Exception e) {
				MessageDialog.showErrorWithException(signDialog, Resources.Messages.getString("SignatureInformation"), Resources.Messages.getString("Erroropeningfile") + " PKCS#12", e);
			}	
		}

		signDialog = SignDetailsDialog.create(parent);
		// The file password is also offered as the ID password, but only when the store holds at
		// least one entry.
		populateSignDialog(signDialog, certificates, password);
		
		signDialog.getCancelButton().addActionListener(this);
		signDialog.getSaveButton().addActionListener(this);
		signDialog.getSaveAsButton().addActionListener(this);
		
		signDialog.pack();
		signDialog.setLocationRelativeTo(parent);
		signDialog.setVisible(true);

		// Set only by completeSigning, so after a cancel this returns whatever the field held
		// before, which is null for a fresh controller.
		return signingInfo;
	}
	
	public int getResult() {
		return result;
	}

	public File getOutputFile() {
		return outputFile;
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Each branch checks its dialog reference first because either may be null. The sign
		// buttons leave disposal to completeSigning, which keeps the dialog open when no ID is
		// selected or a step fails.
		if (warningDialog != null && ae.getSource() == warningDialog.getCancelButton()) {
			result = RESULT_CANCEL;
			warningDialog.dispose();
		} else if (warningDialog != null && ae.getSource() == warningDialog.getContinueButton()) {
			result = RESULT_CONTINUE;
			warningDialog.dispose();
		} else if (signDialog != null && ae.getSource() == signDialog.getCancelButton()) {
			result = RESULT_CANCEL;
			signDialog.dispose();
		} else if (signDialog != null && ae.getSource() == signDialog.getSaveButton()) {
			result = RESULT_SIGN;
			completeSigning(false);
		} else if (signDialog != null && ae.getSource() == signDialog.getSaveAsButton()) {
			result = RESULT_SIGN_AS;
			completeSigning(true);
		}
	}

	private void completeSigning(boolean signAs) {
		// The table has no sorter and its rows were added in list order, so row i is entry i of
		// certificates; -1 means nothing is selected.
		int row = signDialog.getCertTable().getSelectedRow();
		if(row == -1) {
			MessageDialog.showWarning(signDialog, Resources.Messages.getString("PleasechooseaDigitalIDfromthelist"));
			return;
		}
		
		try {
			CertificateEntry ce = (CertificateEntry)certificates.get(row);
			
			signingInfo = new SigningInformation(keyStore, ce.alias, new String (signDialog.getPasswordField().getPassword()));
			String reason = (String)signDialog.getReasonCombo().getSelectedItem();
			if (reason != null && reason.trim().length() > 0 && !reason.equalsIgnoreCase("<none>")) {
				signingInfo.setReason(reason);
			}
			String location = signDialog.getLocationField().getText();
			if (location != null && location.trim().length() > 0) {
				signingInfo.setLocation(location);
			}
			String contact = signDialog.getContactField().getText();
			if (contact != null && contact.trim().length() > 0) {
				signingInfo.setContactInformation(contact);
			}

			if (signAs) {
				String path = null;
				if (outputFile != null) {
					path = outputFile.getAbsolutePath();
				}
				// Starts the save chooser at the current output path, if there is one, with PDF
				// filters. Backing out returns without disposing, so the dialog stays open with
				// signingInfo and result already set.
				File chosen = FileDialogs.chooseFile(signDialog, path, true, FileDialogs.SAVE_TYPE, FileFilters.getPdfFileFilters(), FileFilters.getPdfFileFilters()[0], "pdf");
				if (chosen == null) {
					return;
				}
				outputFile = chosen;
			}
			
			signDialog.dispose();
		} catch (PDFException pe) {
			// Either failure keeps the dialog open so the user can change the password or the ID
			// and try again.
			MessageDialog.showErrorWithException(signDialog, signAs ? Resources.Messages.getString("SignAndSaveAs") : Resources.Messages.getString("SignAndSave"), pe.getMessage(), pe);
		} catch (GeneralSecurityException gse) {
			MessageDialog.showErrorWithException(signDialog, signAs ? Resources.Messages.getString("SignAndSaveAs") : Resources.Messages.getString("SignAndSave"), Resources.Messages.getString("ErroropeningdigitalID"), gse);
		}		
	}
	
	private void populateSignDialog(SignDetailsDialog parent, Vector certificates, String password) {
		DefaultTableModel dtm = new DefaultTableModel() {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		
		dtm.addColumn(Resources.Messages.getString("SignAlias"));
		dtm.addColumn(Resources.Messages.getString("SignName"));
		dtm.addColumn(Resources.Messages.getString("SignIssuer"));
		dtm.addColumn(Resources.Messages.getString("SignExpires"));

		for(int i = 0; i < certificates.size(); i++) {
			CertificateEntry ce = (CertificateEntry)certificates.get(i);
			dtm.addRow(new String[] {ce.alias, ce.name, ce.issuer, ce.expires.toString()});
		}
		
		parent.getCertTable().setModel(dtm);
		if (dtm.getRowCount() > 0) {
			// Preselects the first ID so that signing works without a click in the table.
			parent.getCertTable().setRowSelectionInterval(0, 0);
			parent.getPasswordField().setText(password);
		}
		
		Vector reasons = new Vector();
		reasons.addElement(Resources.Messages.getString("SignReasonNone"));
		reasons.addElement(Resources.Messages.getString("SignReasonApprove"));
		reasons.addElement(Resources.Messages.getString("SignReasonAuthor"));
		reasons.addElement(Resources.Messages.getString("SignReasonReview"));
		reasons.addElement(Resources.Messages.getString("SignReasonAccuracy"));
		reasons.addElement(Resources.Messages.getString("SignReasonAgree"));
		parent.getReasonCombo().setModel(new DefaultComboBoxModel(reasons));
	
	}
}
