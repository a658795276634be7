/*
 * Builds a lazily created attachment popup menu whose items are also exposed one by one through
 * getters. The editable flag given to the constructor decides whether the add, edit-description,
 * convert and delete items join the open, save and save-all items. Each item getter creates its
 * item on the first call and returns that same instance afterwards, so the menu and any caller
 * share one object per item.
 */
package com.solvalio.pdfViewer.contextmenus;

import com.solvalio.pdf.dialogs.Messages;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class AttachmentContextMenu {
	/**
	 * Set only by the constructor and read only while getPopupMenu builds the menu for the first
	 * time.
	 */
	private boolean editable = false;
	
	private JPopupMenu popupMenu;
	
	private JMenuItem openItem;
	private JMenuItem saveItem;
	private JMenuItem saveAllItem;
	private JMenuItem deleteItem;
	private JMenuItem addItem;
	private JMenuItem editDescriptionItem;
	private JMenuItem convertItem;
	
	/**
	 * @return the popupMenu
	 */
	public JPopupMenu getPopupMenu() {
		// The menu is built once; later calls return the cached menu without checking editable
		// again, and the order of the add calls is the order shown on screen.
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			popupMenu.add(getjmiOpenAttachment());
			popupMenu.add(getjmiSaveAttachment());
			popupMenu.add(getjmiSaveAllAttachments());
			if (editable) {
				popupMenu.add(getjmiAddAttachment());
				popupMenu.add(getjmiEditDescription());
				popupMenu.add(getjmiConvert());
				popupMenu.add(getjmiDeleteAttachment());
			}
		}
		return popupMenu;
	}

	public AttachmentContextMenu(boolean editable) {
		this.editable = editable;
	}

	public JMenuItem getjmiSaveAllAttachments() {
		if (saveAllItem == null) {
			saveAllItem = new JMenuItem(Messages.LocalizedStrings.getString("SaveAllAttachments")); //$NON-NLS-1$
		}
		return saveAllItem;
	}

	public JMenuItem getjmiOpenAttachment() {
		if (openItem == null) {
			openItem = new JMenuItem(Messages.LocalizedStrings.getString("OpenAttachment")); //$NON-NLS-1$
		}
		return openItem;
	}

	public JMenuItem getjmiSaveAttachment() {
		if (saveItem == null) {
			saveItem = new JMenuItem(Messages.LocalizedStrings.getString("SaveAttachment")); //$NON-NLS-1$
		}
		return saveItem;
	}
	
	public JMenuItem getjmiDeleteAttachment() {
		if (deleteItem == null) {
			deleteItem = new JMenuItem(Messages.LocalizedStrings.getString("DeleteAttachment")); //$NON-NLS-1$
		}
		return deleteItem;
	}
	
	public JMenuItem getjmiAddAttachment() {
		if (addItem == null) {
			addItem = new JMenuItem(Messages.LocalizedStrings.getString("AddAttachment")); //$NON-NLS-1$
		}
		return addItem;
	}
	
	public JMenuItem getjmiEditDescription() {
		if (editDescriptionItem == null) {
			editDescriptionItem = new JMenuItem(Messages.LocalizedStrings.getString("EditDescription")); //$NON-NLS-1$
		}
		return editDescriptionItem;
	}
	
	public JMenuItem getjmiConvert() {
		if (convertItem == null) {
			convertItem = new JMenuItem(Messages.LocalizedStrings.getString("ConvertToPDF")); //$NON-NLS-1$
		}
		return convertItem;
	}
}
