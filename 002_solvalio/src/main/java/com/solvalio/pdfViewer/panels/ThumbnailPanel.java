package com.solvalio.pdfViewer.panels;

import javax.swing.JList;
import javax.swing.JToggleButton;

/**
 * The side bar pane that shows a small picture of each page of the document.
 */
public interface ThumbnailPanel extends PDFPanel {
	public JList getThumbList();

	public JToggleButton getToggleButton();
}
