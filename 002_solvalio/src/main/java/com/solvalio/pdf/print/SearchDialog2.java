/*
 * Drives a find dialog for a PDF viewer. It wires the panel's buttons, the F3, Shift+F3 and Escape
 * keys, the search field and the result list to this controller. It then searches the document
 * page by page on a background thread, covering the text and, if those options are on, annotation
 * contents and form field values, and passes each page's hits to the result list through the event
 * thread. Picking an entry either highlights a text match in its page view and scrolls to it, or
 * selects the matching annotation or starts editing the matching field. The cancelled flag is
 * shared between the event thread (close, cancel) and the search loop, and the counters are reset
 * by clearCounts before each search and grown by searchDocument. open must set the document before
 * a search, and resetResults must run before searchDocument so textResults exists.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotations.Callout;
import com.solvalio.pdf.annotations.Caret;
import com.solvalio.pdf.annotations.Circle;
import com.solvalio.pdf.annotations.FreeText;
import com.solvalio.pdf.annotations.Ink;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Polyline;
import com.solvalio.pdf.annotations.Redaction;
import com.solvalio.pdf.annotations.RubberStamp;
import com.solvalio.pdf.annotations.Sound;
import com.solvalio.pdf.annotations.Square;
import com.solvalio.pdf.annotations.Text;
import com.solvalio.pdf.annotations.TextMarkup;
import com.solvalio.pdf.annotations.WidgetCombo;
import com.solvalio.pdf.annotations.WidgetList;
import com.solvalio.pdf.annotations.WidgetPushButton;
import com.solvalio.pdf.annotations.WidgetText;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.pdf.annotations.appearance.CaretAnnotation;
import com.solvalio.pdf.annotations.appearance.ChoiceWidget;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.pdf.annotations.appearance.TextFieldWidget;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.form.field.ChoiceFieldBase;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.icons.ArrowIcon;
import com.solvalio.pdfViewer.icons.DiagonalArrowIcon;
import com.solvalio.pdfViewer.icons.CalloutIcon;
import com.solvalio.pdfViewer.icons.CircleIcon;
import com.solvalio.pdfViewer.icons.CloudPolygonIcon;
import com.solvalio.pdfViewer.icons.DimensionLineIcon;
import com.solvalio.pdfViewer.icons.DimensionPolylineIcon;
import com.solvalio.pdfViewer.icons.FolderIcon;
import com.solvalio.pdfViewer.icons.FreeTextIcon;
import com.solvalio.pdfViewer.icons.FrameIcon;
import com.solvalio.pdfViewer.icons.SquareFrameIcon;
import com.solvalio.pdfViewer.icons.DashedSquareIcon;
import com.solvalio.pdfViewer.icons.AreaGridIcon;
import com.solvalio.pdfViewer.icons.GroupIcon;
import com.solvalio.pdfViewer.icons.InkIcon;
import com.solvalio.pdfViewer.icons.LetterCaretIcon;
import com.solvalio.pdfViewer.icons.ListBoxIcon;
import com.solvalio.pdfViewer.icons.LockIcon;
import com.solvalio.pdfViewer.icons.OctagonIcon;
import com.solvalio.pdfViewer.icons.PolylineIcon;
import com.solvalio.pdfViewer.icons.PushButtonIcon;
import com.solvalio.pdfViewer.icons.RedactionIcon;
import com.solvalio.pdfViewer.icons.SlashIcon;
import com.solvalio.pdfViewer.icons.SpeakerIcon;
import com.solvalio.pdfViewer.icons.TextBarIcon;
import com.solvalio.pdfViewer.icons.TextFieldIcon;
import com.solvalio.pdfViewer.icons.TextResultIcon;
import com.solvalio.pdfViewer.icons.TrayIcon;
import com.solvalio.pdfViewer.icons.TypewriterIcon;
import com.solvalio.pdfViewer.icons.UnderlineIcon;
import com.solvalio.pdfViewer.icons.WaveIcon;
import com.solvalio.pdfViewer.prefs.SearchPreferences;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A controller rather than a window: the window comes from createDialog, and this object listens
 * to its buttons, list selection and search field keystrokes.
 */
public class SearchDialog2 implements ActionListener, ListSelectionListener, KeyListener {
	/**
	 * Window wrapper returned by createDialog; subclasses may override createDialog to supply
	 * another SearchWindow.
	 */
	protected SearchWindow dialog;
	/**
	 * Panel taken from the dialog; every button, checkbox, label, the progress bar and the result
	 * list are reached through it.
	 */
	private SearchPanel controls;
	protected IPDFDocument document;
	private PDFViewerBean viewer;
	/**
	 * Page view that last got a text or annotation selection from this dialog; its highlight is
	 * cleared before each new selection, on close and on a new search, and the reference is
	 * dropped when the document changes.
	 */
	private PageView selectedPageView;
	/**
	 * Running totals for the current search, passed by value to showStatus through updateStatus so
	 * the labels show the totals as they were at each call.
	 */
	int annotationCount;
	int fieldCount;
	/**
	 * Collects every text hit across all pages searched so far; its size, not the count of one
	 * page, is the text total shown.
	 */
	Vector<TextPositionWithContext> textResults;

	/**
	 * Action command strings; actionPerformed compares them by reference, which matches because
	 * the buttons are given these same constant instances.
	 */
	private static final String CLOSE_COMMAND = "Close"; //$NON-NLS-1$
	private static final String CANCEL_COMMAND = "Cancel"; //$NON-NLS-1$
	private static final String SEARCH_COMMAND = "Search"; //$NON-NLS-1$
	private static final String NEXT_COMMAND = "Next"; //$NON-NLS-1$
	private static final String PREVIOUS_COMMAND = "Previous"; //$NON-NLS-1$

	private static final String ESC_COMMAND = "Esc"; //$NON-NLS-1$

