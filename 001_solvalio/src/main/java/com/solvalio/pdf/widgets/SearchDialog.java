/*
 * Drives a find panel over a PDF document. Buttons, the F3 keys and list selection route through
 * actionPerformed, selectNext/selectPrevious and valueChanged, while search starts a background
 * thread that runs performSearch page by page. performSearch collects the text matches of each
 * page and, when the annotations box is ticked, matches in annotation contents. It hands each
 * page's batch to updateCounts, which sets the labels and appends to the results list on the Swing
 * event thread. A generation counter lets a newer search stop an older one, and selecting a result
 * scrolls the viewer to it while MatchRenderer draws each entry with the match in bold.
 */
package com.solvalio.pdf.widgets;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.annotations.Caret;
import com.solvalio.pdf.annotations.Circle;
import com.solvalio.pdf.annotations.FreeText;
import com.solvalio.pdf.annotations.Ink;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.MarkUpText;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Polyline;
import com.solvalio.pdf.annotations.RubberStamp;
import com.solvalio.pdf.annotations.ShapeAnnotation;
import com.solvalio.pdf.annotations.Sound;
import com.solvalio.pdf.annotations.Square;
import com.solvalio.pdf.annotations.Text;
import com.solvalio.pdf.annotations.callout.AbstractAnnotation;
import com.solvalio.pdf.annotations.callout.SquareAnnotation;
import com.solvalio.pdf.annotations.callout.TextMarkupAnnotation;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.resources.PageContent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SearchDialog implements ActionListener, ListSelectionListener {
	/**
	 * Created in the constructor; every other method reaches the results list, labels, check boxes
	 * and buttons through it.
	 */
	protected SearchWindow searchWindow;

	/**
	 * Document searched by performSearch; while it is null a search returns without results.
	 * Replaced by open and setDocument.
	 */
	private IPDFDocument document;
	private PDFViewerBean viewer;
	/**
	 * Page view whose text selection was last set; its selection is cleared before the next result
	 * is shown, and it is reset to null when the document changes.
	 */
	private PageView activePageView;

	// Raised by each search; a search whose number is no longer current stops adding results.
	private volatile int searchGeneration;
	/**
	 * Generation captured by the running performSearch and read by updateCounts, so each posted
	 * label update can be dropped once a newer search has begun.
	 */
	private int activeGeneration;

	/**
	 * Action commands for the four buttons; actionPerformed compares the event's command against
	 * these same constant references with ==.
	 */
	private static final String CLOSE = "Close";
	private static final String SEARCH = "Search";
	private static final String NEXT = "Next";
	private static final String PREVIOUS = "Previous";
	
	/**
	 * Icons shared by all instances and reloaded by each constructor call; getIcon picks one per
	 * annotation type, and MatchRenderer falls back to TEXT_ICON.
	 */
	private static Image TEXT_ICON;
	private static Image CIRCLE_ICON;
	private static Image LINE_ICON;
	private static Image ARROW_ICON;
	private static Image DISTANCE_ICON;
	private static Image SQUARE_ICON;
	private static Image PENCIL_ICON;
	private static Image POLYGON_ICON;
	private static Image CLOUD_ICON;
	private static Image AREA_ICON;
	private static Image PERIMETER_ICON;
	private static Image TEXTDOC_ICON;
	private static Image NOTE_ICON;
	private static Image CARET_ICON;
	private static Image TEXTHIGHLIGHT_ICON;
	private static Image TEXTCROSS_ICON;
	private static Image TEXTUNDER_ICON;
	private static Image TEXTSQUIGGLY_ICON;
	private static Image TEXTREPLACEMENT_ICON;
	private static Image RUBBERSTAMP_ICON;
	private static Image SPEAKER_ICON;
	private static Image TYPEWRITER_ICON;
	private static Image HIGHLIGHT_ICON;
	
	/**
	 * Bound to F3 in the constructor, so the next result can be reached without the Next button.
	 */
	private AbstractAction nextAction = new AbstractAction("Next") {
		public void actionPerformed(ActionEvent e) {
			selectNext();
		}
	};
	
	private AbstractAction previousAction = new AbstractAction("Previous") {
		public void actionPerformed(ActionEvent e) {
			selectPrevious();
		}
	};

	public SearchDialog(Window parent, PDFViewerBean viewer) {
		// An IOException skips the remaining reads, leaving those fields with whatever an earlier
		// instance loaded, or null.
		try {
			TEXT_ICON = ImageIO.read(getClass().getResource("/images/text16.gif"));
			CIRCLE_ICON = ImageIO.read(getClass().getResource("/images/circle16.png"));
			LINE_ICON = ImageIO.read(getClass().getResource("/images/line16.png"));
			ARROW_ICON = ImageIO.read(getClass().getResource("/images/arrow16.png"));
			DISTANCE_ICON = ImageIO.read(getClass().getResource("/images/distance16.png"));
			SQUARE_ICON = ImageIO.read(getClass().getResource("/images/square16.png"));
			PENCIL_ICON = ImageIO.read(getClass().getResource("/images/pencil16.png"));
			POLYGON_ICON = ImageIO.read(getClass().getResource("/images/polygon16.png"));
			CLOUD_ICON = ImageIO.read(getClass().getResource("/images/cloud16.png"));
			AREA_ICON = ImageIO.read(getClass().getResource("/images/area16.png"));
			PERIMETER_ICON = ImageIO.read(getClass().getResource("/images/perimeter16.png"));
			TEXTDOC_ICON = ImageIO.read(getClass().getResource("/images/textdoc16.png"));
			NOTE_ICON = ImageIO.read(getClass().getResource("/images/note16.png"));
			CARET_ICON = ImageIO.read(getClass().getResource("/images/caret16.png"));
			TEXTHIGHLIGHT_ICON = ImageIO.read(getClass().getResource("/images/texthigh16.png"));
			TEXTCROSS_ICON = ImageIO.read(getClass().getResource("/images/textcross16.png"));
			TEXTUNDER_ICON = ImageIO.read(getClass().getResource("/images/textunder16.png"));
			TEXTSQUIGGLY_ICON = ImageIO.read(getClass().getResource("/images/textsquiggly16.png"));
			TEXTREPLACEMENT_ICON = ImageIO.read(getClass().getResource("/images/textreplacement16.png"));
			RUBBERSTAMP_ICON = ImageIO.read(getClass().getResource("/images/rubberstamp16.png"));
			SPEAKER_ICON = ImageIO.read(getClass().getResource("/images/speaker16.png"));
			TYPEWRITER_ICON = ImageIO.read(getClass().getResource("/images/typewriter16.png"));
			HIGHLIGHT_ICON = ImageIO.read(getClass().getResource("/images/highlight16.png"));
		} catch (IOException e) {
		}
		
		if (searchWindow == null) {
			searchWindow = SearchWindow.create(parent);
		}
		
		if (parent != null) {
			// Offsets the window 40 pixels right of and below the parent's top-left corner, e.g. a
			// parent at (100, 50) places it at (140, 90).
			searchWindow.setLocation(parent.getX() + 40, parent.getY() + 40);
		}
		
		// Derives a plain and a bold variant of the list font for the renderer: a bold list font
		// is turned plain for the context text, otherwise a bold copy is made for the match text.
		Font base = searchWindow.resultsList().getFont();
		Font bold = base;
		if (base.isBold()) {
			base = base.deriveFont(Font.PLAIN);
		} else {
			bold = base.deriveFont(Font.BOLD);
		}
		searchWindow.resultsList().setCellRenderer(new MatchRenderer(base, bold));

		// bind F3 and Shift+F3 to the next and previous actions anywhere in the window
		InputMap im = searchWindow.contentPanel().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "Next");	
		searchWindow.contentPanel().getActionMap().put("Next", nextAction);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK), "Previous");
		searchWindow.contentPanel().getActionMap().put("Previous", previousAction);
		
		this.viewer = viewer;
		
		// Each button gets a command constant and this object as listener, so actionPerformed
		// dispatches all of them.
		searchWindow.closeButton().setActionCommand(CLOSE);
		searchWindow.closeButton().addActionListener(this);
		
		searchWindow.searchButton().setActionCommand(SEARCH);
		searchWindow.searchButton().addActionListener(this);
		
		// Selection changes in the results list navigate the viewer through valueChanged.
		searchWindow.resultsList().addListSelectionListener(this);
		
		searchWindow.nextButton().setActionCommand(NEXT);
		searchWindow.nextButton().addActionListener(this);
		
		searchWindow.previousButton().setActionCommand(PREVIOUS);
		searchWindow.previousButton().addActionListener(this);
	}

	
	/**
	 * Opens the search dialog.
	 */
	public void open(IPDFDocument doc) {
		// Sets the document and drops the remembered page view; unlike setDocument, this leaves
		// the results list as it is.
		this.document = doc;
		this.activePageView = null;
		searchWindow.searchField().selectAll();
		searchWindow.searchField().grabFocus();
		// Makes Enter in the window press the Search button.
		searchWindow.getRootPane().setDefaultButton(searchWindow.searchButton());
		searchWindow.setVisible(true);
	}

	
	/**
	 * Accepts a vector of results
	 */
	protected void addResults(Vector results) {
		// The cast relies on the list holding a DefaultListModel, as clearResults installs. A null
		// vector, as sent by the final updateCounts call, adds nothing.
		DefaultListModel model = (DefaultListModel)searchWindow.resultsList().getModel();
		
		if (results != null) {
			for (int i = 0; i < results.size(); i++) {
				model.addElement(results.get(i));
			}
		} else {
			return;
		}
	}
	
	
	/**
	 * Closes the dialog.
	 */
	public void close() {
		// Releases the window through dispose; a later open shows it again through setVisible.
		searchWindow.dispose();
	}
	
	/**
	 * Sets the document within this dialog.
	 */
	public void setDocument(IPDFDocument document) {
		// Clears the results first, so entries that point into the old document cannot be selected
		// and navigated after the switch.
		clearResults();

		this.document = document;
		activePageView = null;
	}
	
	/**
	 * Clears out the list of search results.
	 */
	private void clearResults() {
		// Installs a fresh model rather than emptying the old one, which also drops the selection,
		// and resets the text count label to zero; the page and annotation labels keep their text
		// until the next updateCounts.
		searchWindow.resultsList().setModel(new DefaultListModel());
		searchWindow.occurrencesLabel().setText(new StringBuffer("0 ").append(LocaleStrings.getString("TextOccurrences")).toString());
	}
	
	/**
	 * Focuses/selects the next item within the list.
	 *
	 */
	public void selectNext() {
		// getSelectedIndex is -1 when nothing is selected, so nextIndex becomes 0 and the first
		// result is chosen; performSearch relies on this to select the first hit.
		int selIndex = searchWindow.resultsList().getSelectedIndex();

		int nextIndex = selIndex + 1; 

		// Moves only when a following entry exists. With 3 results and index 1 selected, index 2
		// is selected; with index 2 selected, 3 is not below 3 and the else branch runs. Setting
		// the index fires valueChanged, which does the navigation.
		if (searchWindow.resultsList().getModel() != null && searchWindow.resultsList().getModel().getSize() > 0 && selIndex + 1 < searchWindow.resultsList().getModel().getSize()) {
			searchWindow.resultsList().requestFocus();
			searchWindow.resultsList().setSelectedIndex(nextIndex);
			searchWindow.resultsList().ensureIndexIsVisible(nextIndex);
		}
		else if (selIndex >= 0) {
			Object obj = searchWindow.resultsList().getModel().getElementAt(selIndex);
			if (obj instanceof AnnotationMatch) {
				selectAnnotationMatch((AnnotationMatch)obj);
			}
		}
	}
	
	/**
	 * Focuses/selects the previous item within the list.
	 *
	 */
	public void selectPrevious() {
		int selIndex = searchWindow.resultsList().getSelectedIndex();

		int previousIndex = selIndex - 1; 

		// Moves only when index 1 or higher is selected; at index 0 the else branch shows an
		// annotation result again, and with nothing selected (-1) neither branch acts.
		if (searchWindow.resultsList().getModel() != null && searchWindow.resultsList().getModel().getSize() > 0 && selIndex - 1 >= 0) {
			searchWindow.resultsList().requestFocus();
			searchWindow.resultsList().setSelectedIndex(previousIndex);
			searchWindow.resultsList().ensureIndexIsVisible(previousIndex);
		}
		else if (selIndex >= 0) {
			Object obj = searchWindow.resultsList().getModel().getElementAt(selIndex);
			if (obj instanceof AnnotationMatch) {
				selectAnnotationMatch((AnnotationMatch)obj);
			}
		}
	}
	
	/**
	 * Launches a background thread to search the document for the search term.
	 *
	 */
	public void search() {
		// Clears the list on the calling thread before the worker starts, then claims a new
		// generation number.
		clearResults();
		final int generation = ++searchGeneration;
		
		// The worker waits on the dialog's monitor, which performSearch also holds, so searches
		// run one at a time. A worker whose generation is overtaken while it waits skips its
		// search: if workers 2 and 3 queue behind a running search 1, worker 2 sees 3 and returns,
		// and search 1 stops at its next page check.
		new Thread() {
			public void run() {
				synchronized (SearchDialog.this) {
					if (generation == searchGeneration) {
						performSearch();
					}
				}
			}
		}.start();
	}
	
	
	/**
	 * Searches the page text and, if selected, the annotation contents of the document.
	 * Synchronized so that repeated searches do not run at the same time.
	 */
	protected synchronized void performSearch() {
		if (document == null) {
			return;
		}
		// Reads the current generation once; comparing it with the volatile field before each page
		// and before the final update ends this search early after search is called again.
		final int generation = searchGeneration;
		activeGeneration = generation;
		
		// The options are read once, so toggling a box mid-search does not change this run;
		// updateCounts, though, reads the annotations box live for its label.
		boolean matchCase = searchWindow.matchCaseBox().isSelected();
		boolean wholeWords = searchWindow.wholeWordBox().isSelected();
		boolean includeAnnotations = searchWindow.includeAnnotationsBox().isSelected();
		
		try {
			String searchFor = searchWindow.searchField().getText();
			
			// When PdfUtil.isEmpty holds for the term or its trimmed form, a message is shown and
			// no page is searched.
			if (PdfUtil.isEmpty(searchFor) || PdfUtil.isEmpty(searchFor.trim())) {
				JOptionPane.showMessageDialog(searchWindow, LocaleStrings.getString("EmptySearch"));
				return;
			}

			// pageAnnotationResults is replaced on each page, so each updateCounts call appends
			// only that page's matches while the totals keep running across pages.
			Vector allTextResults = new Vector();
			Vector pageAnnotationResults = new Vector();
			int totalTextFound = 0;
			int totalAnnotationsFound = 0;
			for (int i = 0; i < document.getPageCount(); i++) {
				if (generation != searchGeneration) {
					return;
				}
				//First search for all text on the page
				Vector matchedTextResults = document.getIPage(i)
						.findTextWithContext(searchFor, matchCase, wholeWords);
				// totalTextFound is recomputed from the accumulated vector, and only this page's
				// matches are passed on to be appended to the list.
				allTextResults.addAll(matchedTextResults);
				totalTextFound = allTextResults.size();
				updateCounts(i + 1, matchedTextResults, totalTextFound, totalAnnotationsFound);
				
				//Second, search all annotations on the page
				if (includeAnnotations) {
					pageAnnotationResults = new Vector();
					// The page is cast to PageContent to get its annotations, and every element is
					// treated as an AbstractAnnotation.
					Vector annotations = ((PageContent)(document.getIPage(i))).getAnnotations();
					for (int x = 0; x < annotations.size(); x++) {
						AbstractAnnotation annotation = (AbstractAnnotation)annotations.get(x);
						//Skip text markup annotations that reply to another annotation
						if (isSearchable(annotation) && !PdfUtil.isEmpty(annotation.getContents())) {
							// Case-insensitive matching lowercases both the term and a copy of the
							// contents; the displayed before and after text is still cut from the
							// original contents at the index found.
							String searchTerm = searchFor;
							String content = annotation.getContents();
							
							if (!matchCase) {
								searchTerm = searchTerm.toLowerCase();
								content = content.toLowerCase();
							}
							
							if (wholeWords) {
								// Scans left to right for the first occurrence that passes
								// isWholeWord, and only that one is reported and counted for the
								// annotation. Example: contents "cats cat" with term "cat" fails
								// at 0 because 's' follows, resumes at 3, finds 5, and the
								// preceding space and the end of the text make it a whole word.
								int index = 0;
								while (index != -1) {
									index = content.indexOf(searchTerm, index);
									if (index > -1) {
										if (isWholeWord(content, searchTerm, index)) {
											Image tmpIcon = getIcon(annotation);
											// Prefixes the context with the 1-based page, e.g.
											// "(P3) " for page index 2; the typed term is shown as
											// the match text.
											String preTxt = new StringBuffer("(P").append(i + 1).append(") ").toString();
											String beforeSubstr = new StringBuffer(preTxt).append(annotation.getContents().substring(0, index)).toString();
											String afterSubstr = annotation.getContents().substring(index + searchFor.length(), annotation.getContents().length());
											pageAnnotationResults.add(new AnnotationMatch(annotation, beforeSubstr, afterSubstr, searchFor, i, tmpIcon));
											totalAnnotationsFound++;
											break;
										}
										// Skips past the rejected occurrence, so the next indexOf
										// moves forward and the loop ends on -1 when none remain.
										index += searchTerm.length();
									}
								}
									
							} else {
								// Without whole-word matching only the first occurrence in each
								// annotation is reported, with the match text cut from the
								// original contents so that its own casing is shown.
								int tmpIndex = content.indexOf(searchTerm);
								if (tmpIndex > -1) {
									Image tmpIcon = getIcon(annotation);
									String preTxt = new StringBuffer("(P").append(i + 1).append(") ").toString();
									String beforeSubstr = new StringBuffer(preTxt).append(annotation.getContents().substring(0, tmpIndex)).toString();
									String afterSubstr = annotation.getContents().substring(tmpIndex + searchFor.length(), annotation.getContents().length());
									String matchStr = annotation.getContents().substring(tmpIndex, tmpIndex + searchFor.length());
									pageAnnotationResults.add(new AnnotationMatch(annotation, beforeSubstr, afterSubstr, matchStr, i, tmpIcon));
									totalAnnotationsFound++;
								}
							}
						}
					}
					// Called once per page after the annotation scan, with this page's annotation
					// matches and the running totals.
					updateCounts(i + 1, pageAnnotationResults, totalTextFound, totalAnnotationsFound);
				}
			}
			
			// A search overtaken after the last page skips the final label update and the
			// automatic selection.
			if (generation != searchGeneration) {
				return;
			}
			//One final update once all pages have been searched
			updateCounts(-1, null, totalTextFound, totalAnnotationsFound);
			//Automatically select the first item, if there is one
			selectNext();
		} catch (PDFException ex) {
			// A PDFException from any page ends the whole search after its message is shown;
			// matches already added stay in the list.
			JOptionPane.showMessageDialog(searchWindow, ex.getMessage());
		}
	}
	
	/**
	 * Text markup annotations that are replies to another annotation are not searched.
	 */
	private boolean isSearchable(AbstractAnnotation annot) {
		// Only TextMarkupAnnotation instances with a reply parent are excluded; every other
		// annotation passes, including replies of other types.
		if (annot instanceof TextMarkupAnnotation) {
			if (annot.getReplyParent() != null) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * This allows for the buttons' event handlers all in one place.
	 */
	public void actionPerformed(ActionEvent e) {
		// Reference comparison matches because the constructor installed these exact constants as
		// the buttons' commands; an unrecognized command does nothing.
		if (e.getActionCommand() == CLOSE) {
			close();
		} else if (e.getActionCommand() == SEARCH ) {
			search();
		} else if (e.getActionCommand() == NEXT ) {
			selectNext();
		}
		else if (e.getActionCommand() == PREVIOUS ) {
			selectPrevious();
		}
	}
	
	/**
	 * After each page has been searched, update the labels with the number of matches
	 * found so far and the last page searched, and add the page's results to the list.
	 */
	private void updateCounts(final int lastPageSearched, final Vector result, int numTextMatches, int annotationMatches) {
		// Builds every label text first so that the Swing update only sets values. A page number
		// below 1, like the final call's -1, leaves the page label empty; 5 gives the localized
		// word for page followed by " 5".
		String tmpLastPage = "";
		if (lastPageSearched >= 1) {
			tmpLastPage = new StringBuffer(String.valueOf(LocaleStrings.getString("Page"))).append(" ").append(lastPageSearched).toString();
		}
		
		final String finalMsg = tmpLastPage;
		// Captures the generation of the search producing this update, so the posted runnable can
		// tell whether it is still current.
		final int generation = activeGeneration;
		final String lblOccurrences = new StringBuffer().append(numTextMatches).append(" ").append(LocaleStrings.getString("TextOccurrences")).toString();
		final String lblAnnotOccurrences = new StringBuffer().append(annotationMatches).append(" ").append(LocaleStrings.getString("AnnotationOccurrences")).toString();
		
		// On the event thread the labels and list are updated directly, with no generation check;
		// otherwise invokeAndWait blocks the search thread until the update has run, keeping the
		// pages in order.
		if (SwingUtilities.isEventDispatchThread()) {
			searchWindow.pageLabel().setText(finalMsg);
			searchWindow.occurrencesLabel().setText(lblOccurrences);
			if (searchWindow.includeAnnotationsBox().isSelected()) {
				searchWindow.annotationOccurrencesLabel().setText(lblAnnotOccurrences);
			} else {
				searchWindow.annotationOccurrencesLabel().setText("");
			}
			addResults(result);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						// Drops updates from a search that a newer one has replaced, so old
						// results do not mix into the freshly cleared list.
						if (generation != searchGeneration) {
							return;
						}
						searchWindow.pageLabel().setText(finalMsg);
						searchWindow.occurrencesLabel().setText(lblOccurrences);
						if (searchWindow.includeAnnotationsBox().isSelected()) {
							searchWindow.annotationOccurrencesLabel().setText(lblAnnotOccurrences);
						} else {
							searchWindow.annotationOccurrencesLabel().setText("");
						}
						addResults(result);
					}
				});
			} catch (Exception e) {
				// eat it
			}
		}
	}
	
	
	/**
	 * Scroll to the text selection.
	 */
	private void selectTextMatch(TextPositionWithContext match) {
		if (match != null) {
			if (activePageView != null) {
				activePageView.clearTextSelection();
			}
			// Looks up the page view by the match's page number and replaces any selection there
			// before marking the match.
			int pageNo = match.getPageNumber();
			PageView pageView = (PageView) viewer.getPageView(pageNo);
			pageView.clearTextSelection();
			
			pageView.setTextSelection(match);

			//scroll to the match
			Rectangle bounds = match.getSelectionShape().getBounds();
			// Scrolls to the top-left corner of the selection's bounds, truncated to whole pixels,
			// then repaints so the selection is drawn.
			viewer.scrollToPage(pageNo, (int) bounds.getMinX(), (int) bounds.getMinY());
			pageView.repaint();
			// Remembered so the next navigation clears this page's selection.
			activePageView = pageView;
		}

	}
	
	/**
	 * Scroll to the annotation.
	 */
	private void selectAnnotationMatch(AnnotationMatch match) {
		if (match != null) {
			int pageNo = match.pageNumber;
			PageView pageView = (PageView) viewer.getPageView(pageNo);
			if (activePageView != null) {
				activePageView.clearTextSelection();
			}

			// Annotation results are reached through the annotation's Swing component and its
			// parent canvas rather than through a page scroll.
			JComponent ac = (JComponent) match.annotation.getComponent();
			JComponent pageCanvas = (JComponent)ac.getParent();

			if (pageCanvas != null) {
				// Brings the whole canvas into view first, then the annotation's bounds, which are
				// in the canvas's coordinates, so the annotation itself ends up visible.
				pageCanvas.scrollRectToVisible(new Rectangle(0, 0, pageCanvas.getWidth(), pageCanvas.getHeight()));
				pageCanvas.scrollRectToVisible(ac.getBounds());
			}
			
			if (activePageView != null && activePageView != pageView) {
				activePageView.clearTextSelection();
			}
			
			// The annotation's page becomes the active one, so its text selection is cleared on
			// the next navigation.
			activePageView = pageView;
		}	
	}
	
	/**
	 * The selection state of the list has changed.  If it is a TextPositionWithContext
	 * entry then query the viewer for the selection rectangle and go to it.  If it is an annotation, 
	 * go to that annotation.
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Ignores the intermediate events sent while a selection is still changing.
		if (e.getValueIsAdjusting()) {
			return;
		}
		
		// Deferred to a later turn of the event thread so the selection has settled when it is
		// read; the repaint redraws the selected and unselected cells.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				searchWindow.resultsList().repaint();
				
				Object sel = searchWindow.resultsList().getSelectedValue();
				if (sel != null) {
					if (sel instanceof TextPositionWithContext) {
						selectTextMatch((TextPositionWithContext)sel);
					} else if (sel instanceof AnnotationMatch) {
						selectAnnotationMatch((AnnotationMatch)sel);
					}
				}
			}
		});
	}	
	
	
	/**
	 * Returns the icon for a given annotation.
	 */
	private Image getIcon(AbstractAnnotation annotation) {
		// Shape annotations are checked first, then the others. Any type or subtype not handled,
		// such as a MarkUpText with another subtype, yields null, which the renderer draws as
		// TEXT_ICON.
		if (annotation instanceof ShapeAnnotation) {
			if (annotation instanceof Circle) {
				return CIRCLE_ICON;
			} else if (annotation instanceof Line) {
				// Arrow intent wins over dimension intent when both hold; a plain line gets
				// LINE_ICON.
				if (((Line)annotation).isIntentArrow()) {
					return ARROW_ICON;
				} else if (((Line)annotation).isIntentDimension()) {
					return DISTANCE_ICON;
				}
				return LINE_ICON;
			} else if (annotation instanceof Square) {
				// Only a SquareAnnotation with a filled interior gets the highlight icon; any
				// other Square gets SQUARE_ICON.
				if (annotation instanceof SquareAnnotation) {
					if (((SquareAnnotation)annotation).isFillInterior()) {
						return HIGHLIGHT_ICON;
					}
					return SQUARE_ICON;
				} else {
					return SQUARE_ICON;
				}
			} else if (annotation instanceof Ink) {
				return PENCIL_ICON;
			} else if (annotation instanceof Polygon) {
				// Dimension intent is checked before the cloud intent, whose string is compared
				// exactly and only when it is non-null.
				if (((Polygon)annotation).isIntentDimension()) {
					return AREA_ICON;
				} else if (((Polygon)annotation).getIntent() != null && ((Polygon)annotation).getIntent().equals("PolygonCloud")) {
					return CLOUD_ICON;
				}
				return POLYGON_ICON;
			} else if (annotation instanceof Polyline) {
				if (((Polyline)annotation).isIntentDimension()) {
					return PERIMETER_ICON;
				}
				return POLYGON_ICON;
			}
		} else {
			if (annotation instanceof FreeText) {
				if (((FreeText)annotation).isIntentTypeWriter()) {
					return TYPEWRITER_ICON;
				} else {
					return TEXTDOC_ICON;
				}
			} else if (annotation instanceof Text) {
				return NOTE_ICON;
			} else if (annotation instanceof Caret) {
				// A caret with no reply parent gets the caret icon; one that replies to another
				// annotation gets the replacement icon.
				if (annotation.getReplyParent() == null) {
					return CARET_ICON;
				} else {
					return TEXTREPLACEMENT_ICON;
				}
			} else if (annotation instanceof Sound) {
				return SPEAKER_ICON;
			} else if (annotation instanceof RubberStamp) {
				return RUBBERSTAMP_ICON;
			} else if (annotation instanceof MarkUpText) {
				MarkUpText muText = (MarkUpText) annotation;
				// Subtype names are compared through PdfUtil.sameText against the four text markup
				// subtypes.
				if (PdfUtil.sameText(muText.getSubtype(), "Highlight")) {
					return TEXTHIGHLIGHT_ICON;
				} else if (PdfUtil.sameText(muText.getSubtype(), "Underline")) {
					return TEXTUNDER_ICON;
				} else if (PdfUtil.sameText(muText.getSubtype(), "StrikeOut")) {
					return TEXTCROSS_ICON;
				} else if (PdfUtil.sameText(muText.getSubtype(), "Squiggly")) {
					return TEXTSQUIGGLY_ICON;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Returns true if the searchTerm (e.g. "dog") is surrounded by whitespace or punctuation.
	 */
	private boolean isWholeWord(String text, String searchTerm, int index) {
		
		// Checks the characters just outside the occurrence. At index 0 only the following one
		// matters, and reaching the end of the text also counts as a boundary. Example: "dog."
		// with "dog" at 0 gives end 3, and '.' is not a word character, so true.
		if (index == 0) {
			int end = index + searchTerm.length();
			if (end >= text.length()) {
				return true;
			} else {
				char endChar = text.charAt(end);
				if (!isWordChar(endChar)) {
					return true;
				}
			}
		} else {
			// At later positions both neighbours must be non-word characters, or only the
			// preceding one when the term ends the text. Example: "a dogs" at index 2 has ' '
			// before but 's' after, so false.
			int begin = index - 1;
			int end = index + searchTerm.length();
			if (end < text.length()) {
				char beginChar = text.charAt(begin);
				char endChar = text.charAt(end);
				if (!isWordChar(beginChar) && !isWordChar(endChar)) {
					return true;
				}
			} else {
				char beginChar = text.charAt(begin);
				if (!isWordChar(beginChar)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Returns true if this character is a word character and false if it is white space or punctuation.
	 * This is used so we can determine if a searchTerm search is a whole word in 
	 * an annotation or just a substring of another word.
	 */
	private boolean isWordChar(char character) {
		// Only ASCII letters and digits count as word characters, so accented letters, underscores
		// and hyphens all act as word boundaries.
		if (('a' <= character && character <= 'z')
				|| ('A' <= character && character <= 'Z')) {
			return true;
		}
		
		if ('0' <= character && character <= '9') {
			return true;
		}
		return false;
	}
	
	/**
	 * Result entry for an annotation hit: the annotation for navigation, plus the pre-split texts
	 * and the icon for MatchRenderer.
	 */
	private class AnnotationMatch {
		AbstractAnnotation annotation;
		String matchText;
		String beforeText;
		String afterText;
		int pageNumber;
		Image icon;
		
		public AnnotationMatch(AbstractAnnotation annotation, String beforeText, String afterText, String matchText, int pageNumber, Image icon) {
			this.annotation = annotation;
			this.beforeText = beforeText;
			this.afterText = afterText;
			this.matchText = matchText;
			// Stored 1-based from the 0-based page index; selectAnnotationMatch passes it straight
			// to viewer.getPageView.
			this.pageNumber = pageNumber + 1;
			this.icon = icon;
		}
	}
	
	/**
	 * Used for drawing the search results in the list.
	 */
	private static class MatchRenderer extends JComponent implements ListCellRenderer {
		private Font plainFont;
		private Font boldFont;

		private Color selectionBackground, foreground;
		private Dimension preferredSize;
		private String beforeText, matchText, afterText;
		private Image icon;

		private static final int PADDING_TOP = 3;
		private static final int PADDING_BOTTOM = 3;
		private static final int MARGIN_LEFT = 2;

		public MatchRenderer(Font plainFont, Font boldFont) {
			// One Dimension instance is updated in place for each cell and returned from
			// getPreferredSize.
			preferredSize = new Dimension(0, 15);
			this.plainFont = plainFont;
			this.boldFont = boldFont;
		}
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (value instanceof TextPositionWithContext) {
				TextPositionWithContext tpwc = (TextPositionWithContext) value;
				beforeText = tpwc.getBeforeText();
				matchText = tpwc.getText();
				afterText = tpwc.getAfterText();
				icon = null;
			} else if (value instanceof AnnotationMatch) {
				AnnotationMatch annotationMatch = (AnnotationMatch)value;
				matchText = annotationMatch.matchText;
				beforeText = annotationMatch.beforeText;
				afterText = annotationMatch.afterText;
				icon = annotationMatch.icon;
			}
			
			// A null background tells paint to leave unselected cells unfilled.
			if (isSelected) {
				selectionBackground = list.getSelectionBackground();
				foreground = list.getSelectionForeground();
			}
			else {
				selectionBackground = null;
				foreground = list.getForeground();
			}
			
			// compute the width and height here to avoid having to do it on every repaint
			FontMetrics plainMetrics = getFontMetrics(plainFont);
			FontMetrics boldMetrics = getFontMetrics(boldFont);
			// Height is one bold line plus 6 pixels of padding; width sums the plain context
			// widths and the bold match width, without the icon width or the margin.
			preferredSize.height = boldMetrics.getLeading() + boldMetrics.getAscent() + boldMetrics.getDescent() + PADDING_TOP + PADDING_BOTTOM;
			preferredSize.width = plainMetrics.stringWidth(beforeText) + boldMetrics.stringWidth(matchText) + plainMetrics.stringWidth(afterText);
			
			return this;
		}

		public Dimension getPreferredSize() { return preferredSize; }
		public void paint(Graphics g) {
			if (selectionBackground != null) {
				g.setColor(selectionBackground);
				
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			
			g.setColor(foreground);			
						
			if (icon == null) {
				icon = TEXT_ICON;
			}
			
			// The baseline uses the graphics context's font at this point, before plainFont is
			// set.
			int y = PADDING_TOP + g.getFontMetrics().getAscent();
			int x = MARGIN_LEFT;
			
			// Centres the icon in the preferred height, e.g. a height of 21 and a 16-pixel icon
			// give 21/2.0 - 8 = 2.5, truncated to 2.
			int iconY = (int)(preferredSize.getHeight() / 2.0 - icon.getHeight(MatchRenderer.this) / 2);
			
			g.drawImage(icon, x, iconY, MatchRenderer.this);
			
			// Draws the before, match and after texts in turn, advancing x by each width in its
			// own font; every string is shifted right by the icon width.
			g.setFont(plainFont);
			g.drawString(beforeText, x + icon.getWidth(MatchRenderer.this), y);
			x += g.getFontMetrics().stringWidth(beforeText);
			g.setFont(boldFont);
			g.drawString(matchText, x + icon.getWidth(MatchRenderer.this), y);
			x += g.getFontMetrics().stringWidth(matchText);
			g.setFont(plainFont);
			g.drawString(afterText, x + icon.getWidth(MatchRenderer.this), y);
		}
	}

}
