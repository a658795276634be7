/*
 * Builds a two-item popup, Complete then Cancel, with the menu and each item created once by its
 * getter and reused afterwards. No listeners or action commands are set here, so callers attach
 * listeners to the items that the getters return.
 */
package com.solvalio.pdfNotes.contextmenus.handlers;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.PopupCursorListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The popup shown on a right click while a shape of several vertices (polygon, polyline, area or
 * perimeter) is being drawn: Complete ends the shape at the last vertex, Cancel drops it. The tool
 * that shows it listens to both items.
 */
public class ContextMenu {
	private JPopupMenu popupMenu;
	private JMenuItem completeItem;
	private JMenuItem cancelItem;

	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			// The popup listener is added only on Java versions that JavaVersion reports as
			// needing it.
			if (JavaVersion.needsPopupListener()) {
				popupMenu.addPopupMenuListener(new PopupCursorListener());
			}
			popupMenu.add(getCompleteItem());
			popupMenu.add(getCancelItem());
		}
		return popupMenu;
	}

	public JMenuItem getCompleteItem() {
		if (completeItem == null) {
			completeItem = new JMenuItem(Messages.getString("Complete")); //$NON-NLS-1$
		}
		return completeItem;
	}

	public JMenuItem getCancelItem() {
		if (cancelItem == null) {
			cancelItem = new JMenuItem(Messages.getString("Cancel")); //$NON-NLS-1$
		}
		return cancelItem;
	}
}
