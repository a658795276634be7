/*
 * Builds the two page context menus on first request and handles all their items in one
 * actionPerformed, by matching the event source against each menu's items. Tool items on either
 * menu press the matching toolbar button. The text menu's copy item puts the viewer's selected
 * text on the system clipboard.
 */
package com.solvalio.pdfViewer.panels.impl;

import com.solvalio.pdf.TextSelection;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.contextmenus.PageViewContextMenu;
import com.solvalio.pdfViewer.contextmenus.TextSelectionContextMenu;
import com.solvalio.pdfViewer.panels.PageViewPanel;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The viewer's pages area: its context menus choose the page tool the way the toolbar buttons
 * do, by clicking the matching button, so the two stay in step; the menu of selected text copies
 * the text to the clipboard.
 */
public class PageViewPanelImpl implements PageViewPanel, ActionListener {
	private final PDFViewerBean viewer;
	private PageViewContextMenu pageContextMenu;
	private TextSelectionContextMenu textContextMenu;

	public PageViewPanelImpl(PDFViewerBean viewer) {
		this.viewer = viewer;
	}

	public PageViewContextMenu getPageContextMenu() {
		// Created once and then reused. Listeners are attached only here, so each item reports to
		// this object exactly once.
		if (pageContextMenu == null) {
			pageContextMenu = new PageViewContextMenu();
			pageContextMenu.getHandToolMenuItem().addActionListener(this);
			pageContextMenu.getTextSelMenuItem().addActionListener(this);
			pageContextMenu.getZoomToolMenuItem().addActionListener(this);
		}
		return pageContextMenu;
	}

	public TextSelectionContextMenu getTextSelectionContextMenu() {
		if (textContextMenu == null) {
			textContextMenu = new TextSelectionContextMenu();
			textContextMenu.getCopyMenuItem().addActionListener(this);
			textContextMenu.getHandToolMenuItem().addActionListener(this);
			textContextMenu.getTextSelMenuItem().addActionListener(this);
			textContextMenu.getZoomToolMenuItem().addActionListener(this);
			// The viewer opens links by clicking them with the hand tool; this menu has no link.
			textContextMenu.getOpenLinkMenuItem().setVisible(false);
			textContextMenu.getLinkSeparator().setVisible(false);
		}
		return textContextMenu;
	}

	public void actionPerformed(ActionEvent e) {
		// Each menu is checked for null first, since one may not have been built yet when the
		// other fires.
		if (textContextMenu != null && e.getSource() == textContextMenu.getCopyMenuItem()) {
			TextSelection selection = viewer.getSelectedText();
			// With no selection the copy does nothing and the clipboard keeps its contents.
			if (selection != null) {
				StringSelection text = new StringSelection(selection.getText());
				// The selection serves as both the contents and the owner, since StringSelection
				// implements ClipboardOwner.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
			}
		} else if ((pageContextMenu != null && e.getSource() == pageContextMenu.getHandToolMenuItem())
				|| (textContextMenu != null && e.getSource() == textContextMenu.getHandToolMenuItem())) {
			// doClick fires the button's own action, so the viewer changes tool and the toolbar
			// shows it exactly as after a real click.
			viewer.getSelectToolbar().getjbHand().doClick();
		} else if ((pageContextMenu != null && e.getSource() == pageContextMenu.getTextSelMenuItem())
				|| (textContextMenu != null && e.getSource() == textContextMenu.getTextSelMenuItem())) {
			viewer.getSelectToolbar().getjbSelect().doClick();
		} else if ((pageContextMenu != null && e.getSource() == pageContextMenu.getZoomToolMenuItem())
				|| (textContextMenu != null && e.getSource() == textContextMenu.getZoomToolMenuItem())) {
			viewer.getToolbar().getJbMagRect().doClick();
		}
	}
}
