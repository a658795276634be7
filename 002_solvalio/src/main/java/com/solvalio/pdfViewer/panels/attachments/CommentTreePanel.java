package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.IAnnotSelectionListener;
import com.solvalio.pdf.annotations.actions.AnnotationSelectionManager;
import com.solvalio.pdf.annotations.actions.FilteredSelectionListener;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.CommentExporter;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PageLabelListener;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.print.CollapsibleSplitPane;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdf.print.PlaceholderTextField;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdf.print.VerticalSeparator;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.icons.ChevronIcon;
import com.solvalio.pdfViewer.icons.CloseIcon;
import com.solvalio.pdfViewer.icons.DropdownIcon;
import com.solvalio.pdfViewer.icons.ExpandIcon;
import com.solvalio.pdfViewer.icons.PrinterIcon;
import com.solvalio.pdfViewer.icons.StackedBoxIcon;
import com.solvalio.pdfViewer.panels.CommentPanel;
import com.solvalio.pdfViewer.panels.PanelToolbar;
import com.solvalio.util.DebugLog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CommentTreePanel extends AbstractAttachmentPanel implements ActionListener, TreeSelectionListener, CommentPanel, IAnnotSelectionListener, FilteredSelectionListener {

	/**
	 * The comment tree
	 */
	private CommentTree commentTree;
	
	/**
	 * Button to expand all folders in the tree
	 */
	private HoverButton expandAllButton;
	
	/**
	 * Button to collapse all folders in the tree
	 */
	private HoverButton collapseAllButton;
	
	/**
	 * Button to invoke the export menu
	 */
	protected BookmarkExportButton exportButton;
	
	/**
	 * Button to print the comment tree
	 */
	protected JButton printButton;
	
	/**
	 * Command dispatched when the collapse all button is pressed
	 */
	private String collapseAllCommand = "CollapseAll";
	
	/**
	 * Command dispatched when expand all button is pressed
	 */
	private String expandAllCommand = "ExpandAll";
	
	/**
	 * Command dispatched when the print button is pressed
	 */
	protected String printCommand = "Print";

	/**
	 * Search toolbar commands
	 */
	private String searchCommand = "ToolbarSearch";
	private String searchPreviousCommand = "SearchPrevious";
	private String searchNextCommand = "SearchNext";
	private String searchOptionsCommand = "SearchOptions";

	/**
	 * The standard toolbar used by this panel
	 */
	protected AttachmentToolbar toolbar;
	
	/**
	 * The search function's options button
	 */
	private HoverButton searchOptionsButton;

	/**
	 * The search function's "previous" button
	 */
	private HoverButton searchPreviousButton;

	/**
	 * The search function's "next" button
	 */
	private HoverButton searchNextButton;

	/**
	 * Text field for user input
	 */
	private PlaceholderTextField searchField;
	
	/**
	 * A list of the search results from the most recent search
	 */
	private Vector<DefaultMutableTreeNode> searchResults;
	
	/**
	 * The index for searchResults of the current search result
	 */
	private int searchIndex;
	
	/**
	 * Search options menu item
	 */
	private JCheckBoxMenuItem caseSensitiveItem;
	private JCheckBoxMenuItem wholeWordsItem;
	
	/**
	 * Search options menu
	 */
	private JPopupMenu optionsMenu;
	
	/**
	 * The pane controller for this panel
	 */
	private CollapsibleSplitPane paneController;
	
	/**
	 * The scroll pane into which the comment tree panel is added
	 */
	private JScrollPane scrollPane;
	
	private boolean touchEnabled = false;
	
	/**
	 * Is comment panel updating its selection
	 */
	private boolean updatingSelection = false;
	
	/**
	 * DragScrollAdapter for processing mouse events to the scrollPane when touch is enabled.
	 */
	private MouseAdapter touchListener = new MouseAdapter() {
		private Point lastPoint;

		@Override
		/**
		 * If touch is enabled when dragged, we'll scroll the scroll pane adjacent
		 * to the mouse drag; similar to panning.
		 */
		public void mouseDragged(MouseEvent e) {
			if (lastPoint != null) {

				// The scroll moves by the vertical distance from the press point, clamped to
				// 0..maximum. With the value at 100, a press at y=50 and a drag to y=20 give 130.
				int scrollPos = Math.min(Math.max(0, scrollPane.getVerticalScrollBar().getValue() + (int) (lastPoint.getY() - e.getY())), scrollPane.getVerticalScrollBar().getMaximum());

				scrollPane.getVerticalScrollBar().setValue(scrollPos);

			}

		}

		@Override
		public void mousePressed(MouseEvent e) {
			lastPoint = e.getPoint();
		}

	};

	/**
	 * Construct a new CommentTreePanel
	 * @param viewer
	 * @param toolbar
	 * @param parentPane
	 * @param paneController
	 */
	public CommentTreePanel(PDFViewerBean viewer, SidePaneToolBar toolbar, JPanel parentPane, CollapsibleSplitPane paneController) {
		super(viewer, toolbar, parentPane);
		this.paneController = paneController;
		this.viewer.getAnnotationManager().addSelectionListener(this);

		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(0,0));
		setFocusable(true);

		add((JComponent) getToolbar(), BorderLayout.PAGE_START);
		
		scrollPane = new JScrollPane();
		commentTree = new CommentTree();
		commentTree.addTreeSelectionListener(this);
		scrollPane.add(commentTree);
		scrollPane.setViewportView(commentTree);
		add(scrollPane, BorderLayout.CENTER);
		
		// getToolbar() above has already created exportButton through getjbExport(), so the
		// toolbar has to be added before these listeners are attached; moving this earlier would
		// hit a null exportButton.
		exportButton.getExportTextItem().addActionListener(this);
		exportButton.getExportXMLItem().addActionListener(this);
		
		scrollPane.setFocusable(true);
		
		commentTree.setFocusable(true);
	}
	
	/**
	 * Check if there are any comments to be displayed
	 * @return
	 */
	public boolean isCommentsEmpty(){
		// A panel without a tree is reported as having no comments.
		if( commentTree != null ){
			return commentTree.isEmpty();
		} else {
			return true;
		}
	}
	
	/**
	 * Add a new annotation to the comment panel
	 * @param annot
	 * @param pageIndex
	 */
	public void addAnnotation(BaseAnnotation annot, int pageIndex){
		commentTree.refreshPage(pageIndex, getPageAnnotations(pageIndex), annot);
		fireChanged();
	}
	
	/**
	 * Get a vector of annotations contained on this page 
	 * @param pageIndex
	 * @return
	 */
	private List<Annotation> getPageAnnotations(int pageIndex){
		// If the document or page cannot be read, the error is logged and an empty list is
		// returned, so callers refresh the page as having no annotations.
		Vector<Annotation> annots = new Vector<Annotation>();
		try {
			annots = viewer.getDocument().getIPage(pageIndex).getAnnotations();
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return annots;
	}

	public void refreshPage(BaseAnnotation annot, int pageIndex) {
		if (commentTree != null){
			commentTree.refreshPage(pageIndex, getPageAnnotations(pageIndex), null);
			fireChanged();
		}
	}

	public void refreshPage(int pageIndex) {
		if (commentTree != null){
			commentTree.refreshPage(pageIndex, getPageAnnotations(pageIndex), null);
			fireChanged();
		}
	}

	/**
	 * Clear all comments from the panel
	 */
	public void clearComments(){
		if( commentTree != null ){
			commentTree.clearComments();
			fireChanged();
		}
	}
	
	public void removePage(int pageIndex) {
		if (commentTree != null){
			commentTree.removePage(pageIndex);
			fireChanged();
		}
	}

	/**
	 * Set the new PDF document for the comment panel
	 * @param doc
	 */
	public void setDocument(IPDFDocument doc, PageLabelListener pll) {
		if( commentTree != null ){
			commentTree.setDocument(doc, pll);
			fireChanged();
		}
	}
	
	/**
	 * Select the associated annotation for any selected nodes
	 */
	public void valueChanged(TreeSelectionEvent e) {
		// The updatingSelection guard stops the loop that would otherwise form: this handler
		// selects annotations in the viewer, and the viewer reports that selection back through
		// componentSelected.
		if( (e.getSource() instanceof CommentTree) && !updatingSelection && e.getPaths() != null ){
			List<BaseAnnotation> added = new Vector<BaseAnnotation>();
			List<BaseAnnotation> removed = new Vector<BaseAnnotation>();
			for( int i = 0; i < e.getPaths().length; i++ ){
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPaths()[i].getLastPathComponent();
				Object data = node.getUserObject();
				if( data instanceof Annotation ){
					if( e.isAddedPath(i) ){
						added.add((BaseAnnotation) data);
					} else {
						removed.add((BaseAnnotation) data);
					}
				} else if( data instanceof CommentGroup ){
					if( e.isAddedPath(i) ){
						added.addAll(((CommentGroup)data).getAnnotations());
					} else {
						removed.addAll(((CommentGroup)data).getAnnotations());
					}
				}
			}
			
			// Apply the selection to the viewer while ignoring its selection callbacks
			updatingSelection = true;
			// Deselection runs before selection, so an annotation that appears in both lists ends
			// up selected.
			for( int i = 0; i < removed.size(); i++ ) viewer.deselectAnnotation(removed.get(i));
			for( int i = 0; i < added.size(); i++ ) viewer.addAnnotationToSelection(added.get(i));
			updatingSelection = false;
		}
	}

	/**
	 * Get the collapse all button
	 */
	@Override
	public JButton getjbCollapseAll() {
		if (collapseAllButton == null) {
			collapseAllButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			collapseAllButton.setToolTipText(Messages.INSTANCE.getString("Collapse"));
			collapseAllButton.setIcon(new StackedBoxIcon(FontSizeUtil.scale(16)));
			collapseAllButton.setActionCommand(collapseAllCommand);
			collapseAllButton.addActionListener(this);
		}
		
		return collapseAllButton;
	}

	@Override
	public JButton getjbExport() {
		if (exportButton == null){
			exportButton = new BookmarkExportButton(AttachmentToolbar.smallButtonSize, false);
		}
		return exportButton;
	}

	@Override
	public AbstractButton getjbPrint() {
		if( printButton == null ){
			printButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			printButton.setToolTipText(Messages.INSTANCE.getString("Print"));
			printButton.setIcon(new PrinterIcon(FontSizeUtil.scale(16)));
			printButton.setActionCommand(BookmarkExportButton.PRINT_COMMAND);
			printButton.addActionListener(this);
		}
		return printButton;
	}
	
	@Override
	public JPopupMenu getJpmExport() {
		return ((BookmarkExportButton) getjbExport()).getExportMenu();
	}

	@Override
	public JMenuItem getJmiExportXML() {
		return ((BookmarkExportButton) getjbExport()).getExportXMLItem();
	}

	@Override
	public JMenuItem getJmiExportText() {
		return ((BookmarkExportButton) getjbExport()).getExportTextItem();
	}

	/**
	 * Get the expand all button
	 */
	@Override
	public JButton getjbExpandAll() {		
		if (expandAllButton == null) {
			expandAllButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			expandAllButton.setToolTipText(Messages.INSTANCE.getString("Expand"));
			expandAllButton.setIcon(new ExpandIcon(FontSizeUtil.scale(16)));
			expandAllButton.setActionCommand(expandAllCommand);
			expandAllButton.addActionListener(this);
		}
		
		return expandAllButton;
	}	
	
	/**
	 * Send commands to perform appropriate actions, especially to the tree
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(PdfUtil.stringsEqual(e.getActionCommand(), collapseAllCommand)) {
			collapseAll();
		} else if(PdfUtil.stringsEqual(e.getActionCommand(), expandAllCommand)) {
			expandAll();
		} else if(PdfUtil.stringsEqual(e.getActionCommand(), printCommand)) {
			print();
		} else if (e.getActionCommand() == searchCommand){
			performSearch();
		} else if (e.getActionCommand() == searchNextCommand){
			searchNext();
		} else if (e.getActionCommand() == searchPreviousCommand){
			searchPrevious();
		} else if (e.getActionCommand() == searchOptionsCommand){
			// The options menu drops down just below the search field's left edge.
			getOptionsMenu().show(getjtfSearchField(), 0, getjtfSearchField().getHeight());
		} else if (e.getActionCommand().equals(BookmarkExportButton.EXPORT_XML_COMMAND)) {
			CommentExporter.exportXmlComments(viewer);
		} else if (e.getActionCommand().equals(BookmarkExportButton.EXPORT_TEXT_COMMAND)) {
			CommentExporter.exportTextComments(viewer);
		} else if (e.getActionCommand().equals(BookmarkExportButton.PRINT_COMMAND)) {
			print();
		}
	}
	
	/**
	 * Get a toolbar that contains the tree, print, export and search controls
	 * @return
	 */
	@Override
	public PanelToolbar getToolbar() {
		if (toolbar == null){
			toolbar = new AttachmentToolbar();
			toolbar.getCenterToolbar().add(new VerticalSeparator(VerticalSeparator.SMALL_SIZE));
			toolbar.getCenterToolbar().add(getjbExpandAll());
			toolbar.getCenterToolbar().add(getjbCollapseAll());
			toolbar.getCenterToolbar().add(new VerticalSeparator(VerticalSeparator.SMALL_SIZE));
			toolbar.getCenterToolbar().add(getjbPrint());
			toolbar.getCenterToolbar().add(getjbExport());
			toolbar.getCenterToolbar().add(new VerticalSeparator(VerticalSeparator.SMALL_SIZE));
			toolbar.getCenterToolbar().add(getjtfSearchField());
			toolbar.getCenterToolbar().add(getjbSearchOptions());
			toolbar.getCenterToolbar().add(getjbSearchPrevious());
			toolbar.getCenterToolbar().add(getjbSearchNext());
		}
		return toolbar;
	}

	@Override
	public JTree getCommentTree() {
		return commentTree;
	}
	
	/**
	 * Print the contents of the comment panel
	 */
	@Override
	public void print(){
		if( isPaneSelected() && commentTree != null ){
			// Touch mode is switched off for the print so the tree is printed with the non-touch
			// renderer and row height, then switched back on.
			if( touchEnabled ){
				setTouchEnabled(false);
				commentTree.printTree(0);
				setTouchEnabled(true);
			} else {
				commentTree.printTree(0);
			}
		}
	}

	/**
	 * Expand all of the nodes in the tree
	 */
	@Override
	public void expandAll() {
		if(commentTree != null)
			commentTree.expandAll();
	}

	/**
	 * Collapse all of the nodes in the tree
	 */
	@Override
	public void collapseAll() {
		if(commentTree != null)
			commentTree.collapseAll();
	}
	
	/**
	 * Get an editable text component to accept user search terms
	 */
	@Override
	public JTextField getjtfSearchField(){
		
		if (searchField == null){
			searchField = new PlaceholderTextField();
			searchField.setPlaceholder( Messages.INSTANCE.getString("Find") );
			// The field has a fixed size that is scaled for the display. At a scale factor of 1.5,
			// this gives 180 x 31, because 21 x 1.5 = 31.5 is truncated.
			searchField.setPreferredSize(new Dimension((int)(120.0*JavaVersion.getScaleFactor()), (int)(21.0*JavaVersion.getScaleFactor())));
			searchField.setMinimumSize(new Dimension((int)(120.0*JavaVersion.getScaleFactor()), (int)(21.0*JavaVersion.getScaleFactor())));
			searchField.setMaximumSize(new Dimension((int)(120.0*JavaVersion.getScaleFactor()), (int)(21.0*JavaVersion.getScaleFactor())));
			// The size-variant property only takes effect when the UI delegate is reinstalled,
			// hence the updateUI that follows.
			searchField.putClientProperty("JComponent.sizeVariant", "small");
			searchField.updateUI();
			searchField.setActionCommand(searchCommand);
			searchField.addActionListener(this);
		}

		return searchField;
		
	}

	/**
	 * Get a button to display search options
	 */
	@Override
	public JButton getjbSearchOptions() {

		if (searchOptionsButton == null){
			searchOptionsButton = new HoverButton(null);
			searchOptionsButton.setToolTipText(Messages.INSTANCE.getString("SearchOptions"));
			searchOptionsButton.setIcon(new DropdownIcon(FontSizeUtil.scale(16)));
			searchOptionsButton.setActionCommand(searchOptionsCommand);
			searchOptionsButton.addActionListener(this);
		}

		return searchOptionsButton;
		
	}
	
	/**
	 * Get a button to go to the search "previous" result
	 */
	@Override
	public JButton getjbSearchPrevious() {
		
		if (searchPreviousButton == null){
			searchPreviousButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			searchPreviousButton.setToolTipText(Messages.INSTANCE.getString("PreviousOccurence"));
			searchPreviousButton.setIcon(new CloseIcon(FontSizeUtil.scale(24)));
			searchPreviousButton.setActionCommand(searchPreviousCommand);
			searchPreviousButton.addActionListener(this);
			searchPreviousButton.setEnabled(false);
		}

		return searchPreviousButton;
				
	}

	/**
	 * Get a button to go to the search "next" result
	 */
	@Override
	public JButton getjbSearchNext() {
		
		if (searchNextButton == null){
			searchNextButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			searchNextButton.setToolTipText(Messages.INSTANCE.getString("NextOccurence"));
			searchNextButton.setIcon(new ChevronIcon(FontSizeUtil.scale(24)));
			searchNextButton.setActionCommand(searchNextCommand);
			searchNextButton.addActionListener(this);
			searchNextButton.setEnabled(false);
		}

		return searchNextButton;
		
	}

	/**
	 * Navigate to the next search result note and highlight it
	 */
	private void searchNext(){
		showSearchResult(searchIndex+1);
	}
	
	/**
	 * Navigate to the previous search result note and highlight it
	 */
	private void searchPrevious(){
		showSearchResult(searchIndex-1);
	}
	
	/**
	 * Go to a specific search result and highlight the result
	 * @param index
	 */
	private void showSearchResult(int index){
		
		searchIndex = index;
		
		// Previous is enabled only past the first result, and Next only before the last. With 3
		// results at index 2, Previous is on and Next is off.
		if (searchIndex > 0){
			getjbSearchPrevious().setEnabled(true);
		} else {
			getjbSearchPrevious().setEnabled(false);
		}
		
		if (searchIndex+1 < searchResults.size()){
			getjbSearchNext().setEnabled(true);
		} else {
			getjbSearchNext().setEnabled(false);
		}
		
		// The selection path is rebuilt from the node's current ancestors, so a result node
		// removed from the tree since the search would give a detached path.
		TreePath path = new TreePath(searchResults.get(index).getPath());
		commentTree.setSelectionPath(path);
		commentTree.scrollPathToVisible(path);
		
	}
	
	/**
	 * Perform a search with the user's search options.
	 * Go to the first result.
	 * Update the search button states.
	 */
	private void performSearch(){
		// Each search starts from nothing: no results, index -1, and both arrows disabled until
		// showSearchResult sets them.
		searchIndex = -1;
		searchResults = new Vector<DefaultMutableTreeNode>();

		getjbSearchPrevious().setEnabled(false);
		getjbSearchNext().setEnabled(false);

		boolean caseSensitive = false;
		boolean wholeWords = false;
		
		// A JCheckBoxMenuItem returns a non-null getSelectedObjects() only when it is checked.
		if (getCaseSensitiveItem().getSelectedObjects() != null){
			caseSensitive = true;
		}
		
		if (getWholeWordsItem().getSelectedObjects() != null){
			wholeWords = true;
		}

		String searchTerm = searchField.getText();
		// An empty term returns here, leaving an empty result list and both arrows disabled, with
		// no "no matches" message.
		if ( !PdfUtil.isEmpty((Object) searchTerm) ){
			collectMatches(searchTerm, searchResults, caseSensitive, wholeWords);
		} else {
			return;
		}
		
		if (searchResults.size() > 0){
			showSearchResult(0);
		} else {
			MessageDialog.showMessage(this, Messages.INSTANCE.getString("NoMatchesFound")); 
			commentTree.setSelectionPath(null);
		}
		
	}

	/**
	 * Collect matching node objects
	 * @param searchTerm
	 * @param results
	 */
	private void collectMatches(String searchTerm, Vector<DefaultMutableTreeNode> results, boolean caseSensitive, boolean wholeWords){
		collectMatches(searchTerm, results, (DefaultMutableTreeNode)commentTree.getModel().getRoot(), caseSensitive, wholeWords);
	}
	
	/**
	 * Collect matching nodes from any level
	 * @param searchTerm
	 * @param results
	 * @param startNode
	 */
	private void collectMatches(String searchTerm, Vector<DefaultMutableTreeNode> results, DefaultMutableTreeNode startNode, boolean caseSensitive, boolean wholeWords){
		String matchingTerm = searchTerm;
		if (startNode.getUserObject() instanceof BaseAnnotation){
			BaseAnnotation annot = (BaseAnnotation)startNode.getUserObject();
			if (!PdfUtil.isEmpty((Object) annot.getContents())){
				String annotContents = annot.getContents();
				if (!caseSensitive){
					annotContents = annotContents.toLowerCase();
					matchingTerm = matchingTerm.toLowerCase();
				}
				int matchStart = annotContents.indexOf(matchingTerm);
				if ( matchStart > -1 ){
					
					// Whole-word mode keeps scanning after a rejected hit, stepping past it. For
					// "cat" in "concat cat", the hit at 3 has 'n' before it and is rejected, so
					// the scan resumes at 6 and finds 7. That hit has a space before it and the
					// end of the text after it, so the node is added once.
					if (wholeWords){
						int i = 0;
						while ( i != -1 ){
							i = annotContents.indexOf(matchingTerm, i);
							if ( i > -1){
								if (isWholeWordMatch(annotContents, matchingTerm, i)){
									results.add(startNode);
									i = -1;
								} else {
									i = i + matchingTerm.length(); // step
								}
							}
						}
					} else {
						results.add(startNode);
					}
					
				}
			}
		}
		for (int i = 0; i < startNode.getChildCount(); i++){
			// Children get the term that may already be lower-cased. This is harmless, because
			// lower-casing it again gives the same string.
			collectMatches(matchingTerm, results, (DefaultMutableTreeNode)startNode.getChildAt(i), caseSensitive, wholeWords);
		}
	}
	
	/**
	 * Test if the match is a whole word match
	 * @param annotContents
	 * @param matchingTerm
	 * @param matchStart
	 * @return
	 */
	private boolean isWholeWordMatch(String annotContents, String matchingTerm, int matchStart){
		// A match at the start only needs a boundary after it, and a match that reaches the end
		// only needs one before it. Otherwise both neighbours must be non-word characters.
		if (matchStart == 0){
			int matchEnd = matchStart + matchingTerm.length();
			if (matchEnd >= annotContents.length()){
				return true;
			} else if (!isWordChar(annotContents.charAt(matchEnd))){
				return true;
			}
		} else {
			int prevCharIdx = matchStart-1;
			int nextCharIdx = matchStart + matchingTerm.length();
			if (nextCharIdx < annotContents.length()){
				if (!isWordChar(annotContents.charAt(prevCharIdx)) &&
						!isWordChar(annotContents.charAt(nextCharIdx))){
					return true;
				}
			} else {
				if (!isWordChar(annotContents.charAt(prevCharIdx))){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Test if the character is a part of a word
	 * @param c
	 * @return
	 */
	private boolean isWordChar(char c){
		// Only ASCII letters and digits count as word characters, so underscores, punctuation and
		// accented letters all act as word boundaries.
		if (('a' <= c && c <= 'z') || 
			('A' <= c && c <= 'Z')){
			return true;
		} else if (('0' <= c && c <= '9')) {
			return true;
		}
		return false;
	}
	
	/**
	 * Get the options menu object so that it can be displayed.
	 * @return
	 */
	public JPopupMenu getOptionsMenu(){
		
		if (optionsMenu == null){
			optionsMenu = new JPopupMenu();
			optionsMenu.add(getWholeWordsItem());
			optionsMenu.add(getCaseSensitiveItem());
		}
		
		return optionsMenu;
		
	}
	
	/**
	 * Get the case sensitivity option
	 * @return
	 */
	public JCheckBoxMenuItem getCaseSensitiveItem(){
		
		if (caseSensitiveItem == null){
			caseSensitiveItem = new JCheckBoxMenuItem(Messages.INSTANCE.getString("CaseSensitive"));
		}
		
		return caseSensitiveItem;
		
	}

	/**
	 * Get the whole words only option
	 * @return
	 */
	public JCheckBoxMenuItem getWholeWordsItem(){
		
		if (wholeWordsItem == null){
			wholeWordsItem = new JCheckBoxMenuItem(Messages.INSTANCE.getString("WholeWordsOnly"));
		}
		
		return wholeWordsItem;
		
	}
	
	/**
	 * Select the tree node of this annotation's comment
	 */
	@Override
	public void componentSelected(AnnotationComponent annotC) {
		if (updatingSelection == true){
			return;
		}

		DefaultMutableTreeNode replyNode;
		
		if (annotC.getAnnotation().isThreaded()){
			replyNode = findReplyNode(annotC);
		} else {
			replyNode = findComponentNode(annotC);
		}
		
		// The flag is raised while the tree selection changes so that valueChanged does not push
		// the selection back to the viewer.
		if (replyNode != null){
			updatingSelection = true;
			commentTree.addSelectionPath(new TreePath(replyNode.getPath()));
			// The tree scrolls only when this is the sole selected node, so adding to a
			// multi-selection does not make the view jump.
			if(commentTree.getSelectionPaths().length == 1){
				commentTree.scrollPathToVisible(new TreePath(replyNode.getPath()));
			}
			updatingSelection = false;
		}	
	}

	/**
	 * Deselect the tree nodes of these components
	 */
	@Override
	public void componentsDeselected(Vector<AnnotationComponent> annotComps) {
		if (updatingSelection == true){
			return;
		}
		
		Vector<DefaultMutableTreeNode> deselectedNodes = new Vector<DefaultMutableTreeNode>();
		
		// A component may appear either as its own node or inside a thread group, so both lookups
		// are tried and every node found is deselected.
		for (int i = 0; i < annotComps.size(); i++){
			DefaultMutableTreeNode node = findComponentNode(annotComps.get(i));
			if (node != null){
				deselectedNodes.add(node);
			}
			node = findReplyNode(annotComps.get(i));
			if (node != null){
				deselectedNodes.add(node);
			}
		}
		
		updatingSelection = true;
		for (int i = 0; i < deselectedNodes.size(); i++){
			DefaultMutableTreeNode node = deselectedNodes.get(i);
			commentTree.removeSelectionPath(new TreePath(node.getPath()));
		}
		updatingSelection = false;
	}

	/**
	 * Refresh the page and select the thread node of the first component
	 */
	@Override
	public void threadSelected(Vector<SelectableAnnotationComponent> annotComps) {
		
		if (annotComps.size() > 0){
			int pageIdx = annotComps.get(0).getPageIndex(); 
			// The page is refreshed before nodes are looked up, so the lookup sees the page's
			// current annotations.
			commentTree.refreshPage(pageIdx, getPageAnnotations(pageIdx), null);
			fireChanged();
			
			DefaultMutableTreeNode node = findReplyNode(annotComps.get(0));
			// no thread node once the thread was undone
			if (node != null)
				commentTree.addSelectionPath(new TreePath(node.getPath()));
		}
		
	}

	/**
	 * Refresh the page and select the tree nodes of these components
	 */
	@Override
	public void componentsSelected(Vector<SelectableAnnotationComponent> annotComps) {
		
		if (annotComps.size() > 0){
			int pageIdx = annotComps.get(0).getPageIndex(); 
			// All selected components are taken to be on the first component's page; only that
			// page is refreshed before their nodes are selected.
			commentTree.refreshPage(pageIdx, getPageAnnotations(pageIdx), null);
			fireChanged();
			for (int i = 0; i < annotComps.size(); i++){
				DefaultMutableTreeNode node = findComponentNode(annotComps.get(i));
				if (node != null){
					commentTree.addSelectionPath(new TreePath(node.getPath()));
				}
			}
		}
	}
	
	/**
	 * Get the tree node that is associated with this annotation component
	 * @param annotC
	 * @return
	 */
	private DefaultMutableTreeNode findComponentNode(AnnotationComponent annotC){
		DefaultMutableTreeNode replyNode = null;
		
		Object rootObj = commentTree.getModel().getRoot();
		if (rootObj instanceof DefaultMutableTreeNode){
			DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)rootObj;
			int pageIdx = annotC.getPageIndex();
			DefaultMutableTreeNode pageNode = null;
			for(int i=0; i<rootNode.getChildCount(); i++){
				DefaultMutableTreeNode dmtnTemp = (DefaultMutableTreeNode)rootNode.getChildAt(i); 
				// Page nodes hold the 1-based page number as an Integer, while component page
				// indexes are 0-based, hence the minus one. The loop does not break, so the last
				// matching page node wins.
				if( pageIdx == ((Integer)dmtnTemp.getUserObject()).intValue() - 1 ){
					pageNode = dmtnTemp;
				}
			}
			if (pageNode instanceof DefaultMutableTreeNode){
				DefaultMutableTreeNode annotRootNode = pageNode;
				Annotation annot = annotC.getAnnotation();
				// The search covers a page node's direct children and one level below any
				// CommentGroup child. Annotations nested deeper are not found here.
				for (int i = 0; i < annotRootNode.getChildCount(); i++){
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)annotRootNode.getChildAt(i);
					if (annot == node.getUserObject()){
						replyNode = node;
						break;
					}
					if( node.getUserObject() instanceof CommentGroup ){
						for( Enumeration children = node.children(); children.hasMoreElements(); ){
							DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) children.nextElement();
							if( annot == treeNode.getUserObject() ){
								return treeNode;
							}
						}
					}
				}
			}
		}
		
		return replyNode;
	}
	
	/**
	 * Get the tree node and associated annotations for the CommentGroup that holds this annotation
	 * @param annotC
	 * @return
	 */
	private DefaultMutableTreeNode findReplyNode(AnnotationComponent annotC){
		// A threaded annotation is found through its thread's group node. A reply is looked up by
		// the annotation it replies to, and a non-threaded annotation gives null.
		if (annotC.getAnnotation().isThreaded()){
			BaseAnnotation threadAnnot = annotC.getAnnotation();
			if (annotC.getAnnotation().getIRTAnnotation() != null){
				threadAnnot = annotC.getAnnotation().getIRTAnnotation();
			}

			return findAnnotationNode((DefaultMutableTreeNode)commentTree.getModel().getRoot(), threadAnnot);
		}
		return null;
	}
	
	/**
	 * Recursively find the annotation node from the tree
	 * @param currNode
	 * @param threadAnnot
	 * @return
	 */
	private DefaultMutableTreeNode findAnnotationNode(DefaultMutableTreeNode currNode,
			BaseAnnotation threadAnnot) {
		// This relies on CommentGroup equality to match the group built from the thread's
		// annotation. The search is depth-first and returns the first match.
		if (currNode.getUserObject() instanceof CommentGroup &&
				currNode.getUserObject().equals(new CommentGroup(threadAnnot))){

			return currNode;

		} else {

			for( Enumeration children = currNode.children(); children.hasMoreElements(); ){
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.nextElement();
				node = findAnnotationNode(node, threadAnnot);
				if( node != null ) return node;
			}

		}
		return null;
	}

	/**
	 * Set the pane visible and its associated button's state
	 */
	@Override
	public void setPaneVisible(boolean paneVisible) {
		// Showing the pane also activates it if needed and keeps the toggle button in step. Hiding
		// it only collapses the side and clears the button.
		if (paneVisible){
			paneController.setRightVisible(true);
			if (!isActive()){
				setActive(true);
			}
			getToggleButton().setSelected(true);
		} else {
			paneController.setRightVisible(false);
			getToggleButton().setSelected(false);
		}
	}

	/**
	 * Get the toggle button associated with this pane
	 * @return
	 */
	@Override
	public JToggleButton getToggleButton() {
		return toggleManager.getCommentsButton();
	}

	@Override
	protected String getTitle() {
		return null;
	}
	
	/**
	 * Check whether the pane has a visible height
	 */
	@Override
	public boolean isPaneSelected() {
		// The pane is treated as selected whenever it has been given a nonzero height.
		if (getSize().height > 0){
			return true;
		} 
		return false;
	}

	protected int getCommentCount() {
		return countComments(( DefaultMutableTreeNode ) commentTree.getModel().getRoot());
	}
	
	/**
	 * Only nodes holding a BaseAnnotation are counted, at any depth. Root, page and group nodes
	 * add nothing.
	 */
	private int countComments( DefaultMutableTreeNode node ){
		int count = 0;
		
		if( node.getUserObject() instanceof BaseAnnotation ){
			count++;
		}
		
		for( int i = 0; i < node.getChildCount(); i++ ){
			count += countComments(( DefaultMutableTreeNode ) node.getChildAt(i));
		}
		
		return count;
	}
	
	public JCheckBox getjcbHideComments() {
		return null;
	}
	
	/**
	 * Called after the tree contents change; subclasses may override
	 */
	protected void fireChanged(){ };

	/**
	 * Enable additional mouse listeners if touch is enabled
	 * and update the tree renderer accordingly
	 */
	@Override
	public void setTouchEnabled(boolean enabled) {
		if ( commentTree != null ) {
			if ( enabled ) {
				commentTree.addMouseListener( touchListener );
				commentTree.addMouseMotionListener( touchListener );
			} else { 
				commentTree.removeMouseListener( touchListener );
				commentTree.removeMouseMotionListener( touchListener );
			}
			
			// Adjust renderer and row height as well
			if( commentTree.getCellRenderer() instanceof CommentRowRenderer ){
				commentTree.updateUI();
				((CommentRowRenderer) commentTree.getCellRenderer()).setHighlightMode(enabled);
				// A row height of 0 makes JTree ask the renderer for each row's height, so rows
				// follow the touch or non-touch renderer size. updateUI is called before and after
				// so the look and feel picks up the change.
				commentTree.setRowHeight(0);
				commentTree.updateUI();
				if (JavaVersion.isFontScalingNeeded()){
					commentTree.setFont(((CommentRowRenderer) commentTree.getCellRenderer()).getFontFor(enabled));
				}
			}
		}
		// The flag is stored even when there is no tree, so print() still knows the requested
		// mode.
		touchEnabled = enabled;
		
	}

	/**
	 * Get the scroll pane holding the comment tree
	 * @return
	 */
	public JScrollPane getScrollPane() {
		return scrollPane;
	}

}
