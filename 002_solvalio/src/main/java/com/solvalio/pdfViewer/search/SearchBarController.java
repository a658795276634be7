/*
 * Drives the search bar. setOpen adds the bar to or removes it from the window's layered pane,
 * actionPerformed routes the bar's buttons, field and menu items, and find steps through matches.
 * A run of matches is remembered for one text, case setting, whole-word setting and document.
 * While these stay the same, each search moves one match on from the last, and when a page runs
 * out it crosses to the next or previous page, wrapping at either end. Option items only write the
 * shared SearchPreferences; the next find notices the change and starts a new run.
 */
package com.solvalio.pdfViewer.search;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.prefs.SearchPreferences;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.Vector;

import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The quick search of the viewer: a search bar laid over the top right corner of the viewer.
 * Enter (or the next button) goes to the next occurrence of the text in the page text, Shift+Enter
 * (or the previous button) to the one before, starting from the page shown and going round the
 * document. The options menu sets the search options shared with the advanced search and opens
 * that search.
 */
public class SearchBarController implements ActionListener {
	private final PDFViewerBean viewer;
	private final SearchToolbar bar = new SearchToolbar();
	/**
	 * Tracks whether the bar is in the layered pane; setOpen changes it only when that pane
	 * exists.
	 */
	private boolean open = false;

	/** What the current run of matches was found for; a change starts a new run. */
	private String searchedText;
	private boolean searchedMatchCase;
	private boolean searchedWholeWords;
	private IPDFDocument searchedDocument;

	/** The page of the current matches (0-based), the matches, and the one shown. */
	private int pageIndex = -1;
	private Vector<?> matches;
	private int matchIndex = -1;

