/*
 * Lets search code work with either hosting form through one interface: the panel, the host root
 * pane, the window and the title.
 */
package com.solvalio.pdf.print;

import java.awt.Window;

import javax.swing.JRootPane;

/**
 * The window that holds the search controls: a dialog of its own, or a pane hosted elsewhere.
 */
public interface SearchWindow {
	public SearchPanel getSearchPanel();

	/** The root pane the search controls sit in (its default button starts a search). */
	public JRootPane getHostRootPane();

	public JRootPane getRootPane();

	public Window getWindow();

	public String getDialogTitle();
}
