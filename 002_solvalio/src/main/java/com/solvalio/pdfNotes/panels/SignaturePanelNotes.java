package com.solvalio.pdfNotes.panels;

import com.solvalio.pdfNotes.contextmenus.SignatureContextMenuNotes;

/**
 * The signature panel of the notes bean: its signature fields have the editor's context menu
 * (apply, certify, clear, move, delete a signature).
 */
public interface SignaturePanelNotes {

	public SignatureContextMenuNotes getSignatureContextMenuNotes();
}