	public SearchBarController(PDFViewerBean viewer) {
		this.viewer = viewer;

		SearchPreferences prefs = SearchPreferences.getInstance();
		// The menu items start from the shared options, so the bar shows the choices last made
		// anywhere.
		bar.getCaseSensitiveItem().setSelected(prefs.isMatchCase());
		bar.getWholeWordsItem().setSelected(prefs.isWholeWords());
		bar.getIncludeCommentsItem().setSelected(prefs.isSearchAnnotations());
		bar.getFormFieldsItem().setSelected(prefs.isSearchFields());

		bar.getFindField().addActionListener(this);
		bar.getNextButton().addActionListener(this);
		bar.getPreviousButton().addActionListener(this);
		bar.getOptionsButton().addActionListener(this);
		bar.getAdvancedItem().addActionListener(this);
		bar.getCaseSensitiveItem().addActionListener(this);
		bar.getWholeWordsItem().addActionListener(this);
		bar.getIncludeCommentsItem().addActionListener(this);
		bar.getFormFieldsItem().addActionListener(this);
		bar.getToolbar().getCloseButton().addActionListener(this);
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Shows the bar over the top right corner of the viewer, with the focus in its field, or
	 * takes it away.
	 */
	public void setOpen(boolean open) {
		if (open == this.open)
			return;
		// The window's root pane, not the viewer's page root pane (getRootPane), which scrolls
		// with the pages.
		JRootPane root = SwingUtilities.getRootPane(viewer);
		JLayeredPane layers = root != null ? root.getLayeredPane() : null;
		// When the viewer is not yet in a window, nothing happens and open stays as it was, so a
		// later call can try again.
		if (layers == null)
			return;
		this.open = open;

		if (open) {
			bar.setSize(bar.getPreferredSize());
			// Takes the viewer's right edge minus the bar's width and converts it to layered-pane
			// coordinates. An 800-wide viewer and a 300-wide bar give x 500 in the viewer. The
			// clamp keeps the bar on screen when the viewer is narrower than the bar.
			Point corner = SwingUtilities.convertPoint(viewer, viewer.getWidth() - bar.getWidth(), 0, layers);
			bar.setLocation(Math.max(0, corner.x), Math.max(0, corner.y));
			layers.add(bar, JLayeredPane.PALETTE_LAYER);
			layers.revalidate();
			layers.repaint();
			getSearchField().requestFocus();
			getSearchField().selectAll();
		} else {
			Rectangle r = bar.getBounds();
			layers.remove(bar);
			// Only the area the bar covered is repainted, and its bounds are read before the bar
			// is removed.
			layers.repaint(r);
		}
	}

	public JTextField getSearchField() {
		return bar.getFindField();
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		SearchPreferences prefs = SearchPreferences.getInstance();
		try {
			if (source == bar.getFindField()) {
				// Enter searches forward and Shift+Enter searches backward.
				find((e.getModifiers() & InputEvent.SHIFT_MASK) == 0);
			} else if (source == bar.getNextButton()) {
				find(true);
			} else if (source == bar.getPreviousButton()) {
				find(false);
			}
		} catch (PDFException ex) {
			// The page could not be read: the run of matches starts again with the next search.
			searchedText = null;
			MessageDialog.showErrorWithException(viewer, Messages.getString("Search"), ex.getMessage(), ex); //$NON-NLS-1$
		}
		// This chain is separate from the search branches above; a source handled there matches
		// none of these.
		if (source == bar.getOptionsButton()) {
			bar.getOptionsMenu().show(bar.getOptionsButton(), 0, bar.getOptionsButton().getHeight());
		} else if (source == bar.getAdvancedItem()) {
			// The text is read before the bar closes and is handed to the advanced search.
			String text = getSearchField().getText();
			setOpen(false);
			viewer.startAdvancedSearch(text);
		} else if (source == bar.getCaseSensitiveItem()) {
			// find reads only the case and whole-word options, so changing either makes the next
			// find start a new run. The comment and form field options are only stored here.
			prefs.setMatchCase(bar.getCaseSensitiveItem().isSelected());
		} else if (source == bar.getWholeWordsItem()) {
			prefs.setWholeWords(bar.getWholeWordsItem().isSelected());
		} else if (source == bar.getIncludeCommentsItem()) {
			prefs.setSearchAnnotations(bar.getIncludeCommentsItem().isSelected());
		} else if (source == bar.getFormFieldsItem()) {
			prefs.setSearchFields(bar.getFormFieldsItem().isSelected());
		} else if (source == bar.getToolbar().getCloseButton()) {
			setOpen(false);
		}
	}

	/**
	 * Shows the next (or previous) occurrence of the field's text, from the page shown and round
	 * the document; tells the user when there is none.
	 */
	private void find(boolean forward) throws PDFException {
		IPDFDocument doc = viewer.getDocument();
		String text = getSearchField().getText();
		if (doc == null || text == null || text.length() == 0 || doc.getPageCount() == 0)
			return;

		SearchPreferences prefs = SearchPreferences.getInstance();
		// Any change in text, case, whole words or document starts a new run; the document is
		// compared by identity.
		if (!text.equals(searchedText) || prefs.isMatchCase() != searchedMatchCase || prefs.isWholeWords() != searchedWholeWords
				|| doc != searchedDocument) {
			searchedText = text;
			searchedMatchCase = prefs.isMatchCase();
			searchedWholeWords = prefs.isWholeWords();
			searchedDocument = doc;
			// A new run starts on the page shown, before its first (or after its last) match.
			pageIndex = Math.max(0, Math.min(doc.getPageCount() - 1, viewer.getPageNumber() - 1));
			matches = doc.getIPage(pageIndex).findTextWithContext(text, searchedMatchCase, searchedWholeWords);
			// The index starts one before the first match when going forward, or one after the
			// last when going backward, so the step below lands on the first or last match.
			matchIndex = forward ? -1 : matches.size();
		}

		int pagesTried = 0;
		matchIndex += forward ? 1 : -1;
		// Runs while the index is off the current page's matches, which includes every empty page,
		// and loads the next page in the search direction.
		while (matchIndex < 0 || matchIndex >= matches.size()) {
			// pagesTried is compared before it grows. With 3 pages, four moves are allowed, enough
			// to wrap back to the starting page and search it again in full; the fifth gives the
			// message. Clearing searchedText makes the next search start a fresh run.
			if (pagesTried++ > doc.getPageCount()) {
				MessageDialog.showMessage(viewer, Messages.getString("NoMatchesFound")); //$NON-NLS-1$
				searchedText = null;
				return;
			}
			// Going backward adds pageCount - 1 to stay non-negative: from index 0 in 5 pages, (0
			// + 4) % 5 gives 4.
			pageIndex = (pageIndex + (forward ? 1 : doc.getPageCount() - 1)) % doc.getPageCount();
			matches = doc.getIPage(pageIndex).findTextWithContext(text, searchedMatchCase, searchedWholeWords);
			// On an empty page this gives 0 going forward or -1 going backward, both off the list,
			// so the loop moves on.
			matchIndex = forward ? 0 : matches.size() - 1;
		}

		show((TextPositionWithContext) matches.get(matchIndex));
	}

	/**
	 * Selects a match on its page and scrolls the viewer to it.
	 */
	private void show(TextPositionWithContext match) {
		int pageNumber = match.getPageNumber();
		PageView pv = (PageView) viewer.getPageView(pageNumber);
		// With no view for the page nothing is shown, though the position in the run has already
		// moved.
		if (pv == null)
			return;
		// Any earlier selection is cleared, so only the match stays highlighted.
		pv.clearTextSelection();
		pv.setTextSelection(match);
		Rectangle bounds = match.getViewSelectionShape().getBounds();
		// The centre of the match's view bounds is passed as the point to scroll to.
		viewer.scrollToPage(pageNumber, (int) bounds.getCenterX(), (int) bounds.getCenterY(), true);
		pv.repaint();
	}
}
