/*
 * Builds one popup menu at construction and shows it on every click, with the button acting as its
 * own action listener. The menu items carry only action commands and get no listeners here. The
 * owning panel must take the items through the getters and add its listeners before a click on
 * them has an effect. With bookmarks set, the menu reads expand-top-level, a separator, then text
 * and XML export; otherwise it holds just the two export items.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.HoverButton;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The options button of the bookmarks and comments panels: a click opens a menu to export the
 * tree as text or XML and, for bookmarks, to expand the top-level bookmarks. The menu items carry
 * the action commands below; the panel listens to them.
 */
@SuppressWarnings("serial")
public class BookmarkExportButton extends HoverButton implements ActionListener {
	public static final String EXPORT_TEXT_COMMAND = "ExportText"; //$NON-NLS-1$
	public static final String EXPORT_XML_COMMAND = "ExportXML"; //$NON-NLS-1$
	public static final String EXPAND_TOP_LEVEL = "ExpandTopLevel"; //$NON-NLS-1$
	public static final String PRINT_COMMAND = "Print"; //$NON-NLS-1$

	private final JPopupMenu popupMenu = new JPopupMenu();
	private final JMenuItem exportTextItem;
	private final JMenuItem exportXMLItem;
	/**
	 * Not final because it is made only for the bookmarks menu and stays null otherwise.
	 */
	private JMenuItem expandLevelItem;

	/**
	 * @param size the fixed size of the button
	 * @param bookmarks whether the menu is the bookmarks one, with the item that expands the top
	 *            level
	 */
	public BookmarkExportButton(Dimension size, boolean bookmarks) {
		super(size);

		exportTextItem = new JMenuItem(Messages.getString("ExportAsText")); //$NON-NLS-1$
		exportTextItem.setActionCommand(EXPORT_TEXT_COMMAND);
		exportXMLItem = new JMenuItem(Messages.getString("ExportAsXML")); //$NON-NLS-1$
		exportXMLItem.setActionCommand(EXPORT_XML_COMMAND);

		if (bookmarks) {
			expandLevelItem = new JMenuItem(Messages.getString("ExpandTopLevel")); //$NON-NLS-1$
			expandLevelItem.setActionCommand(EXPAND_TOP_LEVEL);
			popupMenu.add(expandLevelItem);
			popupMenu.addSeparator();
		}
		popupMenu.add(exportTextItem);
		popupMenu.add(exportXMLItem);

		addActionListener(this);
	}

	/**
	 * Opens the menu under the button.
	 */
	public void actionPerformed(ActionEvent e) {
		// An offset of the button's height puts the menu's top-left corner at the button's
		// bottom-left corner.
		popupMenu.show(this, 0, getHeight());
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	/**
	 * Returns the same menu as getPopupMenu.
	 */
	public JPopupMenu getExportMenu() {
		return popupMenu;
	}

	public JMenuItem getExportTextItem() {
		return exportTextItem;
	}

	public JMenuItem getExportXMLItem() {
		return exportXMLItem;
	}

	/**
	 * The item that expands the top-level bookmarks; null on the comments menu.
	 */
	public JMenuItem getExpandLevelItem() {
		return expandLevelItem;
	}
}
