package com.solvalio.pdfViewer.panels;

import java.awt.Component;
import java.util.List;

import javax.swing.JButton;

/**
 * The toolbar at the top of a side panel (thumbnails, bookmarks, attachments, layers,
 * signatures, destinations, tags, comments): its buttons and the button that closes the panel.
 */
public interface PanelToolbar {
	/**
	 * The button that closes the panel; the viewer gives it the action command that hides the
	 * pane.
	 */
	JButton getCloseButton();

	/** The buttons on the toolbar, in the order they are shown. */
	List<Component> getButtons();

	/** The height of the toolbar, in pixels. */
	int getHeight();
}
