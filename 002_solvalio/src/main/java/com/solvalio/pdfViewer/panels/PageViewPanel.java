package com.solvalio.pdfViewer.panels;

import com.solvalio.pdfViewer.contextmenus.PageViewContextMenu;

/**
 * The pages area of the viewer, as far as its context menu goes.
 */
public interface PageViewPanel {
	/**
	 * The menu shown on a right click on a page: the hand, text selection and zoom tools.
	 */
	public PageViewContextMenu getPageContextMenu();
}
