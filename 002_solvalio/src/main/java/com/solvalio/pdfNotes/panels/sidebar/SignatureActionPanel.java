/*
 * Adds sign, certify-sign, clear and details buttons to the signature tree's toolbar and keeps
 * them in step with the selected signature node. The constructor places the buttons and wires them
 * to this panel's actionPerformed. That method picks a branch by the button's command string,
 * signs through the notes bean or clears the field, and hands any other command to the superclass.
 * After each mouse press, selection change or document load, the superclass runs first and then
 * updateButtonStates re-reads the selection. The apply buttons are enabled only for an unsigned
 * field, and clear only for a signed one.
 */
package com.solvalio.pdfNotes.panels.sidebar;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdf.print.SidePaneToolBar;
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
import com.solvalio.pdfViewer.icons.InfoIcon;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;
import com.solvalio.pdfViewer.panels.attachments.SignatureTreePanel;
import com.solvalio.pdfViewer.panels.sidebar.SignatureNode;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class SignatureActionPanel extends SignatureTreePanel implements SignaturePanelNotes {
	/**
	 * Created lazily by getContextMenuFactory and then reused for the rest of the panel's life.
	 */
	private SignatureContextMenuController contextMenu;

	private JButton applySignatureButton;
	private JButton applyCertSignatureButton;
	private JButton clearSignatureButton;
	private JButton detailsButton;

	/**
	 * Each command string is set on its button in setupToolbar and tested in actionPerformed; the
	 * details button's command is not among these three, so it reaches the superclass.
	 */
	private static final String APPLY_SIGNATURE_COMMAND = "ApplySignature";
	private static final String APPLY_CERT_SIGNATURE_COMMAND = "ApplyCertSignature";
	private static final String CLEAR_SIGNATURE_COMMAND = "ClearSignature";

	public SignatureActionPanel(PDFViewerBean parentPanel, SidePaneToolBar sidePaneToolBar, JPanel hostingPanel) {
		super(parentPanel, sidePaneToolBar, hostingPanel);
		// The getters create the buttons lazily, so whichever call comes first builds them;
		// setupToolbar adds them and gives them commands before their first enabled state is
		// computed.
		setupToolbar();
		updateButtonStates();

	}

	protected void setupToolbar() {
		// Assumes the inherited toolbar is an AttachmentToolbar; the buttons go into its center
		// part in the order sign, certify, clear, details.
		JToolBar toolbar = ((AttachmentToolbar) getToolbar()).getCenterToolbar();
		toolbar.add(getJbApplySignature());
		toolbar.add(getJbApplyCertSignature());
		toolbar.add(getJbClearSignature());
		toolbar.add(getDetailsButton());

		getJbApplySignature().addActionListener(this);
		getJbApplySignature().setActionCommand(APPLY_SIGNATURE_COMMAND);

		getJbApplyCertSignature().addActionListener(this);
		getJbApplyCertSignature().setActionCommand(APPLY_CERT_SIGNATURE_COMMAND);

		getJbClearSignature().addActionListener(this);
		getJbClearSignature().setActionCommand(CLEAR_SIGNATURE_COMMAND);

		getDetailsButton().addActionListener(this);
		// the details of the signature tree
		getDetailsButton().setActionCommand("SignProps"); //$NON-NLS-1$
	}

	protected void updateButtonStates() {
		SignatureNode selectedNode = getSelectedSignatureNode();
		// With no selection every button is disabled; with a node, the two apply buttons and the
		// clear button are in opposite states, e.g. a signed field gives apply off and clear on.
		getJbApplySignature().setEnabled(selectedNode != null && !selectedNode.getSignatureField().hasBeenSigned());
		getJbApplyCertSignature().setEnabled(selectedNode != null && !selectedNode.getSignatureField().hasBeenSigned());
		getJbClearSignature().setEnabled(selectedNode != null && selectedNode.getSignatureField().hasBeenSigned());
		getDetailsButton().setEnabled(selectedNode != null);
	}

	@Override
	public SignatureContextMenuNotes getSignatureContextMenuNotes() {
		// Casts whatever menu the factory returns, so that menu must be a
		// SignatureContextMenuNotes.
		return (SignatureContextMenuNotes) getContextMenuFactory().getContextMenu();
	}

	@Override
	public SignatureContextMenuHandler getContextMenuFactory() {
		if (contextMenu == null) {
			// The viewer must be a PDFNotesBean here, or the cast throws ClassCastException on
			// first use.
			contextMenu = new SignatureContextMenuController((PDFNotesBean) viewer);
		}
		return contextMenu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == APPLY_SIGNATURE_COMMAND) {
			// The field is re-read and re-checked for being unsigned, so clicking the button for a
			// signed field does nothing even if the button is still enabled.
			SignatureField sigField = getSelectedSignatureField();
			if (sigField != null && !sigField.hasBeenSigned()) {
				try {
					((PDFNotesBean) viewer).signDocument(sigField);
				} catch (PDFException ex) {
					// A failed signing shows the exception's message under the ApplySignature
					// title instead of propagating, and nothing is refreshed afterwards in this
					// method.
					MessageDialog.showErrorWithException(viewer, NoteStrings.messages.getString("ApplySignature"), ex.getMessage(), ex);
				}
			}

		} else if (e.getActionCommand() == APPLY_CERT_SIGNATURE_COMMAND) {
			// Same flow as plain signing, but passes true as the second argument of signDocument.
			SignatureField sigField = getSelectedSignatureField();
			if (sigField != null && !sigField.hasBeenSigned()) {
				try {
					((PDFNotesBean) viewer).signDocument(sigField, true);
				} catch (PDFException ex) {
					MessageDialog.showErrorWithException(viewer, NoteStrings.messages.getString("ApplySignature"), ex.getMessage(), ex);
				}
			}
		} else if (e.getActionCommand() == CLEAR_SIGNATURE_COMMAND) {
			SignatureField sigField = getSelectedSignatureField();
			if (sigField != null) {
				// Clearing needs both a signed field and a dialog result of 0; for an unsigned
				// field the && stops early, so the dialog never opens.
				if (sigField.hasBeenSigned() && MessageDialog.showConfirmDialog(viewer, NoteStrings.messages.getString("ConfirmSignClear"), MessageDialog.CONTINUE_CANCEL) == 0) {
					sigField.clearSignature();
				}

				// The refresh runs even when the user cancelled or the field was unsigned.
				refreshSignatureField((SignatureField2) sigField);
			}
		} else {
			// Commands not matched above, including the details button's SignProps, are handled by
			// SignatureTreePanel.
			super.actionPerformed(e);
		}
	}

	@Override
	public JButton getJbApplySignature() {

		if (applySignatureButton == null) {
			// Built once on first request; later calls return the same button.
			applySignatureButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			applySignatureButton.setToolTipText(NoteStrings.messages.getString("ApplySignature"));
			applySignatureButton.setIcon(new SignIcon(FontSizeUtil.scale(16)));

		}
		return applySignatureButton;
	}

	@Override
	public JButton getJbApplyCertSignature() {

		if (applyCertSignatureButton == null) {
			applyCertSignatureButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			applyCertSignatureButton.setToolTipText(NoteStrings.messages.getString("ApplyCertifyingSignature"));
			applyCertSignatureButton.setIcon(new CertifyIcon(16));
		}
		return applyCertSignatureButton;
	}

	@Override
	public JButton getJbClearSignature() {

		if (clearSignatureButton == null) {
			clearSignatureButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			clearSignatureButton.setToolTipText(NoteStrings.messages.getString("Delete"));
			clearSignatureButton.setIcon(new DeleteIcon(FontSizeUtil.scale(16)));
		}
		return clearSignatureButton;
	}

	/**
	 * The button that shows the details of the selected signature.
	 */
	public JButton getDetailsButton() {
		if (detailsButton == null) {
			detailsButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			detailsButton.setToolTipText(NoteStrings.messages.getString("Details")); //$NON-NLS-1$
			detailsButton.setIcon(new InfoIcon(FontSizeUtil.scale(16)));
		}
		return detailsButton;
	}

	/**
	 * The field of the selected signature, or null when none is selected.
	 */
	private SignatureField2 getSelectedSignatureField() {
		SignatureNode node = getSelectedSignatureNode();
		// Yields null when no node is selected, otherwise whatever field the node holds.
		return node != null ? node.getSignatureField() : null;
	}

	/**
	 * Shows the field anew in the list, under the heading its state now calls for (a cleared
	 * signature goes to the unsigned ones), and the buttons as they now apply.
	 */
	public void refreshSignatureField(SignatureField2 field) {
		// addSignature places the field by its current signed state, and the following button
		// refresh makes apply and clear match that state.
		addSignature(field);
		updateButtonStates();
	}

	// The buttons follow the selection: in the list, from the pages, and a new document's.
	@Override
	public void mousePressed(MouseEvent e) {
		// The superclass handles the event first, so updateButtonStates reads the selection as the
		// superclass leaves it.
		super.mousePressed(e);
		updateButtonStates();
	}

	@Override
	public void componentSelected(AnnotationComponent component) {
		super.componentSelected(component);
		updateButtonStates();
	}

	@Override
	public void componentsDeselected(Vector<AnnotationComponent> components) {
		super.componentsDeselected(components);
		updateButtonStates();
	}

	@Override
	public void loadSignatures(IPDFDocument doc) {
		// After loading, the new document's selection, or the lack of one, sets the buttons.
		super.loadSignatures(doc);
		updateButtonStates();
	}
}
