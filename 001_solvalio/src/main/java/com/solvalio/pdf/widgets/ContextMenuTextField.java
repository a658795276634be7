/*
 * A text field that offers its own right-click menu with cut, copy and paste, backed by the system
 * clipboard. The field registers itself as its own mouse listener, so popup-trigger events on
 * press, release or click show a lazily built menu whose cut and copy items are enabled only while
 * text is selected. Each menu item reports back to this field's actionPerformed through its action
 * command, and the text is then edited directly with setText and setCaretPosition.
 */
package com.solvalio.pdf.widgets;

import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.LocaleStrings;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * This text field provides a context menu for cut, copy, and paste menu items.
 * 
 */
public class ContextMenuTextField extends JTextField implements MouseListener, ActionListener {

	/**
	 * Built on the first popup request and reused afterwards; only the enabled state of the items
	 * is refreshed on each showing.
	 */
	private JPopupMenu popupMenu = null;

	private JMenuItem cutItem = null;
	private JMenuItem copyItem = null;
	private JMenuItem pasteItem = null;

	/**
	 * These strings serve as the action commands that actionPerformed uses to tell the three menu
	 * items apart.
	 */
	private static String CUT_COMMAND = "Cut"; //$NON-NLS-1$
	private static String COPY_COMMAND = "Copy";//$NON-NLS-1$
	public static String PASTE_COMMAND = "Paste"; //$NON-NLS-1$

	public ContextMenuTextField() {
		super();
		registerListeners();
	}

	/*****************************************************************************************
	 * 
	 * @param columns
	 *****************************************************************************************/
	public ContextMenuTextField(int columns) {
		super();
		this.setColumns(columns);
		registerListeners();
	}
	
	/*****************************************************************************************
	 * 
	 * @param s
	 *****************************************************************************************/
	public ContextMenuTextField(String s) {
		super(s);
		registerListeners();
	}
	
	/**
	 * The field listens to its own mouse events so that the popup handlers below receive them.
	 */
	private void registerListeners() {
		addMouseListener(this);

	}

	/*****************************************************************************************
	 * Handles the cut, copy and paste commands of the context menu.
	 * 
	 * @param ev
	 *****************************************************************************************/
	public void actionPerformed(ActionEvent ev) {
		
		// The command is compared by reference, which works because each item's command is set
		// from these same static strings.
		if (ev.getActionCommand() == COPY_COMMAND) {
			if (!PdfUtil.isEmpty(getSelectedText())) {
				copyToClipboard(getSelectedText());
			}
			
		} else if (ev.getActionCommand() == CUT_COMMAND) {

			if (!PdfUtil.isEmpty(getSelectedText())) {
				copyToClipboard(getSelectedText());
				// The text is rebuilt without the selected range and the caret stays at the start
				// of the cut. For example, "abcdef" with "bc" selected (1 to 3) becomes "adef"
				// with the caret at 1.
				int caretPos = getSelectionStart();
				String s = getText();
				setText(s.substring(0, getSelectionStart())
						+ s.substring(getSelectionEnd(), s.length()));
				setCaretPosition(caretPos);
			}
			
		} else if (ev.getActionCommand() == PASTE_COMMAND) {
		
			String clipboardText = readClipboardText();
			if (PdfUtil.isEmpty(clipboardText))
				return;

			// With nothing selected the clipboard text is inserted at the caret. For example,
			// "abc" with the caret at 1 and "XY" on the clipboard gives "aXYbc", and the caret
			// moves to 3, just after the pasted text.
			if (PdfUtil.isEmpty(getSelectedText())) {
				int caretPos = this.getCaretPosition();
				String textBefore = this.getText().substring(0, caretPos);
				String textAfter = this.getText().substring(caretPos,
						this.getText().length());
				this.setText(textBefore + clipboardText + textAfter);
				this.setCaretPosition(caretPos + clipboardText.length());
			} else {
				// Otherwise the selected range is replaced by the clipboard text, and the caret
				// goes to the end of the inserted text.
				int selectionStart = this.getSelectionStart();
				int selectionEnd = this.getSelectionEnd();
			
				String textBefore = this.getText().substring(0, selectionStart);
				String textAfter = this.getText().substring(selectionEnd, this.getText().length());
				this.setText(textBefore + clipboardText + textAfter);
				this.setCaretPosition(selectionStart + clipboardText.length());
			}

		}
	}