	/**
	 * Used by the renderer for plain text hits and as the fallback when an annotation result
	 * carries no icon; every icon here is sized from FontSizeUtil.scale(16).
	 */
	public static Icon defaultIcon = new TextResultIcon(FontSizeUtil.scale(16));
	/**
	 * Icons per annotation kind, chosen by iconFor; each is built once when the class loads and
	 * shared by every dialog instance.
	 */
	private static Icon circleIcon = new CircleIcon(FontSizeUtil.scale(16));
	private static Icon lineIcon = new SlashIcon(FontSizeUtil.scale(16));
	private static Icon lineArrowIcon = new DiagonalArrowIcon(FontSizeUtil.scale(16));
	private static Icon lineDimensionIcon = new DimensionLineIcon(FontSizeUtil.scale(16));
	private static Icon squareIcon = new SquareFrameIcon(FontSizeUtil.scale(16));
	private static Icon inkIcon = new InkIcon(FontSizeUtil.scale(16));
	private static Icon polygonIcon = new OctagonIcon(FontSizeUtil.scale(16));
	private static Icon polylineIcon = new PolylineIcon(FontSizeUtil.scale(16));
	private static Icon polygonCloudIcon = new CloudPolygonIcon(FontSizeUtil.scale(16));
	private static Icon polygonDimensionIcon = new AreaGridIcon(FontSizeUtil.scale(16));
	private static Icon polylineDimensionIcon = new DimensionPolylineIcon(FontSizeUtil.scale(16));
	private static Icon freeTextIcon = new FreeTextIcon(FontSizeUtil.scale(16));
	private static Icon calloutIcon = new CalloutIcon(FontSizeUtil.scale(16));
	private static Icon textIcon = new FrameIcon(FontSizeUtil.scale(16));
	private static Icon redactionIcon = new RedactionIcon(FontSizeUtil.scale(16));
	private static Icon caretIcon = new LetterCaretIcon(FontSizeUtil.scale(16));
	private static Icon soundIcon = new SpeakerIcon(FontSizeUtil.scale(16));
	private static Icon stampIcon = new LockIcon(FontSizeUtil.scale(16));
	private static Icon highlightIcon = new FolderIcon(FontSizeUtil.scale(16));
	private static Icon underlineIcon = new UnderlineIcon(FontSizeUtil.scale(16));
	private static Icon strikeOutIcon = new TextBarIcon(FontSizeUtil.scale(16));
	private static Icon squigglyIcon = new WaveIcon(FontSizeUtil.scale(16));
	private static Icon replaceStampIcon = new ArrowIcon(FontSizeUtil.scale(16));
	private static Icon typewriterIcon = new TypewriterIcon(FontSizeUtil.scale(16));
	private static Icon cloudSquareIcon = new DashedSquareIcon(FontSizeUtil.scale(16));
	private static Icon replyIcon = new GroupIcon(FontSizeUtil.scale(16));

	/**
	 * Icons for form field widgets, also chosen by iconFor.
	 */
	private static Icon textFieldIcon = new TextFieldIcon(FontSizeUtil.scale(16));
	private static Icon comboBoxIcon = new TrayIcon(FontSizeUtil.scale(16));
	private static Icon listBoxIcon = new ListBoxIcon(FontSizeUtil.scale(16));
	private static Icon buttonIcon = new PushButtonIcon(FontSizeUtil.scale(16));

	/**
	 * Set by close and cancel, cleared at the start of runSearch; the page loop in searchDocument
	 * checks it before each page, so a cancel takes effect only between pages.
	 */
	protected boolean cancelled = false;

	/**
	 * Bound to F3 in the constructor; the key binding and the Next button both end in nextResult.
	 */
	private AbstractAction nextAction = new AbstractAction(NEXT_COMMAND) {
		public void actionPerformed(ActionEvent e) {
			nextResult();
		}
	};

	private AbstractAction previousAction = new AbstractAction(
			PREVIOUS_COMMAND) {
		public void actionPerformed(ActionEvent e) {
			previousResult();
		}
	};

	/**
	 * Escape closes the dialog the same way as the window close button and the Close button.
	 */
	private AbstractAction escAction = new AbstractAction(
			ESC_COMMAND) {
		public void actionPerformed(ActionEvent e) {
			SearchDialog2.this.close();
		}
	};

