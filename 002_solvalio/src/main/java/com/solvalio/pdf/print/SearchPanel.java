/*
 * Builds the search dialog's components and lays them out once in the constructor. Each control is
 * made lazily by its getter and cached, so the layout and outside code wiring listeners get the
 * same instance. The panel holds no search logic: callers read the inputs, show the progress
 * panel, set the labels and fill the list. The hidden rows and disabled buttons are the state
 * before any search.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.dialogs.Messages;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * The controls of the search dialog: the text to find and the search options, the search and
 * cancel buttons, a progress bar shown while the pages are searched, the counts of what was
 * found, the list of results with buttons to step through them, and a close button.
 */
@SuppressWarnings("serial")
public class SearchPanel extends JPanel {
	private JTextField searchField;
	private JCheckBox matchCaseCheckBox;
	private JCheckBox wholeWordsCheckBox;
	private JCheckBox searchAnnotationsCheckBox;
	private JCheckBox searchFieldsCheckBox;
	private JButton searchButton;
	private JButton cancelButton;
	private JPanel progressPanel;
	private JProgressBar progressBar;
	private JLabel statusLabel;
	private JLabel textCountLabel;
	private JLabel annotationCountLabel;
	private JLabel fieldCountLabel;
	private JList resultsList;
	private JButton previousButton;
	private JButton nextButton;
	private JButton closeButton;

