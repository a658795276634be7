/*
 * Adds to the side-bar pane contract only access to the outline tree that the pane shows.
 */
package com.solvalio.pdfViewer.panels;

import javax.swing.JTree;

/**
 * The side bar pane that shows the outline (bookmarks) of the document as a tree.
 */
public interface BookmarkPanel extends PDFPanel {
	public JTree getBookmarkTree();
}
