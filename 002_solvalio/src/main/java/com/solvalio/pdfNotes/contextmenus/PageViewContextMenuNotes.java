/*
 * Adds a Paste item, a Sticky Note item and a Pencil item to the viewer's page-view popup through
 * the superclass's addMenuItems hook, ahead of the entries the superclass adds. Each item and
 * separator is created on the first call to its getter and cached, so later calls return the
 * component placed in the menu.
 */
package com.solvalio.pdfNotes.contextmenus;

import com.solvalio.pdf.util.PdfStrings;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdfViewer.contextmenus.PageViewContextMenu;
import com.solvalio.pdfViewer.icons.PasteIcon;
import com.solvalio.pdfViewer.icons.NoteIcon;
import com.solvalio.pdfViewer.icons.InkIcon;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class PageViewContextMenuNotes extends PageViewContextMenu {
	private JMenuItem pasteMenuItem, stickyNoteMenuItem, pencilMenuItem, spareMenuItem = null;
	private JSeparator pencilSeparator, pasteSeparator;

	public JPopupMenu getPopupMenu() {
		return super.getPopupMenu();
	}

	@Override
	protected void addMenuItems(JPopupMenu menu) {
		// These five components are added before super.addMenuItems(menu) runs, so they come ahead
		// of the inherited entries; the paste separator splits Paste from the two drawing items.
		popupMenu.add(getPasteMenuItem());
		popupMenu.add(getPasteSeparator());
		popupMenu.add(getStickyNoteMenuItem());
		popupMenu.add(getPencilMenuItem());
		popupMenu.add(getPencilSeparator());
		
		super.addMenuItems(menu);
	}

	public JMenuItem getStickyNoteMenuItem() {
		if (stickyNoteMenuItem == null) {
			stickyNoteMenuItem = new JMenuItem(PdfStrings.instance.getString("StickyNote"), new NoteIcon(FontSizeUtil.scale(16)));
		}
		return stickyNoteMenuItem;
	}

	public JMenuItem getPencilMenuItem() {
		if (pencilMenuItem == null) {
			pencilMenuItem = new JMenuItem(PdfStrings.instance.getString("Pencil"), new InkIcon(FontSizeUtil.scale(16)));
		}
		return pencilMenuItem;
	}

	public JMenuItem getPasteMenuItem() {
		if (pasteMenuItem == null) {
			pasteMenuItem = new JMenuItem(PdfStrings.instance.getString("Paste"), new PasteIcon(FontSizeUtil.scale(16)));
			// The platform menu modifier plus V, as on the annotation menu's Paste item.
			pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		return pasteMenuItem;
	}

	public JSeparator getPencilSeparator() {
		if (pencilSeparator == null) {
			pencilSeparator = new JPopupMenu.Separator();
		}
		return pencilSeparator;
	}

	public JSeparator getPasteSeparator() {
		if (pasteSeparator == null) {
			pasteSeparator = new JPopupMenu.Separator();
		}
		return pasteSeparator;
	}
}