	public SearchPanel() {
		// hidemode 3 makes hidden components take no space, so the progress row and the extra
		// counts collapse until shown; the sixth row, holding the results list, is the one that
		// grows.
		super(new MigLayout("fill, hidemode 3", "[grow][]", "[][][][][][grow][]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// split 2 puts the label and the field in the first column's cell, and the search button
		// goes into the second column.
		add(new JLabel(Messages.getString("Find") + ':'), "split 2"); //$NON-NLS-1$ //$NON-NLS-2$
		add(getSearchField(), "growx"); //$NON-NLS-1$
		// One size group spans the search, previous, next and close buttons, so all four share a
		// width.
		add(getSearchButton(), "sg buttons, wrap"); //$NON-NLS-1$

		add(getMatchCaseCheckBox(), "split 2"); //$NON-NLS-1$
		add(getWholeWordsCheckBox(), "wrap"); //$NON-NLS-1$
		add(getSearchAnnotationsCheckBox(), "split 2"); //$NON-NLS-1$
		add(getSearchFieldsCheckBox(), "wrap"); //$NON-NLS-1$

		add(getProgressPanel(), "span 2, growx, wrap"); //$NON-NLS-1$

		add(getTextCountLabel(), "split 3"); //$NON-NLS-1$
		add(getAnnotationCountLabel());
		add(getFieldCountLabel(), "wrap"); //$NON-NLS-1$

		// w and h set the list's preferred size; grow, with the growing row, gives it any extra
		// room when the dialog is enlarged.
		add(new JScrollPane(getResultsList()), "span 2, grow, w 360, h 240, wrap"); //$NON-NLS-1$

		add(getPreviousButton(), "split 3, sg buttons"); //$NON-NLS-1$
		add(getNextButton(), "sg buttons"); //$NON-NLS-1$
		// gapleft push moves the close button to the right edge, away from the stepping buttons.
		add(getCloseButton(), "gapleft push, sg buttons"); //$NON-NLS-1$
	}

	/**
	 * Twenty columns only sets the preferred width; growx in the layout can widen the field.
	 */
	public JTextField getSearchField() {
		if (searchField == null)
			searchField = new JTextField(20);
		return searchField;
	}

	public JCheckBox getMatchCaseCheckBox() {
		if (matchCaseCheckBox == null)
			matchCaseCheckBox = new JCheckBox(Messages.getString("CaseSensitive")); //$NON-NLS-1$
		return matchCaseCheckBox;
	}

	public JCheckBox getWholeWordsCheckBox() {
		if (wholeWordsCheckBox == null)
			wholeWordsCheckBox = new JCheckBox(Messages.getString("WholeWordsOnly")); //$NON-NLS-1$
		return wholeWordsCheckBox;
	}

	public JCheckBox getSearchAnnotationsCheckBox() {
		if (searchAnnotationsCheckBox == null)
			searchAnnotationsCheckBox = new JCheckBox(Messages.getString("SearchComments")); //$NON-NLS-1$
		return searchAnnotationsCheckBox;
	}

	public JCheckBox getSearchFieldsCheckBox() {
		if (searchFieldsCheckBox == null)
			searchFieldsCheckBox = new JCheckBox(Messages.getString("SearchFormFields")); //$NON-NLS-1$
		return searchFieldsCheckBox;
	}

	public JButton getSearchButton() {
		if (searchButton == null)
			searchButton = new JButton(Messages.getString("Search")); //$NON-NLS-1$
		return searchButton;
	}

	public JButton getCancelButton() {
		if (cancelButton == null)
			cancelButton = new JButton(Messages.getString("Cancel")); //$NON-NLS-1$
		return cancelButton;
	}

	/**
	 * The row shown while a search runs: the page being searched, its progress, and the button
	 * that stops the search. Hidden until a search starts.
	 */
	public JPanel getProgressPanel() {
		if (progressPanel == null) {
			progressPanel = new JPanel(new MigLayout("insets 0, fillx", "[grow][]")); //$NON-NLS-1$ //$NON-NLS-2$
			progressPanel.add(getStatusLabel(), "span 2, wrap"); //$NON-NLS-1$
			progressPanel.add(getProgressBar(), "growx"); //$NON-NLS-1$
			// The cancel button lives inside the progress panel, so it is shown and hidden with
			// it.
			progressPanel.add(getCancelButton());
			progressPanel.setVisible(false);
		}
		return progressPanel;
	}

	public JProgressBar getProgressBar() {
		if (progressBar == null)
			progressBar = new JProgressBar();
		return progressBar;
	}

	public JLabel getStatusLabel() {
		if (statusLabel == null)
			statusLabel = new JLabel(" "); //$NON-NLS-1$
		return statusLabel;
	}

	public JLabel getTextCountLabel() {
		if (textCountLabel == null)
			textCountLabel = new JLabel(" "); //$NON-NLS-1$
		return textCountLabel;
	}

	public JLabel getAnnotationCountLabel() {
		if (annotationCountLabel == null) {
			annotationCountLabel = new JLabel(" "); //$NON-NLS-1$
			// Hidden at first, like the field count; with hidemode 3 neither takes room until a
			// caller shows it.
			annotationCountLabel.setVisible(false);
		}
		return annotationCountLabel;
	}

	public JLabel getFieldCountLabel() {
		if (fieldCountLabel == null) {
			fieldCountLabel = new JLabel(" "); //$NON-NLS-1$
			fieldCountLabel.setVisible(false);
		}
		return fieldCountLabel;
	}

	public JList getResultsList() {
		if (resultsList == null) {
			resultsList = new JList();
			// Single selection, so a selected result names exactly one occurrence to step from.
			resultsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		return resultsList;
	}

	public JButton getPreviousButton() {
		if (previousButton == null) {
			previousButton = new JButton(Messages.getString("PreviousOccurence")); //$NON-NLS-1$
			// Disabled until a caller enables it, since there is nothing to step through before
			// results exist.
			previousButton.setEnabled(false);
		}
		return previousButton;
	}

	public JButton getNextButton() {
		if (nextButton == null) {
			nextButton = new JButton(Messages.getString("NextOccurence")); //$NON-NLS-1$
			nextButton.setEnabled(false);
		}
		return nextButton;
	}

	public JButton getCloseButton() {
		if (closeButton == null)
			closeButton = new JButton(Messages.getString("Close")); //$NON-NLS-1$
		return closeButton;
	}
}
