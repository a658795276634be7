package com.solvalio.pdf.print;

import com.solvalio.pdf.dialogs.Messages;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JRootPane;

/**
 * This class simply wraps the SearchPanel in a BaseDialog so that the user can use the Search from a non-modal
 * dialog.
 */
public class SearchDialog extends BaseDialog implements SearchWindow {
	private SearchPanel searchPanel = null;

	public SearchDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	public SearchDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * Chooses the constructor matching the owner type; any other window, or null, gives an
	 * ownerless dialog.
	 */
	public static SearchDialog forWindow(Window owner) {
		if (owner instanceof Frame) {
			return new SearchDialog((Frame) owner);
		} else if (owner instanceof Dialog) {
			return new SearchDialog((Dialog) owner);
		} else {
			return new SearchDialog((Frame) null);
		}
	}

	private void initialize() {
		setModal(false);
		setTitle(Messages.strings.get("Search")); //$NON-NLS-1$

		// Add the search panel to the dialog
		setContentPane(getSearchPanel());
		pack();

		// Status starts at zero occurrences before any search has run.
		getSearchPanel().getStatusLabel().setText("0 " + Messages.strings.get("TextOccurrences")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public SearchPanel getSearchPanel() {
		// Created once and reused, so the content pane and the status label refer to the same
		// panel.
		if (searchPanel == null) {
			searchPanel = new SearchPanel();
		}
		return searchPanel;
	}

	@Override
	public JRootPane getHostRootPane() {
		return getRootPane();
	}

	@Override
	public Window getWindow() {
		return this;
	}

	@Override
	public String getDialogTitle() {
		return getTitle();
	}
}
