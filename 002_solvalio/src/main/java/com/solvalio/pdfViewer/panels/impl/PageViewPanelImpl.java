package com.solvalio.pdfViewer.panels.impl;

import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.contextmenus.PageViewContextMenu;
import com.solvalio.pdfViewer.panels.PageViewPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The viewer's pages area: its context menu chooses the page tool the way the toolbar buttons
 * do, by clicking the matching button, so the two stay in step.
 */
public class PageViewPanelImpl implements PageViewPanel, ActionListener {
	private final PDFViewerBean viewer;
	private PageViewContextMenu pageContextMenu;

	public PageViewPanelImpl(PDFViewerBean viewer) {
		this.viewer = viewer;
	}

	public PageViewContextMenu getPageContextMenu() {
		if (pageContextMenu == null) {
			pageContextMenu = new PageViewContextMenu();
			pageContextMenu.getHandToolMenuItem().addActionListener(this);
			pageContextMenu.getTextSelMenuItem().addActionListener(this);
			pageContextMenu.getZoomToolMenuItem().addActionListener(this);
		}
		return pageContextMenu;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == pageContextMenu.getHandToolMenuItem()) {
			viewer.getSelectToolbar().getjbHand().doClick();
		} else if (e.getSource() == pageContextMenu.getTextSelMenuItem()) {
			viewer.getSelectToolbar().getjbSelect().doClick();
		} else if (e.getSource() == pageContextMenu.getZoomToolMenuItem()) {
			viewer.getToolbar().getJbMagRect().doClick();
		}
	}
}
