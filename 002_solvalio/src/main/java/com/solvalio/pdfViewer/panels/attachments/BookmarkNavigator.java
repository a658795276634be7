package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.Bookmark;

/**
 * Receives a bookmark.
 */
public interface BookmarkNavigator {
	
	/**
	 * called with a bookmark
	 * @param bookmark the bookmark
	 */
	public void bookmarkSelected(Bookmark bookmark);
}
