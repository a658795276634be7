/*
 * Declares accessors only. Callers obtain the panel's context menu and its three buttons through
 * these getters; nothing declared here creates or changes them.
 */
package com.solvalio.pdfNotes.panels;

import com.solvalio.pdfNotes.contextmenus.SignatureContextMenuNotes;

import javax.swing.JButton;

/**
 * The signature panel of the notes bean: its signature fields have the editor's context menu
 * (apply, certify, clear, move, delete a signature), and its tool bar the buttons that sign,
 * certify and clear the selected one.
 */
public interface SignaturePanelNotes {

	public SignatureContextMenuNotes getSignatureContextMenuNotes();

	public JButton getJbApplySignature();

	public JButton getJbApplyCertSignature();

	public JButton getJbClearSignature();
}