	/*****************************************************************************************
	 * Show the pop up menu if the event is a popup trigger.
	 * 
	 * @param ev
	 *            A MouseEvent.
	 *****************************************************************************************/
	public void mousePressed(MouseEvent ev) {

		// The popup trigger is checked on press, release and click because which of these events
		// reports it depends on the platform.
		if (ev.isPopupTrigger()) {
			getPopupMenu().show(this, (int) ev.getPoint().getX(),
					(int) ev.getPoint().getY());
		}
	}

	/*****************************************************************************************
	 * Creates the pop up menu if needed and updates its items.
	 *****************************************************************************************/
	private JPopupMenu getPopupMenu() {
		// The items are added only once. The enabled state below is recomputed on every call so
		// that it matches the selection at the moment the menu is shown.
		if (popupMenu == null) {

			popupMenu = new JPopupMenu();
			popupMenu.add(getCutItem());
			popupMenu.add(getCopyItem());
			popupMenu.add(getPasteItem());

		}

		// Enable or disable items in the pull down menu

		if (PdfUtil.isEmpty(getSelectedText())) {

			getCutItem().setEnabled(false);
			getCopyItem().setEnabled(false);

		} else {

			getCutItem().setEnabled(true);
			getCopyItem().setEnabled(true);

		}

		return popupMenu;
	}

	public JMenuItem getCutItem() {
		if (cutItem == null) {
			// The item is created lazily with a localized label, and this field is registered as
			// its listener. The action command links the item to the matching branch in
			// actionPerformed.
			cutItem = new JMenuItem(LocaleStrings.getString("Cut")); //$NON-NLS-1$
			cutItem.addActionListener(this);
			cutItem.setActionCommand(CUT_COMMAND);
		}
		return cutItem;
	}

	public JMenuItem getCopyItem() {
		if (copyItem == null) {
			copyItem = new JMenuItem(LocaleStrings.getString("Copy")); //$NON-NLS-1$
			copyItem.addActionListener(this);
			copyItem.setActionCommand(COPY_COMMAND);
		}
		return copyItem;
	}

	public JMenuItem getPasteItem() {
		if (pasteItem == null) {
			pasteItem = new JMenuItem(LocaleStrings.getString("Paste")); //$NON-NLS-1$
			pasteItem.addActionListener(this);
			pasteItem.setActionCommand(PASTE_COMMAND);
		}
		return pasteItem;
	}

	public void mouseClicked(MouseEvent ev) {
		if (ev.isPopupTrigger()) {
			getPopupMenu().show(this, (int) ev.getPoint().getX(),
					(int) ev.getPoint().getY());
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent ev) {

		// Same handling as mousePressed, for platforms that report the popup trigger on release.
		if (ev.isPopupTrigger()) {
			getPopupMenu().show(this, (int) ev.getPoint().getX(), (int) ev.getPoint().getY());
		}
	}
	
	/*****************************************************************************************
	 * @return the text on the system clipboard, or null if there is none.
	 *****************************************************************************************/
	private String readClipboardText() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable contents = clipboard.getContents(null);
		
		try {
			// Only string content is accepted. Missing content, another data flavor or a transfer
			// exception all lead to null, and paste then does nothing.
			if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				return (String)contents.getTransferData(DataFlavor.stringFlavor);
				
			}
		} catch (UnsupportedFlavorException ex) {
		} catch (IOException ex) {
		}
		return null;
	}
	
	/*****************************************************************************************
	 * Puts the given text on the system clipboard.
	 * 
	 * @param s
	 *****************************************************************************************/
	private void copyToClipboard(String s) {
		StringSelection stringSelection = new StringSelection(s);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		// No clipboard owner is given, so the field is not told when other content replaces its
		// text.
		clipboard.setContents(stringSelection, null);
	}
}
