/*
 * Adds a right-click menu with cut, copy and paste to a text area. The area listens to its own
 * mouse events, and any of them that is the platform's popup trigger opens the menu at the
 * pointer. The menu and its three items are built once, on first use, and then reused. Each time
 * the menu is shown, cut and copy are re-enabled or disabled to match the current selection.
 * Choosing an item sends its command back to actionPerformed, which calls the matching JTextArea
 * method.
 */
package com.solvalio.pdf.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;

/**
 * Acts as the mouse listener for itself and as the action listener for its own menu items.
 */
public class ContextMenuTextArea extends JTextArea implements MouseListener, ActionListener {

	/**
	 * Built by buildPopupMenu on first use and kept for later popups.
	 */
	private JPopupMenu popupMenu = null;
	private JMenuItem cutItem = null;
	private JMenuItem copyItem = null;
	private JMenuItem pasteItem = null;

	/**
	 * These constants serve as both the action commands of the items and the values
	 * actionPerformed compares against.
	 */
	private static String CUT_COMMAND = "Cut";
	private static String COPY_COMMAND = "Copy";
	public static String PASTE_COMMAND = "Paste";

	public ContextMenuTextArea() {
		super();

		installMouseListener();
	}

	public ContextMenuTextArea(int rows) {
		super();

		setColumns(rows);

		installMouseListener();
	}

	public ContextMenuTextArea(String text) {
		super(text);

		installMouseListener();
	}

	private void installMouseListener() {
		addMouseListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		// Comparing with == works here because each item's action command is set from these same
		// string constants, so the event carries that exact instance.
		if (e.getActionCommand() == COPY_COMMAND) {
			copy();
		} else if (e.getActionCommand() == CUT_COMMAND) {
			cut();
		} else if (e.getActionCommand() == PASTE_COMMAND) {
			paste();
		}
	}

	/**
	 * Fills the menu only on the first call. On every call it enables cut and copy only when text
	 * is selected, because getSelectedText gives null when nothing is selected. Paste keeps its
	 * default enabled state.
	 */
	private JPopupMenu buildPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();

			popupMenu.add(getCutItem());
			popupMenu.add(getCopyItem());
			popupMenu.add(getPasteItem());
		}

		if (PdfUtil.isEmpty((Object) getSelectedText())) {
			getCutItem().setEnabled(false);
			getCopyItem().setEnabled(false);
		} else {
			getCutItem().setEnabled(true);
			getCopyItem().setEnabled(true);
		}

		return popupMenu;
	}

	/**
	 * Creates the item lazily, with a localized label, this area as its listener and the cut
	 * command. The copy and paste getters below follow the same pattern.
	 */
	public JMenuItem getCutItem() {
		if (cutItem == null) {
			cutItem = new JMenuItem(Messages.LocalizedStrings.getString("Cut"));//$NON-NLS-1$
			cutItem.addActionListener(this);
			cutItem.setActionCommand(CUT_COMMAND);
		}

		return cutItem;
	}

	public JMenuItem getCopyItem() {
		if (copyItem == null) {
			copyItem = new JMenuItem(Messages.LocalizedStrings.getString("Copy"));//$NON-NLS-1$
			copyItem.addActionListener(this);
			copyItem.setActionCommand(COPY_COMMAND);
		}

		return copyItem;
	}

	public JMenuItem getPasteItem() {
		if (pasteItem == null) {
			pasteItem = new JMenuItem(Messages.LocalizedStrings.getString("Paste"));//$NON-NLS-1$
			pasteItem.addActionListener(this);
			pasteItem.setActionCommand(PASTE_COMMAND);
		}

		return pasteItem;
	}

	/**
	 * The popup is checked on clicked, pressed and released because platforms differ in which of
	 * these events counts as the popup trigger.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.isPopupTrigger()) {
			JPopupMenu pm = buildPopupMenu();
			pm.show(this, e.getPoint().x, e.getPoint().y);
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			JPopupMenu pm = buildPopupMenu();
			pm.show(this, e.getPoint().x, e.getPoint().y);
		}
	}

	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			JPopupMenu pm = buildPopupMenu();
			pm.show(this, e.getPoint().x, e.getPoint().y);
		}
	}
}