	/**
	 * Creates the window, places it 40 pixels right of and below the parent, builds the plain and
	 * bold fonts for the renderer, binds keys and registers this object as listener; the window is
	 * only shown later by open.
	 */
	public SearchDialog2(Window parent, PDFViewerBean viewer) {
		if (dialog == null) {
			dialog = createDialog(parent);
		}
		controls = dialog.getSearchPanel();

		if (parent != null) {
			dialog.getWindow().setLocation(
					parent.getX() + 40, parent.getY() + 40);
		}

		// The renderer needs one regular and one bold font: a bold list font is kept as the bold
		// one and a plain copy becomes regular; otherwise the list font stays regular and a bold
		// copy is derived.
		Font font1 = controls.getResultsList().getFont();
		Font font2 = font1;
		if (font1.isBold()) {
			font1 = font1.deriveFont(Font.PLAIN);
		} else {
			font2 = font1.deriveFont(Font.BOLD);
		}

		controls.getResultsList().setCellRenderer(new ResultCellRenderer(font1, font2));
		// F3 will go to the next result
		InputMap imap = controls
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Bindings use WHEN_IN_FOCUSED_WINDOW, so F3, Shift+F3 and Escape work while any control
		// in the window has focus, not only the panel itself.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), NEXT_COMMAND);
		controls.getActionMap().put(NEXT_COMMAND, nextAction);

		// Shift+F3 will go to the previous result
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK),
				PREVIOUS_COMMAND);
		controls.getActionMap().put(PREVIOUS_COMMAND, previousAction);

		// Escape is bound the same way and ends in close.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		ESC_COMMAND);
		controls.getActionMap().put(ESC_COMMAND, escAction);

		this.viewer = viewer;

		// Every button shares this listener; actionPerformed dispatches on the command strings set
		// here.
		controls.getCloseButton().setActionCommand(CLOSE_COMMAND);
		controls.getCloseButton().addActionListener(this);
		controls.getCancelButton().setActionCommand(CANCEL_COMMAND);
		controls.getCancelButton().addActionListener(this);
		controls.getSearchButton().setActionCommand(SEARCH_COMMAND);
		controls.getSearchButton().addActionListener(this);

		// List selection drives the viewer through valueChanged.
		controls.getResultsList().addListSelectionListener(this);
		controls.getNextButton().setActionCommand(NEXT_COMMAND);
		controls.getNextButton().addActionListener(this);
		controls.getPreviousButton().setActionCommand(PREVIOUS_COMMAND);
		controls.getPreviousButton().addActionListener(this);

		// A typed key in the search field re-enables Search and makes it the default button again,
		// see keyTyped.
		controls.getSearchField().addKeyListener(this);

		// Closing the window goes through close, so the highlight is cleared and cancelled is set,
		// which stops a running search loop at the next page.
		dialog.getWindow().addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				SearchDialog2.this.close();
			}
		});
	}

	/**
	 * Factory hook called from the constructor before viewer and controls are set, so an override
	 * must not rely on them.
	 */
	protected SearchWindow createDialog(Window parent) {
		return SearchDialog.forWindow(parent);
	}

	/**
	 * Prefills the search field from the first line of the viewer's current text selection, cut to
	 * 64 characters, restores the checkboxes from the shared SearchPreferences, focuses the field
	 * and shows the window. A selection "alpha beta\ngamma" prefills "alpha beta". With no
	 * document, reportNoDocument decides whether to go on; the base version warns and returns
	 * false, so the window stays hidden.
	 */
	public void open(IPDFDocument doc) {
		String text = null;
		TextSelection ts = null;

		if (viewer != null) {
			ts = viewer.getSelectedText();
		}

		if (ts != null) {
			String tempText = ts.getText();
			// split drops trailing empty strings, so a selection made only of line breaks gives an
			// empty array and leaves text null.
			String[] lines = tempText.split("\n"); //$NON-NLS-1$
			if (lines.length > 0) {
				// Limit 64 char for search text
				text = lines[0];
				if (text.length() > 64) {
					text = text.substring(0, 64);
				}
			} else {
				text = null;
			}
		}

		document = doc;
		if (document == null) {
			if (!reportNoDocument()) {
				return;
			}
		}

		// Forgets the previous highlight target; the view itself is not cleared here.
		selectedPageView = null;

		// An empty prefill keeps whatever the field already holds from the previous search.
		if (!PdfUtil.isEmpty((Object) text)) {
			controls.getSearchField().setText(text);
		}

		SearchPreferences searchOptions = SearchPreferences.getInstance();
		controls.getMatchCaseCheckBox().setSelected(searchOptions.isMatchCase());
		controls.getWholeWordsCheckBox().setSelected(searchOptions.isWholeWords());
		controls.getSearchAnnotationsCheckBox().setSelected(searchOptions.isSearchAnnotations());
		controls.getSearchFieldsCheckBox().setSelected(searchOptions.isSearchFields());

		// put cursor in the "find" box so that the user can start
		// typing immediately after opening the dialog.
		controls.getSearchField().selectAll();
		controls.getSearchField().grabFocus();

		// Enter runs Search until navigation or typing moves the default button.
		dialog.getRootPane().setDefaultButton(controls.getSearchButton());
		
		// Navigation buttons are disabled only when the list is empty; results kept from an
		// earlier search leave their state untouched.
		if (controls.getResultsList().getModel().getSize() == 0){
			controls.getNextButton().setEnabled(false);
			controls.getPreviousButton().setEnabled(false);
		}
		
		dialog.getWindow().setVisible(true);
	}

	/**
	 * If there is no document open, display a message and return false
	 */
	protected boolean reportNoDocument() {
		// Subclasses can override this to let open continue without a document by returning true.
		MessageDialog.showWarning(dialog.getWindow(), Messages.LocalizedStrings.getString("NoDocumentOpen")); //$NON-NLS-1$
		return false;
	}

	/**
	 * Set the results to be displayed in the results box
	 * 
	 * @param results
	 */
	protected void setResults(Vector results) {
		((ResultListModel) controls.getResultsList().getModel()).addItems(results);
	}

	/**
	 * Sets cancelled so a running search stops at the next page, clears the highlight and list
	 * selection, and disposes the window; the list model is left in place, so a reopened dialog
	 * still shows the old results.
	 */
	public void close() {
		cancelled = true;
		if (selectedPageView != null) {
			selectedPageView.clearTextSelection();
		}
		controls.getResultsList().clearSelection();
		dialog.getWindow().dispose();
	}

	/**
	 * Only sets the flag and re-enables Search; the loop finishes its current page, then runSearch
	 * calls finishSearch, which hides the progress panel.
	 */
	public void cancel() {
		cancelled = true;
		controls.getSearchButton().setEnabled(true);
	}

	/**
	 * Clears results and the stored highlight target so nothing points into the old document; a
	 * running search is not cancelled here.
	 */
	public void documentChanged(final IPDFDocument doc) {
		resetResults();
		this.document = doc;
		selectedPageView = null;
	}

	/**
	 * Clear the search results
	 */
	protected void resetResults() {
		// A fresh model replaces the old one instead of removing entries; results passed later by
		// updateStatus go into whichever model is installed at that time.
		ResultListModel model = new ResultListModel();
		controls.getResultsList().setModel(model);
		clearCounts();
		// Only the text count label is reset here; annotation and field labels keep their text
		// until the next showStatus.
		controls.getTextCountLabel().setText("0" + " " + Messages.LocalizedStrings.getString("TextOccurrences")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	
	/**
	 * Also replaces textResults, which starts out null, so searchDocument needs this (through
	 * resetResults) to have run before it adds hits.
	 */
	public void clearCounts(){
		annotationCount = 0;
		fieldCount = 0;
		textResults = new Vector<TextPositionWithContext>();
	}
	
	/**
	 * Moves the list selection down one row, and the change reaches the viewer through
	 * valueChanged. With no selection, index -1 gives nextIndex 0, so the first row is selected.
	 * On the last row the current entry is re-selected in the viewer if it is an annotation
	 * result: with 3 rows and index 2, nextIndex 3 is not below 3. With no selection and no rows,
	 * Search becomes the default button.
	 */
	public void nextResult() {
		int index = controls.getResultsList().getSelectedIndex();
		int nextIndex = index + 1;
		
		if (controls.getResultsList().getModel() != null &&
			//Make sure we have nextIndex to use
		    controls.getResultsList().getModel().getSize() > 0 && index + 1 < controls.getResultsList().getModel().getSize()) {
			
			// Clears the old default button before installing Next, so Enter moves on to the next
			// result.
			dialog.getRootPane().setDefaultButton(null);
			dialog.getRootPane().setDefaultButton(controls.getNextButton());
			controls.getResultsList().requestFocus();
			controls.getResultsList().setSelectedIndex(nextIndex);
			controls.getResultsList().ensureIndexIsVisible(nextIndex);
			
		} else if (index >= 0){
			
			Object result = controls.getResultsList().getModel().getElementAt(index);
			
			if (result instanceof SearchResult){
				selectAnnotationResult((SearchResult) result, viewer);
			}
		}else{
			dialog.getRootPane().setDefaultButton(controls.getSearchButton());			
		}
	}

	/**
	 * Mirror of nextResult: on row 0 the current annotation entry is re-selected; with no
	 * selection, index -1 fails both tests and nothing happens.
	 */
	public void previousResult() {
		int index = controls.getResultsList().getSelectedIndex();
		int prevIndex = index - 1;

		if (controls.getResultsList().getModel() != null
				&& controls.getResultsList().getModel().getSize() > 0 && index - 1 >= 0) {
			dialog.getRootPane().setDefaultButton(null);
			dialog.getRootPane().setDefaultButton(controls.getPreviousButton());			
			controls.getResultsList().requestFocus();
			controls.getResultsList().setSelectedIndex(prevIndex);
			controls.getResultsList().ensureIndexIsVisible(prevIndex);
		} else if (index >= 0) {
			
			Object result = controls.getResultsList().getModel().getElementAt(index);
			
			if (result instanceof SearchResult){
				selectAnnotationResult((SearchResult) result, viewer);
			}
		}
	}

	/**
	 * Perform a search. This does not guarantee the search was actually
	 * executed, it could be cancelled.
	 * 
	 */
	public void search(String text) {
		// The field is filled first because the search thread reads the query back from it through
		// getSearchText.
		controls.getSearchField().setText(text);
		startSearch();
	}

	/**
	 * User has requested a search. Start the search in a background thread.
	 */
	public void startSearch() {
		// Runs on the event thread: clears results and highlight, disables the buttons, stores the
		// checkbox states in SearchPreferences and starts the search on a new background thread.
		resetResults();
		if (selectedPageView != null) {
			selectedPageView.clearTextSelection();
		}
		controls.getSearchButton().setEnabled(false);
		controls.getNextButton().setEnabled(false);
		controls.getPreviousButton().setEnabled(false);

		// Save search preferences
		SearchPreferences ps = SearchPreferences.getInstance();
		// Preferences must be saved before the thread starts, because searchDocument reads the
		// options from SearchPreferences, not from the checkboxes.
		ps.setMatchCase(controls.getMatchCaseCheckBox().isSelected());
		ps.setWholeWords(controls.getWholeWordsCheckBox().isSelected());
		ps.setSearchAnnotations(controls.getSearchAnnotationsCheckBox().isSelected());
		ps.setSearchFields(controls.getSearchFieldsCheckBox().isSelected());
		setProgressVisible(true);

		// Each search gets its own thread; runSearch is synchronized, so a second search waits for
		// the first to return before it begins.
		new Thread() {
			public void run() {
				try {
					runSearch();
				} catch (Exception e) {
					// if there's an exception, something went wrong in the
					// search --
					// if debug is turned on, display the stack trace, but other
					// than that,
					// ignore it.
					if (DebugLog.isDebugEnabled()) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Overridable so subclasses can show progress differently.
	 */
	protected void setProgressVisible(boolean b) {
		controls.getProgressPanel().setVisible(b);
	}

	/**
	 * Search the document for the search string. This is done in a background
	 * thread so that the UI is not blocked.
	 * 
	 * @throws InvocationTargetException
	 * @throws InterruptedException
	 */
	protected synchronized void runSearch() throws InterruptedException,
			InvocationTargetException {
		// A search started while an earlier one was still stopping waits here, so the list and
		// counts are cleared again once the earlier search has finished.
		cancelled = false;
		// cancelled is cleared only once the monitor is held, so a cancel aimed at the earlier
		// search does not stop this one. The reset below waits for the event thread to finish
		// before any page is searched.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				resetResults();
				controls.getSearchButton().setEnabled(false);
				controls.getNextButton().setEnabled(false);
				controls.getPreviousButton().setEnabled(false);
				setProgressVisible(true);
			}
		});
		// Both flags are true here: the first hit is selected at the end, and a document with no
		// text on any page searched raises the warning.
		searchDocument(true, document, true);
		// Runs after a normal or cancelled search, restoring Search and hiding progress.
		finishSearch();
	}

	/**
	 * Re-enables Search and hides progress on the event thread and waits for that; Next and
	 * Previous are left to valueChanged.
	 */
	protected void finishSearch() throws InvocationTargetException,
			InterruptedException {
		Runnable r = new Runnable() {
			public void run() {
				controls.getSearchButton().setEnabled(true);
				setProgressVisible(false);
			}
		};
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Runs off the event thread. For each page, until cancelled, it notes whether any page so far
	 * has text, adds that page's text matches to textResults and pushes them to the list through
	 * updateStatus. When annotations or fields are searched, it then scans the page's annotations
	 * and pushes those hits in a second call. Returns true if any text, field or annotation match
	 * was found, including when a PDFException ends the loop early.
	 */
	protected boolean searchDocument(boolean warnIfNoText, IPDFDocument doc, boolean selectFirstResult) throws InvocationTargetException, InterruptedException {
		boolean resultsFound = false;
		// A null document returns false before the progress bar is touched.
		if (doc == null) {
			return false;
		}
		final int pageCount = doc.getPageCount();
		// Only the maximum is set from this thread; progress values are set in showStatus on the
		// event thread.
		controls.getProgressBar().setMaximum(pageCount);

		try {
			String searchText = getSearchText();
			
			// An empty or blank query shows a warning and returns without searching.
			if (!isSearchTextValid(searchText))
				return false;

			Vector pageResults = new Vector();
			int totalTextResults = 0;
			Vector annotationResults = new Vector();
			Vector resultsVector;
			Vector annotations;
			BaseAnnotation ann;

			// get the search settings
			SearchPreferences searchOptions = SearchPreferences.getInstance();
			boolean textAvailable = false;

			// find the text the user is looking for.
			for (int i = 0; i < doc.getPageCount() && !cancelled; i++) {
				// Only run this check if no previous pages had text
				if (textAvailable == false) {
					textAvailable = ((PDFPage) doc.getIPage(i)).hasText();
				}

				// Match case and whole words come from SearchPreferences as startSearch saved
				// them.
				pageResults = doc.getIPage(i).findTextWithContext(searchText, searchOptions.isMatchCase(), searchOptions.isWholeWords());
				
				if (pageResults.size() > 0){
					resultsFound = true;
				}
				
				// pageResults alone is sent to the list, so each hit appears once, while
				// textResults keeps the total across pages.
				textResults.addAll(pageResults);

				// update the UI to show the search results for this page. this
				// should be
				// done in the event thread
				totalTextResults = textResults.size();
				// Page numbers passed on are 1-based, so page index 0 shows as page 1 of the page
				// count.
				updateStatus(i + 1, pageResults, totalTextResults, annotationCount, fieldCount);

				// Annotations are read when either option is on; the branches below test each
				// option separately.
				if ((searchOptions.isSearchAnnotations() || searchOptions.isSearchFields())) {
					// now search for the text in the annotations on this page
					resultsVector = new Vector();
					annotations = ((PDFPage) doc.getIPage(i)).getAnnotations();

					for (int j = 0; j < annotations.size(); j++) {
						// Each annotation yields at most one entry, because findMatch returns only
						// its first acceptable occurrence.
						ann = (BaseAnnotation) annotations.get(j);
						String annotationContent = ""; //$NON-NLS-1$
						
			// If this is a form field / widget, search the contents of the 
						// widget as the annotation's content may be different
						
						if (ann instanceof FormWidget && searchOptions.isSearchFields()) {
							// Hidden widgets, password text fields and widget kinds other than
							// text, choice and button are skipped. When field search is off, form
							// widgets reach neither branch.
							Vector optionsV = null;
							
							if (ann instanceof TextFieldWidget && !ann.isHidden() && !((TextFieldWidget) ann).isPassword()) {
								annotationContent = ((TextFieldWidget) ann).getTextField().getValue();
							
							} else if (ann instanceof ChoiceWidget && !ann.isHidden()) {
								// A choice widget is matched against each of its field's values;
								// the loop stops at the first matching value, so one widget counts
								// once.
								optionsV = ((ChoiceFieldBase) ((ChoiceWidget) ann).getField()).getValues();
							
							} else if (ann instanceof ButtonAnnotation && !ann.isHidden()) {
								annotationContent = ((ButtonAnnotation) ann).getCaption();
							
							} else {
								continue;
							}
							
							if (ann instanceof ChoiceWidget && optionsV != null) {
								for (int iOptions = 0; iOptions < optionsV.size(); iOptions++) {
									SearchResult result = findMatch(((String) optionsV.get(iOptions)).toString(),
																	searchText, searchOptions, i + 1, ann);
									if (result != null) {
										resultsVector.add(result);
										resultsFound = true;
										fieldCount++;
										break;
									}
								}
								
							} else {
								// Text field value or button caption; findMatch returns null for a
								// null string.
								SearchResult result = findMatch(annotationContent, searchText, searchOptions, i + 1, ann);
								if (result != null) {
									resultsVector.add(result);
									resultsFound = true;
									fieldCount++;
								}
							}
		
							
						} else if (!(ann instanceof FormWidget) && 
								searchOptions.isSearchAnnotations() && 
								isTopLevel(ann) &&
								!PdfUtil.isEmpty((Object) ann.getContents())) {
							
							// Only annotations that are not replies and have non-empty contents
							// get here; form widgets never do.
							SearchResult result = findMatch(ann.getContents(),searchText, searchOptions,i+1, ann);
							
							if (result != null) {
								resultsVector.add(result);
								resultsFound = true;
								annotationCount++;
							}
						}
					}
				
					// update the UI to show the search results for this page.
					// this should be
					// done in the event thread
					updateStatus(i + 1, resultsVector, totalTextResults, annotationCount, fieldCount);
				}
			}

			// return to the ui thread and display a good status string.
			updateStatus(-1, null, totalTextResults, annotationCount, fieldCount);

			// Runs nextResult on the event thread; after resetResults there is no selection, so
			// index -1 becomes 0, the first row is selected and valueChanged shows it in the
			// viewer.
			if (selectFirstResult) {
				Runnable firstResult = new Runnable() {
					public void run() {
						nextResult();
					}
				};
				SwingUtilities.invokeAndWait(firstResult);
			}

			// The document could have not returned any text, so
			// there would be an issue with the results. This popup
			// will alert the user to this scenario.
			if (!textAvailable && warnIfNoText) {
				// Runs only if no page visited reported text; a cancelled search has checked only
				// the pages it reached.
				Runnable r = new Runnable() {
					public void run() {
						// Check if there's a PageListener
						if (viewer.getClientProperty(PageListener.LOCK) != null){
							((PageListener)viewer.getClientProperty(PageListener.LOCK)).refresh();
						} else {
							// Shown only when the viewer carries no PageListener under
							// PageListener.LOCK; with one, its refresh replaces the warning.
							MessageDialog.showWarning(viewer, Messages.LocalizedStrings.getString("DocumentHasNoText")); //$NON-NLS-1$
						}
					}
				};
				SwingUtilities.invokeAndWait(r);
			}

		}
		// report the error to the user and then bail out
		catch (PDFException e1) {
			// The message is shown on the event thread; resultsFound still reports hits from pages
			// finished before the failure.
			Runnable r2 = new Runnable() {
				public void run() {
					MessageDialog.showErrorWithException(viewer, dialog.getDialogTitle(),
							e1.getMessage(), e1);
				}
			};
			SwingUtilities.invokeAndWait(r2);
			return resultsFound;
		}
		
		return resultsFound;
	}

	/**
	 * return the search text entered
	 * 
	 * @return String
	 */
	protected String getSearchText() {

		// Overridable source of the query; searchDocument calls it from the background thread.
		return controls.getSearchField().getText();
	}

	/**
	 * decide if the search text entered is acceptable
	 * 
	 * @param searchText
	 *            - search string to be validated
	 * @return boolean
	 * @throws InterruptedException
	 * @throws InvocationTargetException
	 */
	protected boolean isSearchTextValid(String searchText) throws InvocationTargetException, InterruptedException {
		// The trimmed check also rejects a query made only of whitespace.
		if (!PdfUtil.isEmpty((Object) searchText) 
				&& !PdfUtil.isEmpty((Object) searchText.trim())) {
			
			return true;
		}

		// On rejection the warning is shown on the event thread, focus returns to the field and
		// Search is re-enabled before false is returned.
		Runnable r = new Runnable() {
			public void run() {
				MessageDialog.showWarning(dialog.getWindow(), Messages.LocalizedStrings.getString("EmptySearch")); //$NON-NLS-1$
				controls.getSearchField().grabFocus();
				controls.getSearchButton().setEnabled(true);
				SearchDialog2.this.setProgressVisible(false);
			}
		};
		SwingUtilities.invokeAndWait(r);

		return false;
	}

	/**
	 * Returns a result for the first acceptable occurrence of the query in one annotation or field
	 * string, or null. Without match case, both strings are lower-cased only to find the index;
	 * the before, match and after parts are cut from the original string, so they keep their case.
	 * With whole words, an occurrence inside a longer word is skipped. Example: "scatter cat" with
	 * query "cat": index 1 follows 's' and is rejected, the search resumes at 4 and finds index 8,
	 * which follows a space and ends the text, so it matches with empty afterText.
	 */
	private SearchResult findMatch(String annotationContent, String searchText, SearchPreferences searchOptions, int pageNumber, BaseAnnotation ann) {
		if (annotationContent != null) {
			int textIndex = 0;
			String firstString = annotationContent;
			String secondString = searchText;
			
			if (searchOptions.isMatchCase() == false) {
				firstString = firstString.toLowerCase();
				secondString = secondString.toLowerCase();
			}
			
			while (textIndex != -1) {
				textIndex = firstString.indexOf(secondString, textIndex);
				if (textIndex > -1) {
					if (!searchOptions.isWholeWords() || matchesWordBoundary(firstString, secondString, textIndex)) {
						Icon icon = iconFor(ann);

						// Prefix of the form "(X3) ", where X is the first character of the
						// localized Page string; it goes into beforeText so the renderer draws it
						// first.
						String textPrefix = "(" + Messages.LocalizedStrings.getString("Page").charAt(0) + pageNumber + ") ";
						
						String beforeText = textPrefix + annotationContent.substring(0, textIndex);
						String afterText = annotationContent.substring(textIndex + searchText.length(), annotationContent.length());
						String matchText = annotationContent.substring(textIndex, textIndex + searchText.length());
						return new SearchResult(ann, beforeText, afterText, matchText, pageNumber, icon);
					} else {
						// Reached only when whole words rejects an occurrence, so the search
						// resumes just past it.
						textIndex = searchOptions.isWholeWords() ? textIndex + secondString.length() : -1;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * An annotation counts as top level when getIRTAnnotation is null, meaning it is not a reply.
	 */
	private boolean isTopLevel(BaseAnnotation ann){
		//Only search on top level annotations (don't search on replies)
		if (ann.getIRTAnnotation() == null){
			return true;
		}
		
		return false;
	}

	/**
	 * Handler for the button controls
	 */
	public void actionPerformed(ActionEvent e) {
		// Reference comparison works because each button's command was set from these same
		// constants in the constructor.
		if (e.getActionCommand() == CLOSE_COMMAND) {
			close();
		} else if (e.getActionCommand() == CANCEL_COMMAND) {
			cancel();
		} else if (e.getActionCommand() == SEARCH_COMMAND) {
			startSearch();
		} else if (e.getActionCommand() == NEXT_COMMAND) {
			nextResult();
		} else if (e.getActionCommand() == PREVIOUS_COMMAND) {
			previousResult();
		}
	}

	/**
	 * Update the UI to show the status of the search while it is performing. If
	 * this method is called from the search thread, invoke it in the ui thread.
	 * 
	 * @param page
	 * @param results
	 * @param textCount
	 *            - Total number of text results for all pages searched
	 */
	private void updateStatus(final int page, final Vector results, final int textCount, final int annotationCount, final int fieldCount) {
		// The status reads "SearchingPage n of total" for page 1 or higher and stays blank
		// otherwise; the final call passes -1 and null results. The call to showStatus is made
		// directly on the event thread, or through invokeAndWait from the search thread, and
		// exceptions from that wait are dropped so the search continues.
		String tmp = " "; //$NON-NLS-1$
		
		if (page >= 1 && document != null) {
			tmp = Messages.LocalizedStrings.getString("SearchingPage") + " " + page + " " + Messages.LocalizedStrings.getString("of") + " " + document.getPageCount(); //$NON-NLS-1$
		}
		
		final String statusText = tmp;
		if (SwingUtilities.isEventDispatchThread()) {
			showStatus(statusText, page, textCount, annotationCount, fieldCount, results);
		} else {
			try {
				Runnable r1 = new Runnable() {
					public void run() {
						SearchDialog2.this.showStatus(statusText, page, textCount, annotationCount, fieldCount, results);
					}
				};
				SwingUtilities.invokeAndWait(r1);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Event-thread part of updateStatus: sets status text, progress value and count labels, then
	 * appends results to the list. Annotation and field labels follow the current checkboxes, not
	 * the saved preferences.
	 */
	protected void showStatus(String statusText, int page, int textCount, int annotationCount, int fieldCount, Vector results) {
		String textCountText = textCount + " " + Messages.LocalizedStrings.getString("TextOccurrences");
		String annotationCountText = annotationCount + " " + Messages.LocalizedStrings.getString("AnnotationOccurrences");
		String fieldCountText = fieldCount  + " " + Messages.LocalizedStrings.getString("FieldOccurrences");
		
		controls.getStatusLabel().setText(statusText);
		controls.getProgressBar().setValue(page);
		controls.getTextCountLabel().setText(textCountText);
		
		if (controls.getSearchAnnotationsCheckBox().isSelected()) {
			controls.getAnnotationCountLabel().setText(annotationCountText);
			controls.getAnnotationCountLabel().setVisible(true);
		} else {
			controls.getAnnotationCountLabel().setText(" ");
			controls.getAnnotationCountLabel().setVisible(false);
		}
		if (controls.getSearchFieldsCheckBox().isSelected()) {
			controls.getFieldCountLabel().setText(fieldCountText);
			controls.getFieldCountLabel().setVisible(true);
		} else {
			controls.getFieldCountLabel().setText(" ");
			controls.getFieldCountLabel().setVisible(false);
		}

		// Null or empty results add nothing, see ResultListModel.addItems.
		setResults(results);
	}

	/**
	 * user has selected a result. Scroll to that result in the 
	 * viewer.
	 * 
	 * @param result
	 */
	public void selectText(TextPositionWithContext result, PDFViewerBean viewer) {
		// Clears the previous highlight, gives the result's page view its selection, scrolls the
		// viewer to the centre of the selection bounds and remembers the view for later clearing.
		if (result != null) {

			if (selectedPageView != null) {
				selectedPageView.clearTextSelection();
			}

			int pageNumber = result.getPageNumber();

			PageView pv = (PageView) viewer.getPageView(pageNumber);

			// Cleared even when this is the same view as selectedPageView, so only this result
			// stays highlighted.
			pv.clearTextSelection();
			pv.setTextSelection(result);

			Rectangle bounds = result.getViewSelectionShape().getBounds();

			viewer.scrollToPage(pageNumber, (int) bounds.getCenterX(), (int) bounds.getCenterY(), true);
			pv.repaint();
			selectedPageView = pv;
		}
	}

	/**
	 * user has selected a result. Select that annotation or field in the 
	 * viewer.
	 * 
	 * @param result
	 */
	public void selectAnnotationResult(SearchResult result, PDFViewerBean viewer) {
		// Form widgets with an editor component start editing; any other annotation is selected
		// through the viewer after the annotation manager's selection is cleared. Any text
		// highlight in the previous view is cleared.
		if (result != null) {
			
			viewer.getAnnotationManager().clearSelection();
			
			PageView pv = (PageView) viewer.getPageView(result.pageNumber);

			if (selectedPageView != null) {
				selectedPageView.clearTextSelection();
			}

			if (result.annotation instanceof FormWidget) {
				if (result.annotation.getComponent() != null){
					((FormFieldEditor) result.annotation.getComponent()).beginEdit(true);
				}
			} else {
				viewer.selectAnnotation(result.annotation);
			}

			if ((selectedPageView != null) && (selectedPageView != pv)) {
				selectedPageView.clearTextSelection();
			}

			selectedPageView = pv;
		}
	}

	/**
	 * Ignores events while a selection is still adjusting. Later, on the event thread, it routes
	 * the selected entry to selectText or selectAnnotationResult and sets Previous and Next by
	 * position. With 5 rows, row 0 disables Previous and row 4 disables Next; with a single row
	 * both are disabled.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}
		// Runs after the current event completes, reading the selection as it is then.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				controls.getResultsList().repaint();
				Object item = controls.getResultsList().getSelectedValue();
				if (item != null) {
					if (item instanceof TextPositionWithContext) {
						selectText((TextPositionWithContext) item, viewer);
					} else if (item instanceof SearchResult) {
						selectAnnotationResult((SearchResult) item, viewer);
					}
					// Force enables so selecting on the listview
					// or clicking in the viewer will just work.
					controls.getPreviousButton().setEnabled(true);
					controls.getNextButton().setEnabled(true);
					if (controls.getResultsList().getSelectedIndex() == 0) {
						controls.getPreviousButton().setEnabled(false);
					} 
					if (controls.getResultsList().getSelectedIndex() == controls.getResultsList().getModel().getSize() - 1) {
						controls.getNextButton().setEnabled(false);
					}
				}
			}
		});
	}

	/*
	 * A class to store the search results
	 */
	public class SearchResult {
		/**
		 * Annotation or field to select, with the display parts built by findMatch: beforeText
		 * starts with the page prefix and matchText keeps the original case.
		 */
		BaseAnnotation annotation;
		public String matchText;
		public String beforeText;
		public String afterText;
		/**
		 * 1-based page number as passed from searchDocument, used to fetch the page view.
		 */
		int pageNumber;
		public Icon icon;

		public SearchResult(BaseAnnotation annotation, String before, String after, String match, int pageNumber,Icon icon) {
			this.annotation = annotation;
			this.beforeText = before;
			this.afterText = after;
			this.matchText = match;
			this.pageNumber = pageNumber;
			this.icon = icon;
		}

	}

	/*
	 * A class to display the search results. The results will be displayed as
	 * follows: <start of context string><match string><end of context string>
	 * the match string will be different in its font attributes to distinguish
	 * it from the rest of the results.
	 */
	private class ResultCellRenderer extends JComponent implements ListCellRenderer {

		/**
		 * The regular font draws the context and the bold font draws the match; both are derived
		 * from the list font in the constructor.
		 */
		private Font regularFont;
		private Font boldFont;
		private Color selectionBackground;
		private Color foreground;
		/**
		 * Shared and changed on each call to getListCellRendererComponent; JList asks that call
		 * for each row's size, so it always reflects the row just prepared.
		 */
		private Dimension preferredSize = new Dimension(0, 15);
		private String contextBefore;
		private String matchString;
		private String contextAfter;
		private Icon icon;

		/**
		 * Layout gaps in pixels: space above the text, space below it, and the left margin before
		 * the icon.
		 */
		private static final int VERTICAL_PADDING = 3;
		private static final int LINE_GAP = 3;
		private static final int ICON_MARGIN = 2;

		public ResultCellRenderer(Font regularFont, Font boldFont) {
			this.regularFont = regularFont;
			this.boldFont = boldFont;
		}

		/**
		 * Prepare the renderer. This should calculate the necessary parameters
		 * to properly layout the string and match
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Text hits use defaultIcon; annotation hits carry their own icon, which may be null.
			// Any other value keeps the strings from the previously rendered row.
			if (value instanceof TextPositionWithContext) {
				TextPositionWithContext rs = (TextPositionWithContext) value;
				contextBefore = rs.getBeforeText();
				matchString = rs.getText();
				contextAfter = rs.getAfterText();
				
				icon = defaultIcon;
				
			} else if (value instanceof SearchResult) {
				SearchResult rs = (SearchResult) value;
				matchString = rs.matchText;
				contextBefore = rs.beforeText;
				contextAfter = rs.afterText;
				icon = rs.icon;
				
			}

			// A null background marks an unselected row, so paint leaves the background unfilled.
			if (isSelected) {
				selectionBackground = list.getSelectionBackground();
				foreground = list.getSelectionForeground();
			} else {
				selectionBackground = null;
				foreground = list.getForeground();
			}

			FontMetrics regularMetrics = getFontMetrics(regularFont);
			FontMetrics boldMetrics = getFontMetrics(boldFont);
			
			// Row height is one line of the bold font plus padding; leading 0, ascent 12 and
			// descent 3 give 3 + 0 + 12 + 3 + 3 = 21.
			preferredSize.height = VERTICAL_PADDING + boldMetrics.getLeading() + boldMetrics.getAscent() + boldMetrics.getDescent() + LINE_GAP;
			// Width is the sum of the three text widths; the icon width and margin are not
			// included.
			preferredSize.width = regularMetrics.stringWidth(contextBefore) + boldMetrics.stringWidth(matchString) + regularMetrics.stringWidth(contextAfter);
					
			return this;
		}

		/**
		 * required override. Returns the preferred size of this component.
		 */
		public Dimension getPreferredSize() {
			return preferredSize;
		}

		/**
		 * Paint the icon followed by the context strings and the bold match
		 */
		public void paint(Graphics g) {
			if (selectionBackground != null) {
				g.setColor(selectionBackground);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			
			g.setColor(foreground);
			
			// A null icon is replaced by defaultIcon unless debug logging is enabled.
			if (!DebugLog.isDebugEnabled() && icon == null) {
				icon = defaultIcon;
			}
			
			// The baseline uses the metrics of the font the Graphics holds on entry, before
			// regularFont is set.
			int y = VERTICAL_PADDING + g.getFontMetrics().getAscent();			
			int x = ICON_MARGIN;

			// Centres the icon in the preferred row height: height 21 and a 16-pixel icon give
			// 10.5 - 8 = 2.5, truncated to 2.
			int iconY = (int) ((preferredSize.getHeight() / 2.0) - (icon.getIconHeight() / 2));
			
			icon.paintIcon(this, g, x, iconY);
			
			g.setFont(regularFont);
			// Each string is drawn after the icon width; x advances by the width of the string
			// just drawn, measured in the font just set.
			g.drawString(contextBefore, x + icon.getIconWidth(), y);
			
			x += g.getFontMetrics().stringWidth(contextBefore);
			
			g.setFont(boldFont);
			g.drawString(matchString, x + icon.getIconWidth(), y);

			x += g.getFontMetrics().stringWidth(matchString);			
			
			g.setFont(regularFont);
			g.drawString(contextAfter, x + icon.getIconWidth(), y);
		}
	}

	/**
	 * Append-only list model; resetResults replaces it with a new instance instead of removing
	 * entries.
	 */
	private static class ResultListModel extends AbstractListModel {

		private List items = new ArrayList();

		public int getSize() {
			return items.size();
		}

		public Object getElementAt(int index) {
			return items.get(index);
		}

		public void addItems(List newItems) {
			if (newItems != null && !newItems.isEmpty()) {
				int index0 = items.size();
				items.addAll(newItems);
				// Reports only the appended range: 3 existing items plus 2 new fires indexes 3 to
				// 4.
				fireIntervalAdded(this, index0, items.size() - 1);
			}
		}
	}

	/**
	 * Picks an icon by annotation kind. Any annotation with replies gets the reply icon, or the
	 * replace icon for a caret whose intent is "Replace", before its kind is considered. A Callout
	 * is reached only inside the FreeText branch, when the annotation is not a typewriter. Text
	 * markup of an unlisted subtype and any unlisted type return null.
	 */
	private Icon iconFor(BaseAnnotation ann) {
		List replies = ann.getReplies();
		
		if (replies.size() > 0) {
			if (ann instanceof CaretAnnotation && (((CaretAnnotation) ann).getIntent().equals("Replace"))) {
				return replaceStampIcon;
			} else {
				return replyIcon;
			}
		} else if (ann instanceof Circle) {
			return circleIcon;
			
		} else if (ann instanceof Line) {
			Line nLine = (Line) ann;
			if (nLine.isIntentArrow()) {
				return lineArrowIcon;
				
			} else if (nLine.isIntentDimension()) {
				return lineDimensionIcon;
				
			} else {
				return lineIcon;
				
			}
		} else if (ann instanceof Square) {
			// The cloud border is checked only for squares that are also SquareAnnotation; other
			// squares get the plain icon.
			if (ann instanceof SquareAnnotation) {
				if (((SquareAnnotation) ann).hasCloudBorder()){
					return cloudSquareIcon;
				}
 			}
			return squareIcon;
 		} 
		
		else if (ann instanceof Ink) {
			return inkIcon;
		} else if (ann instanceof Polygon) {
			Polygon poly = (Polygon) ann;
			if (poly.isIntentDimension()) {
				return polygonDimensionIcon;
				
			} else if (poly.getIntent() != null && poly.getIntent().equals("PolygonCloud")){
				return polygonCloudIcon;
			}
			
			return polygonIcon;
			
		} else if (ann instanceof Polyline) {
			Polyline poly = (Polyline) ann;
			
			if (poly.isIntentDimension()){
				return polylineDimensionIcon;
			}
			
			return polylineIcon;
			
		} else if (ann instanceof FreeText) {
			FreeText nFText = (FreeText) ann;
			if (nFText.isIntentTypeWriter()) {
				return typewriterIcon;
				
			} else if (ann instanceof Callout) {
				return calloutIcon;
				
			} else {
				return freeTextIcon;
			}
			
		} else if (ann instanceof Redaction) {
			return redactionIcon;
			
		} else if (ann instanceof Text) {
			return textIcon;
			
		} else if (ann instanceof Caret) {
			return caretIcon;
			
		} else if (ann instanceof Sound) {
			return soundIcon;

		} else if (ann instanceof RubberStamp) {
			return stampIcon;
			
		} else if (ann instanceof TextMarkup) {
			TextMarkup tmu = (TextMarkup) ann;
			
			if (PdfUtil.areEqual((Object) tmu.getSubtype(), (Object) "Highlight")) {
				return highlightIcon;
				
			} else if (PdfUtil.areEqual((Object) tmu.getSubtype(), (Object) "Underline")) {
				return underlineIcon;
				
			} else if (PdfUtil.areEqual((Object) tmu.getSubtype(), (Object) "StrikeOut")) {
				return strikeOutIcon;
				
			} else if (PdfUtil.areEqual((Object) tmu.getSubtype(), (Object) "Squiggly")) {
				return squigglyIcon;
				
			}
		} else if (ann instanceof WidgetText) {
			return textFieldIcon;
			
		} else if (ann instanceof WidgetCombo) {
			return comboBoxIcon;
			
		} else if (ann instanceof WidgetList) {
			return listBoxIcon;
			
		} else if (ann instanceof WidgetPushButton) {
			return buttonIcon;
		}
		
		return null;
	}
	
	/**
	 * Returns true when the characters just before and just after the occurrence of fullText at
	 * textIndex are not ASCII letters or digits, or lie outside the string. In "a cat." with "cat"
	 * at index 2, index 1 is a space and index 5 is '.', so it matches; in "cats" the following
	 * 's' rejects it.
	 */
	protected boolean matchesWordBoundary(String text, String fullText, int textIndex){
		if (textIndex == 0){
			int textEnd = textIndex + fullText.length();
			
			if (textEnd < text.length() && isWordChar(text.charAt(textEnd)))
				return false;
		} else {
			int textBegin = textIndex -1;
			int textEnd = textIndex + fullText.length();
			
			if (textEnd < text.length()) {
				if (isWordChar(text.charAt(textBegin)) || isWordChar(text.charAt(textEnd)))
					return false;
			} else if (isWordChar(text.charAt(textBegin)))
				return false;
		
		}
		
		return true;
	}
	
	/**
	 * Only ASCII letters and digits count, so accented letters, underscores and punctuation all
	 * act as word boundaries.
	 */
	private boolean isWordChar(char c){
		if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z'))
			return true;
		if (('0' <= c && c <= '9'))
			return true;
		
		return false;
	}

	/**
	 * Any typed key in the search field re-enables Search, even while a search is running, and
	 * makes it the default button, so Enter starts a new search.
	 */
	public void keyTyped(KeyEvent e) {
		controls.getSearchButton().setEnabled(true);
		dialog.getRootPane().setDefaultButton(null);
		dialog.getRootPane().setDefaultButton(controls.getSearchButton());
	}

	public void keyPressed(KeyEvent e) {
		
	}

	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Replaces the viewer used for selection, scrolling and the no-text warning; the constructor
	 * sets the first one.
	 */
	public void setViewer(PDFViewerBean viewer) {
		this.viewer = viewer;
	}

	public PDFViewerBean getViewer() {
		return viewer;
	}
}
