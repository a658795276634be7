package com.solvalio.pdfViewer.panels.comments;

import com.solvalio.pdf.annotations.callout.AbstractAnnotation;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.ProgressMonitor;
import com.solvalio.pdf.widgets.PromptTextField;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdf.widgets.ToolbarSeparator;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.CommentPanel;
import com.solvalio.pdfViewer.panels.PanelToolbar;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CommentSearchPanel extends JPanel implements ActionListener, TreeSelectionListener, CommentPanel {
	private CommentTree commentTree;
	private HoverButton expandAllButton;
	private HoverButton collapseAllButton;
	private HoverButton printButton;

	private String collapseAllCommand = "CollapseAll";
	private String expandAllCommand = "ExpandAll";
	private String printCommand = "Print";
	private String searchCommand = "ToolbarSearch";
	private String searchPreviousCommand = "SearchPrevious";
	private String searchNextCommand = "SearchNext";
	private String searchOptionsCommand = "SearchOptions";

	private AttachmentToolbar toolbar;

	private HoverButton searchCommentsButton;
	private HoverButton searchOptionsButton;
	private HoverButton previousButton;
	private HoverButton nextButton;

    private PromptTextField searchField;
	private Vector matches;
	private int currentMatchIndex;

	private JCheckBoxMenuItem caseSensitiveItem;
	private JCheckBoxMenuItem wholeWordsItem;
	private JPopupMenu optionsMenu;		
	
	private PDFViewerBean viewer;

	public CommentSearchPanel(PDFViewerBean viewer) {
		super();		
		this.viewer = viewer;
		
		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(0, 0));
		setFocusable(false);
		
		toolbar = new AttachmentToolbar();
		// The close button uses the "down" panel icon in place of the toolbar's default.
		toolbar.getCloseButton().setIcon(new ImageIcon(getClass().getResource("/images/closepanel_down.png"))); //$NON-NLS-1$
		toolbar.getCenterToolbar().add(new ToolbarSeparator(ToolbarSeparator.DEFAULT_TYPE));		
		toolbar.getCenterToolbar().add(getjbExpandAll());
		toolbar.getCenterToolbar().add(getjbCollapseAll());
		toolbar.getCenterToolbar().add(new ToolbarSeparator(ToolbarSeparator.DEFAULT_TYPE));		
		toolbar.getCenterToolbar().add(getjbPrint());
		toolbar.getCenterToolbar().add(Box.createRigidArea(new Dimension(15,0)));
		toolbar.getCenterToolbar().add(new ToolbarSeparator(ToolbarSeparator.DEFAULT_TYPE));	
		toolbar.getCenterToolbar().add(getSearchField());
		toolbar.getCenterToolbar().add(getSearchOptionsButton());		
		toolbar.getCenterToolbar().add(getPreviousButton());
		toolbar.getCenterToolbar().add(getNextButton());
		add (toolbar, BorderLayout.PAGE_START);
		
		JScrollPane scrollpane = new JScrollPane();
		commentTree = new CommentTree();
		commentTree.addTreeSelectionListener(this);
		// The tree is shown through the viewport view set next.
		scrollpane.add(commentTree);
		scrollpane.setViewportView(commentTree);
		add(scrollpane, BorderLayout.CENTER);
		
		scrollpane.setFocusable(false);
		// The tree and its scroll pane do not take keyboard focus.
		commentTree.setFocusable(false);
	}
	
	public boolean isCommentTreeEmpty(){
		// A missing tree counts as empty.
		return commentTree == null ? true : commentTree.isEmpty();
	}
	
	public boolean addAnnotation(AbstractAnnotation a, int pageIndex){
		return commentTree == null ? false : commentTree.addAnnotation(a, pageIndex);
	}
	
	public void removeAnnotation(AbstractAnnotation a, int pageIndex){
		if (commentTree == null) {
			return;
		}
		
		commentTree.removeAnnotation(a, pageIndex);		
	}
	
	public void clearComments(){
		if (commentTree == null) {
			return;
		}
		
		commentTree.clearTree();		
	}
	
	public void removePage(int pageIndex){
		if (commentTree == null) {
			return;
		}
		
		commentTree.removePage(pageIndex);
		
	}
	
	public void loadAnnotations(IPDFDocument pdfDocument, ProgressMonitor progress){
		if (commentTree == null) {
			return;
		}
		
		commentTree.loadAnnotations(pdfDocument, progress);
	}
	
	/**
	 * Selecting an annotation row selects that annotation in the viewer; page and reply rows do
	 * nothing.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		// lets "highlight" the comment on its page, only if the event comes from the comment tree
		if(e.getSource() instanceof CommentTree) {


			TreePath treePath = commentTree.getSelectionPath();						

			if(treePath != null) {

				DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();

				if(node.getUserObject() instanceof AbstractAnnotation) {

					AbstractAnnotation nodeAnn = (AbstractAnnotation)node.getUserObject();
					viewer.selectAnnotation(nodeAnn);
				}
			}

		}
	}

	public JButton getjbCollapseAll() {
		if (collapseAllButton == null) {
			collapseAllButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			collapseAllButton.setToolTipText(LocaleStrings.bundle.getString("Collapse"));
			collapseAllButton.setIcon(new ImageIcon(getClass().getResource("/images/collapse16.png"))); //$NON-NLS-1$
			collapseAllButton.setActionCommand(collapseAllCommand);
			collapseAllButton.addActionListener(this);
		}

		return collapseAllButton;
	}

	public JButton getjbPrint() {
		if (printButton == null) {
			printButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			printButton.setToolTipText(LocaleStrings.bundle.getString("Print"));
			printButton.setIcon(new ImageIcon(getClass().getResource("/images/print16.png"))); //$NON-NLS-1$
			printButton.setActionCommand(printCommand);
			printButton.addActionListener(this);
		}

		return printButton;
	}

	public JButton getjbExpandAll() {
		if (expandAllButton == null) {
			expandAllButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			expandAllButton.setToolTipText(LocaleStrings.bundle.getString("Expand"));
			expandAllButton.setIcon(new ImageIcon(getClass().getResource("/images/expand16.png"))); //$NON-NLS-1$
			expandAllButton.setActionCommand(expandAllCommand);
			expandAllButton.addActionListener(this);
		}

		return expandAllButton;
	}	

	public void actionPerformed(ActionEvent e) {
		if (PdfUtil.stringsEqual(e.getActionCommand(), collapseAllCommand)) {
			collapseAll();
		} else if (PdfUtil.stringsEqual(e.getActionCommand(), expandAllCommand)) {
			expandAll();
		} else if (PdfUtil.stringsEqual(e.getActionCommand(), printCommand)) {
			print();
		} else if (e.getActionCommand() == searchCommand) {
			performSearch();			
		} else if (e.getActionCommand() == searchNextCommand) {
			goToNext();			
		} else if (e.getActionCommand() == searchPreviousCommand) {
			goToPrevious();		
		} else if (e.getActionCommand() == searchOptionsCommand) {
			// The options menu opens just below the search field.
			getOptionsMenu().show(getSearchField(), 0, getSearchField().getHeight());
		}
	}

	public PanelToolbar getToolbar() {
		return toolbar;
	}

	public JTree getCommentTree() {
		return commentTree;
	}				

	public void print() {
		if (commentTree != null) {
			commentTree.printPage(PageFormat.LANDSCAPE);
		}
	}    

	public void expandAll() {
		if (commentTree != null) {
			commentTree.expandAll();
		}
	}

	public void collapseAll() {
		if (commentTree != null) {
			commentTree.collapseAll();
		}
	}

	public JTextField getSearchField() {
		if (searchField == null) {
			searchField = new PromptTextField();
			searchField.setPrompt(LocaleStrings.bundle.getString("Find")); //$NON-NLS-1$
			
			// The same preferred, minimum and maximum size keeps the field at 120 by 20 pixels.
			searchField.setPreferredSize(new Dimension(120, 20));
			searchField.setMinimumSize(new Dimension(120, 20));
			searchField.setMaximumSize(new Dimension(120, 20));
			searchField.setActionCommand(searchCommand);
			searchField.addActionListener(this);
		}

		return searchField;
	}		

	public JButton getSearchOptionsButton() {
		if (searchOptionsButton == null) {
			searchOptionsButton = new HoverButton(null);
			searchOptionsButton.setToolTipText(LocaleStrings.bundle.getString("SearchOptions"));
			searchOptionsButton.setIcon(new ImageIcon(getClass().getResource("/images/down.png"))); //$NON-NLS-1$
			searchOptionsButton.setActionCommand(searchOptionsCommand);
			searchOptionsButton.addActionListener(this);
		}

		return searchOptionsButton;
	}				

	public JButton getSearchCommentsButton() {
		if (searchCommentsButton == null) {
			searchCommentsButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			searchCommentsButton.setToolTipText(LocaleStrings.bundle.getString("SearchComments"));
			searchCommentsButton.setIcon(new ImageIcon(getClass().getResource("/images/find16.png"))); //$NON-NLS-1$
			searchCommentsButton.setActionCommand(searchCommand);
			searchCommentsButton.addActionListener(this);
		}

		return searchCommentsButton;
	}	

	public JButton getPreviousButton() {
		if (previousButton == null) {
			previousButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			previousButton.setToolTipText(LocaleStrings.bundle.getString("PreviousOccurence"));
			previousButton.setIcon(new ImageIcon(getClass().getResource("/images/previous16.png"))); //$NON-NLS-1$
			previousButton.setActionCommand(searchPreviousCommand);
			previousButton.addActionListener(this);
			// Previous and Next stay disabled until a search finds matches.
			previousButton.setEnabled(false);
		}

		return previousButton;
	}

	public JButton getNextButton() {
		if (nextButton == null) {
			nextButton = new HoverButton(AttachmentToolbar.smallButtonSize);			
			nextButton.setToolTipText(LocaleStrings.bundle.getString("NextOccurence"));			
			nextButton.setIcon(new ImageIcon(getClass().getResource("/images/next16.png"))); //$NON-NLS-1$
			nextButton.setActionCommand(searchNextCommand);
			nextButton.addActionListener(this);
			nextButton.setEnabled(false);
		}

		return nextButton;
	}		

	private void goToNext() {
		goToMatch(currentMatchIndex + 1);		
	}
	
	private void goToPrevious() {
		goToMatch(currentMatchIndex - 1);		
	}
	
	// Selects the match at index i and updates the previous/next buttons
	private void goToMatch(int i) {
		currentMatchIndex = i;
		
		// Previous is enabled only after the first match, and Next only before the last; with 3
		// matches, index 1 enables both.
		if (i > 0) {
			getPreviousButton().setEnabled(true);
		} else {
			getPreviousButton().setEnabled(false);
		}
		
		if (i + 1 < matches.size()) {
			getNextButton().setEnabled(true);
		} else {
			getNextButton().setEnabled(false);
		}
		
		// Assumes i is a valid index into matches, which the enabled buttons ensure.
		TreePath treePath = new TreePath(((DefaultMutableTreeNode)matches.get(i)).getPath());
		commentTree.setSelectionPath(treePath);
		commentTree.scrollPathToVisible(treePath);
	}		
	
	private void performSearch() {
		// Old matches are cleared and both buttons disabled even when the search text is empty.
		currentMatchIndex = -1;
		matches = new Vector();

		getPreviousButton().setEnabled(false);
		getNextButton().setEnabled(false);
		
		boolean caseSensitive = false;
		boolean wholeWords = false;
		
		// getSelectedObjects is non-null only when the check box is ticked.
		if (getCaseSensitiveItem().getSelectedObjects() != null) {
			caseSensitive = true;
		}
		
		if (getWholeWordsItem().getSelectedObjects() != null) {
			wholeWords = true;
		}
		
		String text = getSearchField().getText();
		
		// An empty search leaves the tree selection as it was.
		if (PdfUtil.isEmpty(text)) {
			return;
		}
		
		findMatches(text, matches, caseSensitive, wholeWords);
		if (matches.size() > 0) {
			goToMatch(0);
		} else {
			JOptionPane.showMessageDialog(this, LocaleStrings.bundle.getString("NoMatchesFound")); //$NON-NLS-1$
			// When nothing is found, the selection is cleared so no earlier match stays
			// highlighted.
			commentTree.setSelectionPath(null);
		}
	}			
	
	private void findMatches(String term, Vector matches, boolean caseSensitive, boolean wholeWords) {		
		// The search walks the whole model, including page and reply nodes.
		collectMatches(term, matches, (DefaultMutableTreeNode) commentTree.getModel().getRoot(), caseSensitive, wholeWords);
	}

	// Recursively adds the nodes whose annotation contents contain the term
	private void collectMatches(String term, Vector matches, DefaultMutableTreeNode mutableTreeNode, boolean caseSensitive, boolean wholeWords) {
		// Only annotation nodes are tested; reply entries hold ReplyEntry objects, so reply text
		// is not matched.
		if (mutableTreeNode.getUserObject() instanceof AbstractAnnotation) {
			AbstractAnnotation a = (AbstractAnnotation)mutableTreeNode.getUserObject();
			
			if (!PdfUtil.isEmpty(a.getContents())) {
				String contents = a.getContents();
				String t = term;

				// Without case sensitivity both sides are lowercased, so "Note" matches "NOTE".
				if (!caseSensitive) {
					contents = contents.toLowerCase();
					t = t.toLowerCase();
				}

				if (contents.indexOf(t) > -1) {
					if (wholeWords) {
						int matchIndex = 0;
						// Each failed hit moves past the term and searches again; in "cats cat",
						// "cat" first fails at 0 and then matches at 5.
						while (matchIndex != -1) {
							matchIndex = contents.indexOf(t, matchIndex);

							if (matchIndex > -1) {
								if (isWholeWordAt(contents, t, matchIndex)) {
									// A node is added at most once, at its first whole-word hit.
									matches.add(mutableTreeNode);
									break;									
								} else {
									matchIndex = matchIndex + t.length();
								}
							}
						}						
					} else {
						matches.add(mutableTreeNode);
					}
				}
			}
		}

		// now process children
		for (int i = 0; i < mutableTreeNode.getChildCount(); i++) {
			collectMatches(term, matches, (DefaultMutableTreeNode) mutableTreeNode.getChildAt(i), caseSensitive, wholeWords);
		}		
	}
	
	// Checks that the match at index is not preceded or followed by a word character
	private boolean isWholeWordAt(String str, String term, int index) {
		int leftIndex;
		int rightIndex;
		
		// At index 0 there is no left neighbour, so only the character after the match is checked.
		if (index == 0) {
			rightIndex = index + term.length();	
			if (rightIndex >= str.length()) {
				return true;
			} else if (!isWordChar(str.charAt(rightIndex))) {
				return true;
			}						
		} else {
			leftIndex = index - 1;
			rightIndex = index + term.length();
			
			// A match that ends at the end of the string needs only its left neighbour checked.
			if (rightIndex < str.length()) {
				if (!isWordChar(str.charAt(leftIndex)) && !isWordChar(str.charAt(rightIndex))) {
					return true;
				}
			} else if (!isWordChar(str.charAt(leftIndex))) {
				return true;
			}						
		}
		
		return false;
	}
	
	private boolean isWordChar(char c) {
		// Only ASCII letters and digits are word characters, so accented letters and underscores
		// count as word breaks.
		if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z') {
			return true;
		}
		
		if ('0' <= c && c <= '9') {
			return true;
		}
		
		return false;
	}

	public JPopupMenu getOptionsMenu() {
		if (optionsMenu == null) {
			optionsMenu = new JPopupMenu();
			optionsMenu.add(getWholeWordsItem());
			optionsMenu.add(getCaseSensitiveItem());
		}

		return optionsMenu;
	}				

	public JCheckBoxMenuItem getCaseSensitiveItem() {
		if (caseSensitiveItem == null) {
			caseSensitiveItem = new JCheckBoxMenuItem(LocaleStrings.bundle.getString("CaseSensitive")); //$NON-NLS-1$
		}

		return caseSensitiveItem;
	}

	public JCheckBoxMenuItem getWholeWordsItem() {
		if (wholeWordsItem == null) {
			wholeWordsItem = new JCheckBoxMenuItem(LocaleStrings.bundle.getString("WholeWordsOnly")); //$NON-NLS-1$
		}

		return wholeWordsItem;
	}
}
