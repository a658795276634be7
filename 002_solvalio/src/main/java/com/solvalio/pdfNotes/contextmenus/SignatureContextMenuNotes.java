/*
 * Replaces the inherited signature-field popup with one whose entries apply a signature, apply a
 * certifying signature, clear a signature, move the field and delete it, followed by the details
 * entry inherited from SignatureContextMenu. The menu is assembled once, on the first getPopupMenu
 * call, and stored in the inherited popupMenu field. Each entry and separator is created lazily
 * and cached. Whether the menu appears is decided at show time by the inherited active flag.
 */
package com.solvalio.pdfNotes.contextmenus;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.print.PopupCursorListener;
import com.solvalio.pdfNotes.common.NoteStrings;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.contextmenus.SignatureContextMenu;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class SignatureContextMenuNotes extends SignatureContextMenu {

	private JMenuItem sigFieldApplySignatureMenuItem;
	private JMenuItem sigFieldApplyCertifyingSignatureMenuItem;
	private JMenuItem sigFieldClearSignatureMenuItem;
	private JMenuItem sigFieldEditMenuItem;
	private JMenuItem deleteMenuItem;
	private JSeparator trustedCertSeparator;
	private JSeparator deleteDivider;
	
	/**
	 * The viewer bean goes only to the superclass; this class keeps no reference of its own.
	 */
	public SignatureContextMenuNotes(PDFViewerBean pdfViewerBean) {
		super(pdfViewerBean);
	}

	public JPopupMenu getPopupMenu(){
		if (popupMenu == null){
			popupMenu = new JPopupMenu() {
				// the menu is only shown while it is active
				public void show(Component invoker, int x, int y){
					// The enclosing menu's active flag is read on every show request, so toggling
					// it takes effect the next time without rebuilding the popup; when the flag is
					// false the request does nothing.
					if (SignatureContextMenuNotes.this.active){
						super.show(invoker, x, y);
					}
				}
			};
			// The listener is attached only when JavaVersion.needsPopupListener() is true, as in
			// the annotation menu.
			if (JavaVersion.needsPopupListener()){
				popupMenu.addPopupMenuListener(new PopupCursorListener());
			}
			
			// Display order: the three signing actions, a separator, move, delete, a separator,
			// then the inherited details item.
			popupMenu.add(getSigFieldApplySignatureMenuItem());
			popupMenu.add(getSigFieldApplyCertifyingSignatureMenuItem());
			popupMenu.add(getSigFieldClearSignatureMenuItem());
			popupMenu.add(getTrustedCertSeparator());
			popupMenu.add(getSigFieldEdit());
			popupMenu.add(getDeleteMenuItem());
			popupMenu.add(getDeleteDivider());
			popupMenu.add(getDetailsMenuItem());
		}
		return popupMenu;
	}
	
	
	/**
	 * @return the sigFieldApplySignatureMenuItem
	 */
	public JMenuItem getSigFieldApplySignatureMenuItem() {
		if (sigFieldApplySignatureMenuItem == null){
			sigFieldApplySignatureMenuItem = new JMenuItem(NoteStrings.instance.getString("ApplySignature"));
		}
		return sigFieldApplySignatureMenuItem;
	}	

	/**
	 * @return the sigFieldApplyCertifyingSignatureMenuItem
	 */
	public JMenuItem getSigFieldApplyCertifyingSignatureMenuItem() {
		if (sigFieldApplyCertifyingSignatureMenuItem == null){
			sigFieldApplyCertifyingSignatureMenuItem = new JMenuItem(NoteStrings.instance.getString("ApplyCertifyingSignature"));
		}
		return sigFieldApplyCertifyingSignatureMenuItem;
	}

	/**
	 * @return the sigFieldClearSignatureMenuItem
	 */
	public JMenuItem getSigFieldClearSignatureMenuItem() {
		if (sigFieldClearSignatureMenuItem == null){
			sigFieldClearSignatureMenuItem = new JMenuItem(NoteStrings.instance.getString("ClearSignature"));
		}
		return sigFieldClearSignatureMenuItem;
	}
	
	
	/**
	 * @return the sigFieldEditMenuItem
	 */
	public JMenuItem getSigFieldEdit() {
		if (sigFieldEditMenuItem == null){
			// The edit entry is labelled with the Move string.
			sigFieldEditMenuItem = new JMenuItem(NoteStrings.instance.getString("Move"));
		}
		return sigFieldEditMenuItem;
	}
	
	
	/**
	 * @return the trustedCertSeparator
	 */
	public JSeparator getTrustedCertSeparator() {
		if (trustedCertSeparator == null){
			trustedCertSeparator = new JPopupMenu.Separator();
		}
		return trustedCertSeparator;
	}
	
	
	/**
	 * @return the deleteDivider
	 */
	public JSeparator getDeleteDivider() {
		if (deleteDivider == null){
			deleteDivider = new JPopupMenu.Separator();
		}
		return deleteDivider;
	}
	
	
	/**
	 * @return the deleteMenuItem
	 */
	public JMenuItem getDeleteMenuItem() {
		if (deleteMenuItem == null){
			deleteMenuItem = new JMenuItem(NoteStrings.instance.getString("Delete"));
		}
		return deleteMenuItem;
	}
	
	

}
