/*
 * Declares accessors plus enableEditing. Callers obtain the context menu and the getjbCW and
 * getjbCCW buttons from the implementing panel, and switch its editing commands together through
 * one call.
 */
package com.solvalio.pdfNotes.panels;

import com.solvalio.pdfNotes.contextmenus.ThumbnailContextMenu;

import javax.swing.JButton;

/**
 * The thumbnail panel of the notes bean: besides the viewer's thumbnails it rotates the selected
 * pages (its two buttons and its context menu).
 */
public interface ThumbnailPanelNotes {

	public ThumbnailContextMenu getThumbnailContextMenu();

	/**
	 * Turns the page editing commands on or off (off for a document that may not be changed).
	 */
	public void enableEditing(boolean bEnable);

	public JButton getjbCW();

	public JButton getjbCCW();
}
