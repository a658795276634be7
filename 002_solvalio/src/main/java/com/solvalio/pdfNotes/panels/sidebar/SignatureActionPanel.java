package com.solvalio.pdfNotes.panels.sidebar;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.impl.SignatureFieldImpl;
import com.solvalio.pdf.gui.DocumentHolder;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdf.util.DialogUtil;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.common.NoteStrings;
import com.solvalio.pdfNotes.contextmenus.SignatureContextMenuNotes;
import com.solvalio.pdfNotes.contextmenus.signature.SignatureContextMenuController;
import com.solvalio.pdfNotes.panels.SignaturePanelNotes;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.contextmenus.handlers.SignatureContextMenuHandler;
import com.solvalio.pdfViewer.icons.CertifyIcon;
import com.solvalio.pdfViewer.icons.DeleteIcon;
import com.solvalio.pdfViewer.icons.SignIcon;
import com.solvalio.pdfViewer.panels.sidebar.SidebarToolbar;
import com.solvalio.pdfViewer.panels.sidebar.SignatureItem;
import com.solvalio.pdfViewer.panels.sidebar.SignaturesPanel;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Signatures sidebar with buttons to sign, certify-sign and clear the selected field, plus the
 * details button. The viewer bean is cast to PDFNotesBean throughout.
 */
public class SignatureActionPanel extends SignaturesPanel implements SignaturePanelNotes {
	private SignatureContextMenuController contextMenu;

	private JButton applySignatureButton;
	private JButton applyCertSignatureButton;
	private JButton clearSignatureButton;

	private static final String APPLY_SIGNATURE_COMMAND = "ApplySignature";
	private static final String APPLY_CERT_SIGNATURE_COMMAND = "ApplyCertSignature";
	private static final String CLEAR_SIGNATURE_COMMAND = "ClearSignature";

	public SignatureActionPanel(PDFViewerBean parentPanel, DocumentHolder documentHolder, JPanel hostingPanel) {
		super(parentPanel, documentHolder, hostingPanel);

	}

	/**
	 * The buttons are shown in the order sign, certify, clear, details. This panel listens to all
	 * four itself, and commands it does not match fall through to the superclass.
	 */
	@Override
	protected void setupToolbar() {
		toolbar.getButtonPanel().add(getJbApplySignature());
		toolbar.getButtonPanel().add(getJbApplyCertSignature());
		toolbar.getButtonPanel().add(getJbClearSignature());
		toolbar.getButtonPanel().add(getDetailsButton());

		getJbApplySignature().addActionListener(this);
		getJbApplySignature().setActionCommand(APPLY_SIGNATURE_COMMAND);

		getJbApplyCertSignature().addActionListener(this);
		getJbApplyCertSignature().setActionCommand(APPLY_CERT_SIGNATURE_COMMAND);

		getJbClearSignature().addActionListener(this);
		getJbClearSignature().setActionCommand(CLEAR_SIGNATURE_COMMAND);

		getDetailsButton().addActionListener(this);
		getDetailsButton().setActionCommand("Details");
	}

	/**
	 * Sign and certify are enabled only when the selected field is unsigned, and clear only when
	 * it is signed. With nothing selected, all four buttons are disabled.
	 */
	@Override
	protected void updateButtonStates() {
		SignatureItem selThumb = getSelectedItem();
		getJbApplySignature().setEnabled(selThumb != null && !selThumb.getSignatureField().hasBeenSigned());
		getJbApplyCertSignature().setEnabled(selThumb != null && !selThumb.getSignatureField().hasBeenSigned());
		getJbClearSignature().setEnabled(selThumb != null && selThumb.getSignatureField().hasBeenSigned());
		getDetailsButton().setEnabled(selThumb != null);
	}

	/**
	 * The handler's menu is cast to the notes menu type.
	 */
	@Override
	public SignatureContextMenuNotes getSignatureContextMenuNotes() {
		return (SignatureContextMenuNotes) getContextMenuHandler().getContextMenu();
	}

	/**
	 * The controller is created once and reused. It needs the viewer bean to be a PDFNotesBean.
	 */
	@Override
	public SignatureContextMenuHandler getContextMenuHandler() {
		if (contextMenu == null) {
			contextMenu = new SignatureContextMenuController((PDFNotesBean) viewerBean);
		}
		return contextMenu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == APPLY_SIGNATURE_COMMAND) {
			SignatureField sigField = getSelectedSignatureField();
			// Nothing happens when no field is selected or the field is already signed.
			if (sigField != null && !sigField.hasBeenSigned()) {
				try {
					((PDFNotesBean) viewerBean).signDocument(sigField);
				} catch (PDFException ex) {
					// A signing failure is shown in an error dialog and is not rethrown.
					DialogUtil.showErrorDialog(viewerBean, NoteStrings.messages.getString("ApplySignature"), ex.getMessage(), ex);
				}
			}

		} else if (e.getActionCommand() == APPLY_CERT_SIGNATURE_COMMAND) {
			SignatureField sigField = getSelectedSignatureField();
			if (sigField != null && !sigField.hasBeenSigned()) {
				try {
					((PDFNotesBean) viewerBean).signDocument(sigField, true);
				} catch (PDFException ex) {
					DialogUtil.showErrorDialog(viewerBean, NoteStrings.messages.getString("ApplySignature"), ex.getMessage(), ex);
				}
			}
		} else if (e.getActionCommand() == CLEAR_SIGNATURE_COMMAND) {
			SignatureField sigField = getSelectedSignatureField();
			if (sigField != null) {
				// The signature is cleared only for a signed field, and only when the confirm
				// dialog returns 0.
				if (sigField.hasBeenSigned() && DialogUtil.showConfirmDialog(viewerBean, NoteStrings.messages.getString("ConfirmSignClear"), 3) == 0) {
					sigField.clearSignature();
				}

				// The refresh runs even when the user cancelled or the field was unsigned. It
				// casts the viewer's signature panel to SignatureActionPanel and the field to
				// SignatureFieldImpl.
				if (getSignatureTree() == null)
					((SignatureActionPanel) viewerBean.getSignaturePanel()).updateSignature((SignatureFieldImpl) sigField);
			}
		} else {
			super.actionPerformed(e);
		}
	}

	@Override
	public JButton getJbApplySignature() {

		if (applySignatureButton == null) {
			applySignatureButton = new HoverButton(SidebarToolbar.BUTTON_SIZE);
			applySignatureButton.setToolTipText(NoteStrings.messages.getString("ApplySignature"));
			applySignatureButton.setIcon(new SignIcon(FontSizeUtil.scale(16)));

		}
		return applySignatureButton;
	}

	@Override
	public JButton getJbApplyCertSignature() {

		if (applyCertSignatureButton == null) {
			applyCertSignatureButton = new HoverButton(SidebarToolbar.BUTTON_SIZE);
			applyCertSignatureButton.setToolTipText(NoteStrings.messages.getString("ApplyCertifyingSignature"));
			applyCertSignatureButton.setIcon(new CertifyIcon(16));
		}
		return applyCertSignatureButton;
	}

	@Override
	public JButton getJbClearSignature() {

		if (clearSignatureButton == null) {
			clearSignatureButton = new HoverButton(SidebarToolbar.BUTTON_SIZE);
			clearSignatureButton.setToolTipText(NoteStrings.messages.getString("Delete"));
			clearSignatureButton.setIcon(new DeleteIcon(FontSizeUtil.scale(16)));
		}
		return clearSignatureButton;
	}

}
