/*
 * Adds to the side-bar pane contract the list of page thumbnails and the toolbar controls around
 * it, so that the viewer can hook its actions onto them and set one box size for every thumbnail.
 */
package com.solvalio.pdfViewer.panels;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * The side bar pane that shows a small picture of each page of the document.
 */
public interface ThumbnailPanel extends PDFPanel {
	public JList getThumbList();

	public JToggleButton getToggleButton();

	/** The toolbar button that opens the menu of thumbnail sizes. */
	public JButton getjbOptions();

	public JPopupMenu getjpmOptionsMenu();

	public JButton getJbZoomOut();

	public JButton getJbZoomIn();

	/** Fits every thumbnail into a box of this size. */
	public void setThumbnailSizes(int width, int height);
}
