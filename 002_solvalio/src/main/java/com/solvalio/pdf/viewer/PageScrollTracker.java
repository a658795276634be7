/*
 * Enables the toolbar's previous-page and next-page buttons from the viewer's current page; it is
 * called on every scroll but acts only when the page or the page count changed. The static command
 * strings identify the buttons, and while they are null no button matches.
 */
package com.solvalio.pdf.viewer;

import java.awt.Component;

import javax.swing.AbstractButton;

import com.solvalio.pdfViewer.PDFViewerBean;

/**
 * Follows the scrolling of a viewer and keeps its page buttons in step: the button that pages
 * back is off on the first page, the one that pages on is off on the last. The buttons are known
 * by their action commands, which the viewer sets here once.
 */
public class PageScrollTracker {
	/**
	 * The action command of the button that goes to the previous page.
	 */
	public static String pageLessCommand;

	/**
	 * The action command of the button that goes to the next page.
	 */
	public static String pageMoreCommand;

	private final PDFViewerBean viewer;
	/**
	 * -1 never equals a real page, so the first call always updates the buttons.
	 */
	private int lastPage = -1;
	private int lastPageCount = -1;

	public PageScrollTracker(PDFViewerBean viewer) {
		this.viewer = viewer;
	}

	/**
	 * Called on each scroll of the viewer: when the current page or the page count changed since
	 * the last call, the page buttons are enabled or disabled for it.
	 */
	public void scrollChanged() {
		int page = viewer.getPageNumber();
		int pageCount = viewer.getPageCount();
		if (page == lastPage && pageCount == lastPageCount) {
			return;
		}
		lastPage = page;
		lastPageCount = pageCount;

		// Only direct children of the toolbar are searched, so buttons nested in other containers
		// are not reached.
		Component[] components = viewer.getToolbar().getComponents();
		for (int i = 0; i < components.length; i++) {
			if (!(components[i] instanceof AbstractButton)) {
				continue;
			}
			AbstractButton button = (AbstractButton) components[i];
			String command = button.getActionCommand();
			if (command != null && command.equals(pageLessCommand)) {
				// Pages are numbered from 1, so page 1 disables the previous button, and a
				// one-page document disables both buttons.
				button.setEnabled(page > 1);
			} else if (command != null && command.equals(pageMoreCommand)) {
				button.setEnabled(page < pageCount);
			}
		}
	}

	/**
	 * Forgets the page last seen, as pages were inserted or removed; the next scroll updates the
	 * buttons again.
	 */
	public void reset() {
		// Setting both to -1 makes the next scrollChanged act even when the page and the count
		// look unchanged.
		lastPage = -1;
		lastPageCount = -1;
	}
}
