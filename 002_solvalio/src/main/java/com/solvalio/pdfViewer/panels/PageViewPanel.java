package com.solvalio.pdfViewer.panels;

import com.solvalio.pdfViewer.contextmenus.PageViewContextMenu;
import com.solvalio.pdfViewer.contextmenus.TextSelectionContextMenu;

/**
 * The pages area of the viewer, as far as its context menus go.
 */
public interface PageViewPanel {
	/**
	 * The menu shown on a right click on a page: the hand, text selection and zoom tools.
	 */
	public PageViewContextMenu getPageContextMenu();

	/**
	 * The menu shown on a right click while text is selected: copy, and the same tools.
	 */
	public TextSelectionContextMenu getTextSelectionContextMenu();
}
