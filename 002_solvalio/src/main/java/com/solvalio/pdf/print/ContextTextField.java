/*
 * A plain text field that shows a Cut, Copy and Paste context menu. The field registers itself as
 * its own mouse listener. On any mouse event that is the popup trigger, it gets the lazily built
 * menu, enables or disables the items from the current selection, and shows the menu at the
 * pointer. A menu choice comes back to actionPerformed, which calls the field's cut, copy or
 * paste.
 */
package com.solvalio.pdf.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;

public class ContextTextField extends JTextField implements MouseListener, ActionListener {
	/**
	 * These are null until the first popup, then hold the single shared menu and its items.
	 */
	private JPopupMenu popupMenu = null;
	private JMenuItem cutItem = null;
	private JMenuItem copyItem = null;
	private JMenuItem pasteItem = null;
	
	/**
	 * Each string is both the item's action command and its lookup key for the localized label.
	 */
	private static final String CUT_COMMAND = "Cut";
	private static final String COPY_COMMAND = "Copy";
	private static final String PASTE_COMMAND = "Paste";
	
	public ContextTextField() {
		super();
		installListeners();
	}

	/**
	 * Starts empty and sets only the preferred width in columns.
	 */
	public ContextTextField(int iSize) {
		super();
		setColumns(iSize);
		installListeners();
	}
	
	public ContextTextField(String strDef) {
		super(strDef);
		installListeners();
	}
	
	private void installListeners() {
		addMouseListener(this);
	}
	
	/**
	 * Matches the command against the constants set on the items. An unknown command is ignored.
	 */
	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getActionCommand() == COPY_COMMAND)
			copy();
		else if (arg0.getActionCommand() == CUT_COMMAND)
			cut();
		else if (arg0.getActionCommand() == PASTE_COMMAND)
			paste();
	}
	
	/**
	 * The menu is created once, but the enabled state is refreshed on every call, just before it
	 * is shown.
	 */
	private JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			popupMenu.add(getCutItem());
			popupMenu.add(getCopyItem());
			popupMenu.add(getPasteItem());
		}
		
		// Without selected text, cut and copy are disabled. Paste stays enabled in both branches.
		if (PdfUtil.isEmpty((Object) getSelectedText())) {
			getCutItem().setEnabled(false);
			getCopyItem().setEnabled(false);
		} else {
			getCutItem().setEnabled(true);
			getCopyItem().setEnabled(true);
		}
		
		return popupMenu;
	}
	
	private JMenuItem getCutItem() {
		if (cutItem == null) {
			cutItem = new JMenuItem(Messages.LocalizedStrings.get(CUT_COMMAND));
			cutItem.addActionListener(this);
			cutItem.setActionCommand(CUT_COMMAND);
		}
		return cutItem;
	}
	
	private JMenuItem getCopyItem() {
		if (copyItem == null) {
			copyItem = new JMenuItem(Messages.LocalizedStrings.get(COPY_COMMAND));
			copyItem.addActionListener(this);
			copyItem.setActionCommand(COPY_COMMAND);
		}
		return copyItem;
	}
	
	private JMenuItem getPasteItem() {
		if (pasteItem == null) {
			pasteItem = new JMenuItem(Messages.LocalizedStrings.get(PASTE_COMMAND));
			pasteItem.addActionListener(this);
			pasteItem.setActionCommand(PASTE_COMMAND);
		}
		return pasteItem;
	}
	
	/**
	 * Pressed, released and clicked each run this check, because which event is the popup trigger
	 * depends on the platform.
	 */
	public void mouseClicked(MouseEvent arg0) {
		if (arg0.isPopupTrigger() && isVisible()) {
			getPopupMenu().show (this, (int) arg0.getPoint().getX(), (int) arg0.getPoint().getY());
		}
	}
	
	public void mouseEntered(MouseEvent arg0) {
	}
	
	public void mouseExited(MouseEvent arg0) {
	}
	
	public void mouseReleased(MouseEvent arg0) {
		if (arg0.isPopupTrigger() && isVisible()) {
			getPopupMenu().show (this, (int) arg0.getPoint().getX(), (int) arg0.getPoint().getY());
		}
	}
	
	public void mousePressed(MouseEvent arg0) {
		if (arg0.isPopupTrigger() && isVisible()) {
			getPopupMenu().show (this, (int) arg0.getPoint().getX(), (int) arg0.getPoint().getY());
		}
	}
}
