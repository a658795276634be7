/*
 * A history entry whose view fields can be overwritten from a GotoPageAction, so repeated
 * scrolling changes one entry instead of appending many. After such an update,
 * LocationHistoryImpl.updateCurrent can drop the entry when it matches the one before.
 */
package com.solvalio.pdfViewer.history.impl;

import com.solvalio.pdf.actions.GotoPageAction;

/**
 * A view reached by scrolling within a page. While the user goes on scrolling on the same page
 * the entry follows the view instead of new entries being added.
 */
public class ScrollHistoryEntry extends HistoryEntry {

	public ScrollHistoryEntry(int pageIndex, int x, int y, double scale, int zoomMode, int visiblePage) {
		super(pageIndex, x, y, scale, zoomMode, visiblePage);
	}

	/**
	 * Moves the entry to the view of location; the visible page it was recorded on stays.
	 */
	public void update(GotoPageAction location) {
		// The page's index is read directly, so location must carry a page.
		pageIndex = location.getPage().getPageIndex();
		x = location.getX();
		y = location.getY();
		scale = location.getScale();
		zoomMode = location.getZoomMode();
	}

	@Override
	public String toString() {
		return "scroll " + super.toString();
	}
}
