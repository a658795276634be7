/*
 * Shows a document's bookmark outline in a tree in the side pane, jumps to a bookmark's target on
 * a click or on Enter, and marks the bookmark of the page in view. The constructor builds the
 * toolbar, the scroll pane and the tree in that order. setDocument then makes the document's root
 * bookmark the model root, applies the edit permission and expands bookmarks flagged open. Viewer
 * scrolling, tree expansion and navigation all lead to refreshCurrentBookmarkHighlight, which
 * finds the bookmark on a background thread and stores it in currentBookmark for the cell
 * renderer. The options menu exports the tree as indented text or nested XML, and touch mode swaps
 * drag-and-drop for drag-to-scroll.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.annotations.appearance.CommentExporter;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.BookmarkTree;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdf.print.VerticalSeparator;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.IDocumentOpener;
import com.solvalio.pdfViewer.icons.BookmarkIcon;
import com.solvalio.pdfViewer.icons.ExpandIcon;
import com.solvalio.pdfViewer.icons.OptionsIcon;
import com.solvalio.pdfViewer.icons.StackedBoxIcon;
import com.solvalio.pdfViewer.panels.BookmarkPanel;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;
import com.solvalio.pdfViewer.panels.PanelToolbar;
import com.solvalio.xml.XmlElement;
import com.solvalio.xml.XmlWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class BookmarkTreePanel extends AbstractAttachmentPanel implements BookmarkPanel, ActionListener, ComponentListener, MouseListener, KeyListener {
	/**
	 * Static, so one value is shared by every panel; this class only stores and returns it.
	 */
	private static BookmarkOptions defaultOptions;
	/**
	 * Static like defaultOptions, so it is shared by all panels; nothing in this class reads it
	 * besides the getter.
	 */
	private static IDocumentOpener documentOpener;
	
	/**
	 * JScrollPane containing the tree
	 */
	private JScrollPane scrollPane;

	/**
	 * Tree view presenting the bookmarks
	 */
	private BookmarkTree bookmarkTree;

	/**
	 * Linking features
	 */
	private BookmarkNavigator navigator;

	/**
	 * Reference to the current document
	 */
	protected IPDFDocument document;

	/**
	 * Created lazily by getjbExport, which also appends the expand-current and highlight items to
	 * its popup menu.
	 */
	protected BookmarkExportButton exportButton;
	
	/**
	 * Read by updateEditable to keep drag-and-drop off in touch mode; setTouchEnabled writes it
	 * only after the tree has been reconfigured.
	 */
	protected boolean touchEnabled = false;
	
	/**
	 * The bookmark drawn with the highlighted icon; the renderer compares nodes to it by
	 * reference. It is written from the lookup thread and set to null when highlighting is turned
	 * off.
	 */
	private Bookmark currentBookmark;
	private boolean highlightEnabled = true;

	/**
	 * Both command strings are matched with == in actionPerformed, so the menu items must be given
	 * these same constants through setActionCommand.
	 */
	private static final String highlightCommand = "HighlightBookmark";
	private static final String expandCurrentCommand = "ExpandCurrent"; 
	
	private JCheckBoxMenuItem highlightMenuItem;
	private JMenuItem expandCurrentMenuItem;
	
	/**
	 * Drag-to-scroll for touch mode: a press records the point, and each drag event moves the
	 * vertical scroll bar by the vertical distance between that press point and the pointer.
	 */
	private MouseAdapter touchListener = new MouseAdapter() {

		private Point lastPoint;

		@Override
		public void mouseDragged(MouseEvent e) {
			if (lastPoint != null) {
				// Moving the pointer up scrolls the content down the page; with the bar at 200, a
				// press at y=50 and a drag to y=30 give 200 + 20 = 220.
				int scrollPosition = scrollPane.getVerticalScrollBar().getValue() + (int) (lastPoint.getY() - e.getY());
				// Clamped to the range from 0 to the bar's maximum, so a long drag past either end
				// stops at that end.
				scrollPosition = Math.min(Math.max(0, scrollPosition), scrollPane.getVerticalScrollBar().getMaximum());
				scrollPane.getVerticalScrollBar().setValue(scrollPosition);
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			lastPoint = e.getPoint();
		}
	};

	/**
	 * Matched with PdfUtil.stringsEqual in actionPerformed, not by reference.
	 */
	private String collapseCommand = "CollapseAll"; //$NON-NLS-1$
	private String expandCommand = "ExpandAll"; //$NON-NLS-1$
	private HoverButton expandAllButton;
	private HoverButton collapseAllButton;
	private AttachmentToolbar toolbar;

	/**
	 * Sets the opener that the viewers hand the documents their links point to, or null to let
	 * each viewer load them itself.
	 */
	public static void setDocumentOpener(IDocumentOpener opener) {
		documentOpener = opener;
	}

	/**
	 * @return the opener the host program set for the documents links point to, or null
	 */
	public static IDocumentOpener getDocumentOpener() {
		return documentOpener;
	}

	public static void setDefaultOptions(BookmarkOptions o) {
		defaultOptions = o;
	}

	public static BookmarkOptions getDefaultOptions() {
		return defaultOptions;
	}

	public BookmarkTreePanel(BookmarkNavigator navigator, PDFViewerBean bean, SidePaneToolBar jToolBar, JPanel content_) {
		super(bean, jToolBar, content_);

		// A zero minimum size lets the enclosing layout shrink the panel completely.
		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(0, 0));

		// linking features
		this.navigator = navigator;

		// Create panel toolbar
		toolbar = new AttachmentToolbar();
		// Toolbar order is expand all, collapse all, a small separator, then the options button.
		toolbar.getCenterToolbar().add(getjbExpandAll());
		toolbar.getCenterToolbar().add(getjbCollapseAll());
		toolbar.getCenterToolbar().add(new VerticalSeparator(VerticalSeparator.SMALL_SIZE));
		toolbar.getCenterToolbar().add(getjbExport());
		add(toolbar, BorderLayout.PAGE_START);

		// The scroll pane must exist before initBookmarkTree runs, because setBookmarkTree adds
		// the tree to it.
		scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);

		((BookmarkExportButton) getjbExport()).getExportTextItem().addActionListener(this);
		((BookmarkExportButton) getjbExport()).getExpandLevelItem().addActionListener(this);
		((BookmarkExportButton) getjbExport()).getExportXMLItem().addActionListener(this);

		initBookmarkTree();
		
		// Registers componentShown, which selects the first row when the panel appears with
		// nothing selected.
		addComponentListener(this);
		// Expanding or collapsing changes which rows are shown, so the current-page highlight is
		// looked up again.
		getBookmarkTree().addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent arg0) {
				refreshCurrentBookmarkHighlight();
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent arg0) {
				refreshCurrentBookmarkHighlight();
			}
		});
		
		// A one-shot timer that batches scrolling: every scroll adjustment restarts it, so the
		// lookup runs once, 100 ms after the scroll bar stops changing.
		Timer t = new Timer(100, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshCurrentBookmarkHighlight();				
			}
		});
		t.setRepeats(false);
		
		// Listen for scrolling in the view canvas
		viewer.getScrollPane().getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// restart drops any pending firing. For example, ten adjustments 20 ms apart still
				// cause only one lookup.
				t.restart();
			}
		});
	}

	/**
	 * Protected hook that subclasses can override to install another BookmarkTree. The constructor
	 * calls it once scrollPane exists.
	 */
	protected void initBookmarkTree() {
		setBookmarkTree(new BookmarkTree());
	}

	/**
	 * Lazy, so the popup receives its separator and its two extra items only once, however often
	 * it is called.
	 */
	public JButton getjbExport() {
		if(exportButton == null){
			exportButton = new BookmarkExportButton(AttachmentToolbar.smallButtonSize, true);
			exportButton.setToolTipText(Messages.INSTANCE.getString("Options"));
			exportButton.setIcon(new OptionsIcon(FontSizeUtil.scaleSize(16)));
			
			exportButton.getPopupMenu().addSeparator();
			exportButton.getPopupMenu().add(createExpandCurrentMenuItem());
			exportButton.getPopupMenu().add(getHighlightMenuItem());
		}
		return exportButton;
	}

	@Override
	public JToggleButton getToggleButton() {
		return toggleManager.getBookmarksButton();
	}

	@Override
	protected String getTitle() {
		return "Bookmarks";
	}

	public JButton getjbExpandAll() {
		if (expandAllButton == null) {
			expandAllButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			expandAllButton.setToolTipText(Messages.INSTANCE.getString("Expand")); //$NON-NLS-1$
			expandAllButton.setIcon(new ExpandIcon(FontSizeUtil.scaleSize(16)));
			expandAllButton.setActionCommand(BookmarkTreePanel.this.expandCommand);
			expandAllButton.addActionListener(this);
		}
		return expandAllButton;
	}


	public JButton getjbCollapseAll() {
		if (collapseAllButton == null) {
			collapseAllButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			collapseAllButton.setToolTipText(Messages.INSTANCE.getString("Collapse")); // $NON-NLS-1$
			collapseAllButton.setIcon(new StackedBoxIcon(FontSizeUtil.scaleSize(16)));
			collapseAllButton.setActionCommand(BookmarkTreePanel.this.collapseCommand);
			collapseAllButton.addActionListener(this);
		}
		return collapseAllButton;
	}

	public JTree getBookmarkTree() {
		return bookmarkTree;
	}

	/**
	 * Dropping the document makes refreshCurrentBookmarkHighlight and expandCurrentBookmark return
	 * early until setDocument is called again.
	 */
	public void clear() {
		if (bookmarkTree != null)
			bookmarkTree.resetModel();
		document = null;
	}

	public boolean isTreeEmpty() {
		if (bookmarkTree != null) {
			return bookmarkTree.isEmpty();
		} else {
			return true;
		}
	}

	public void componentResized(ComponentEvent e) {
		
	}

	public void componentMoved(ComponentEvent e) {
		
	}

	/**
	 * Selecting row 0 gives keyPressed a single selected path, so Enter navigates right away.
	 */
	public void componentShown(ComponentEvent e) {
		// If no nodes are currently selected, select the first node.
		if (bookmarkTree.getSelectionPath() == null)
			if (bookmarkTree.getRowCount() > 0) {
				bookmarkTree.setSelectionRow(0);
			}
	}

	public void componentHidden(ComponentEvent e) {
		
	}

	/**
	 * Dispatches the toolbar and menu commands. The first two are compared with stringsEqual, the
	 * export commands with equals, and the last two by reference to the constants.
	 */
	public void actionPerformed(ActionEvent e) {
		if (PdfUtil.stringsEqual(e.getActionCommand(), collapseCommand))
			collapseAll();
		else if (PdfUtil.stringsEqual(e.getActionCommand(), expandCommand))
			expandAll();
		else if (e.getActionCommand().equals(BookmarkExportButton.EXPORT_TEXT_COMMAND))
			exportBookmarksText();
		else if (e.getActionCommand().equals(BookmarkExportButton.EXPORT_XML_COMMAND))
			exportBookmarksXml();
		else if (e.getActionCommand().equals(BookmarkExportButton.EXPAND_TOP_LEVEL))
			expandTopLevel();
		else if (e.getActionCommand() == expandCurrentCommand)
			expandCurrentBookmark();
		else if (e.getActionCommand() == highlightCommand) {
			// The new state is taken from the check box, and then subclasses are notified through
			// the hook.
			setHighlight(getHighlightMenuItem().isSelected());
			onHighlightMenuItemChanged(getHighlightMenuItem());
		}
	}

	public PanelToolbar getToolbar() {
		return toolbar;
	}

	public void collapseAll() {
		if (bookmarkTree != null)
			bookmarkTree.collapseAll();
	}

	public void expandAll() {
		if (bookmarkTree != null)
			bookmarkTree.expandAll();
	}

	/**
	 * Listen for a mouse click on a bookmark. If it takes place on an entry,
	 * jump to it.
	 */
	public void mouseClicked(MouseEvent me) {
		// Jump to destination on left click
		Point pt = me.getPoint();

		// Null when the click is not on a row.
		TreePath selRow = bookmarkTree.getPathForLocation(pt.x, pt.y);

		// BUTTON3_MASK in the legacy modifiers marks a right-button click.
		if ((me.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)
		// Right click is ignored
		{
			return;
		} else
		// Left click - jump to destination
		{
			// Navigation happens only when the click hit a row and exactly one path is selected,
			// so a multi-selection click does not jump. Tree nodes are cast to Bookmark.
			if (selRow != null && bookmarkTree.getSelectionPaths() != null && bookmarkTree.getSelectionPaths().length == 1)
			{
				Bookmark b = (Bookmark) selRow.getLastPathComponent();
				navigator.bookmarkSelected(b);
				refreshCurrentBookmarkHighlight();
			}
		}
	}

	/**
	 * Not used
	 */
	public void mouseEntered(MouseEvent arg0) {
	}

	/**
	 * Not used
	 */
	public void mouseExited(MouseEvent arg0) {
	}

	/**
	 * Not used
	 */
	public void mousePressed(MouseEvent arg0) {
	}

	/**
	 * Not used
	 */
	public void mouseReleased(MouseEvent arg0) {
	}

	/**
	 * Assign a new document to this outliner
	 * 
	 * @param document_ Document loaded into this outliner
	 */
	public void setDocument(IPDFDocument document_) {
		// document_ must not be null when the model is a DefaultTreeModel, since its root bookmark
		// is read at once. The root is installed before expandOpenNodes, which reads it back from
		// the model.
		this.document = document_;

		if (bookmarkTree.getModel() instanceof DefaultTreeModel)
			((DefaultTreeModel) bookmarkTree.getModel()).setRoot(document.getRootBookmark());

		updateEditable();
		expandOpenNodes();
	}
	
	
	/**
	 * Expands the tree to the bookmark of the page in view, then selects it and scrolls to it.
	 * Only bookmarks that have a parent are acted on.
	 */
	public void expandCurrentBookmark() {
		if (document == null) {
			return;
		}
	
		// First looks for the bookmark on the visible pages, ordered by findCurrentBookmark.
		Bookmark currentBookmark = findCurrentBookmark(false);
		
		// Find the bookmark associated with the page that we are viewing
		if ( currentBookmark != null && currentBookmark.getParentBookmark() != null) {
			// Expand the parent.
		
			bookmarkTree.expandToNode(currentBookmark.getParentBookmark());
			
			// The parent is expanded first so the node's own row exists; only then can the path be
			// selected and scrolled into view.
			TreePath path = new TreePath ( ((BookmarkNode)currentBookmark).getNodePath() );
			bookmarkTree.setSelectionPath(path);
			bookmarkTree.scrollPathToVisible(path);
		} else {
			// No bookmark found so far -> try pages preceding the current one
			int page = viewer.getPageNumber() - 1;
			JComponent pv = null;
	
			while (currentBookmark == null	&& (pv = viewer.getPageView(page)) != null) {
				currentBookmark = findBookmarkForPage(((PageView) pv).getPage(), false);
				page--;
			}
		
			if (currentBookmark != null && currentBookmark.getParentBookmark() != null) {
				bookmarkTree.expandToNode(currentBookmark.getParentBookmark());
				
				TreePath path = new TreePath ( ((BookmarkNode)currentBookmark).getNodePath() );
				bookmarkTree.setSelectionPath(path);
				bookmarkTree.scrollPathToVisible(path);
			}
		}
	}

	/**
	 * Identify the bookmark associated with the current page and highlight it.
	 */
	private void refreshCurrentBookmarkHighlight () {
		// No lookup happens while highlighting is off or no document is loaded.
		if (!highlightEnabled) {
			return;
		}
	
		if (document == null) {
			return;
		}

		// Look up the current bookmark in a separate thread.
		new Thread() {
			public void run() {
				Bookmark currentBookmark = findCurrentBookmark(false);
				
				if (currentBookmark != BookmarkTreePanel.this.currentBookmark) {
					BookmarkTreePanel.this.currentBookmark = currentBookmark;
					
					// Refresh visible tree nodes.
					// This will ensure that current bookmark is properly highlighted.
					getBookmarkTree().repaint();
				}				
			}
		}.start();
	}
	
	/**
	 * Identify the bookmark associated with the currently visible pages.
	 */
	private Bookmark findCurrentBookmark ( boolean visibleOnly ) {
		// Returns the bookmark of the first visible page among the current page and its two
		// neighbours, or null.
		Bookmark retVal = null;

		Rectangle vrect = viewer.getScrollPane().getViewport().getViewRect();
		JComponent pv = viewer.getPageView(viewer.getPageNumber());
		if (pv != null) {
			JComponent vPages[] = new JComponent[3];
			vPages[0] = pv;
			Rectangle r = pv.getBounds();
			// The neighbour nearer the viewport centre is tried first. For example, with a view at
			// y=1000 and height 600, the centre is 1300; a page at y=1100 with height 800 has its
			// centre at 1500, so 1300 ≤ 1500 and the previous page comes before the next one.
			if (vrect.y + vrect.height / 2 <= r.y + r.height / 2) {
				vPages[1] = viewer.getPageView(viewer.getPageNumber() - 1);
				vPages[2] = viewer.getPageView(viewer.getPageNumber() + 1);
			} else {
				vPages[1] = viewer.getPageView(viewer.getPageNumber() + 1);
				vPages[2] = viewer.getPageView(viewer.getPageNumber() - 1);
			}

			// locate the closest bookmark on a currently visible page
			for (int i = 0; i < vPages.length && retVal == null; i++)
				if (vPages[i] != null && vrect.intersects(vPages[i].getBounds())) {
					retVal = findBookmarkForPage(((PageView) vPages[i]).getPage(), visibleOnly);
				}
		}
		
		return retVal;
	}

	/**
	 * Identify the bookmark associated with a page.
	 * @param visibleOnly If set, walk up to the nearest bookmark whose parent is expanded in the tree
	 * @return The bookmark found for this page, or one of its parents. Returns null if not found.
	 */
	private Bookmark findBookmarkForPage (IPDFPage p, boolean visibleOnly) {		
		if ( document == null || document.getRootBookmark() == null ) {
			return null;
		}
		
		// The root is cast to BookmarkNode, so the model's bookmarks must be BookmarkNode
		// instances.
		BookmarkNode root = (BookmarkNode) document.getRootBookmark();
		Bookmark currentBookmark = root.findForPage(p);
		if (currentBookmark != null) {
			// Traverse up the parent bookmark hierarchy if the parent bookmark is not visible
			while ( visibleOnly && currentBookmark.getParentBookmark() != null && !getBookmarkTree().isExpanded(new TreePath (((BookmarkNode) currentBookmark.getParentBookmark() ).getNodePath())) ) {
				currentBookmark = currentBookmark.getParentBookmark();
			}		
		}
		
		return currentBookmark;
	}

	public void updateEditable() {
		// Editing and dragging need the change-document permission, and dragging also stays off in
		// touch mode, where drags scroll the tree.
		boolean allowEdit = PermissionChecks.allowsChangeDocument(document);

		bookmarkTree.setEditable(allowEdit);
		bookmarkTree.setDragEnabled(allowEdit && !touchEnabled);
	}

	/**
	 * If a new document is opened with bookmarks with the Open flag set, open
	 * them.
	 */
	private void expandOpenNodes() {
		// Does nothing unless the model root is a BookmarkNode.
		if (bookmarkTree != null) {
			Object rootNode = bookmarkTree.getModel().getRoot();
			if (rootNode instanceof BookmarkNode)
				expandNode((BookmarkNode) rootNode);
		}
	}

	/**
	 * Helper method used to recursively open nodes with the Open flag set
	 */
	private void expandNode(BookmarkNode node) {
		// The walk starts at the root itself, and it stops at the first bookmark whose open flag
		// is clear. An open child under a closed parent therefore stays collapsed.
		if (node.isOpen()) {
			bookmarkTree.expandToNode(node);

			for (int i = 0; i < node.getChildCount(); i++)
				expandNode((BookmarkNode) node.getChildBookmarkAt(i));
		} else {
			return;
		}
	}

	/**
	 * Assigns a new bookmark tree
	 */
	protected void setBookmarkTree(BookmarkTree bt) {
		// Remove previous tree if any
		if (bookmarkTree != null) {
			// bookmarkTree still refers to the old tree here, because the field is assigned last.
			scrollPane.remove(bookmarkTree);
		}

		bt.setRootVisible(false);
		bt.setShowsRootHandles(true);
		bt.setEmptyText(Messages.INSTANCE.getString( "NoBookmarks" ));
		bt.setCellRenderer(new BookmarkCellRenderer());
		bt.addMouseListener(this);
		bt.addKeyListener(this);
		
		// The left inset is 5 × (UI scale − 1), truncated to an int: 0 at scale 1 or below, 5 at
		// scale 2, 2 at scale 1.5.
		Border b = BorderFactory.createEmptyBorder(0, (int) (5 * Math.max(0, JavaVersion.getUiScale() - 1)), 0, 0);
		bt.setBorder(b);

		scrollPane.add(bt);
		scrollPane.setViewportView(bt);
		
		// A row height of 0 makes each row take its height from the renderer; updateUI reapplies
		// the look and feel so the new renderer and settings take effect.
		bt.setRowHeight(0);
		bt.updateUI();
		
		bookmarkTree = bt;
	}

	/**
	 * Handles the ENTER key in the bookmark tree. If a bookmark is selected in
	 * the tree, go to its target on enter.
	 */
	public void keyPressed(KeyEvent e) {
		// Enter follows the same rule as a left click: a single selected bookmark is navigated to
		// and the highlight is refreshed.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			TreePath selRow = bookmarkTree.getSelectionPath();

			if (selRow != null && bookmarkTree.getSelectionPaths() != null && bookmarkTree.getSelectionPaths().length == 1)
			{
				Bookmark b = (Bookmark) selRow.getLastPathComponent();
				navigator.bookmarkSelected(b);
				refreshCurrentBookmarkHighlight();
			}
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
	
	/**
	 * Registering the tree with the shared ToolTipManager is what makes the renderer's tooltip
	 * texts appear.
	 */
	public void setToolTipDisplay (boolean b) {
		if ( bookmarkTree != null ) {
			if ( b ) {
				ToolTipManager.sharedInstance().registerComponent(bookmarkTree);
			} else {
				ToolTipManager.sharedInstance().unregisterComponent(bookmarkTree);
			}
		}
	}
	
	private void expandTopLevel() {
		if (!checkDocumentOpen())
			return;

		// In touch mode, touch is switched off around the expansion and then switched back on,
		// which redoes the renderer, font and listener setup in setTouchEnabled both times.
		if (touchEnabled) {
			setTouchEnabled(false);
			bookmarkTree.expandToLevel(1);
			setTouchEnabled(true);
		} else
			bookmarkTree.expandToLevel(1);
	}

	private void exportBookmarksXml() {
		if (!checkDocumentOpen())
			return;

		// The default file name is the document name followed by " Bookmarks.xml"; the dialog
		// returns null on cancel, and then nothing is written.
		String defaultName = FileDialogs.getDocumentName(viewer.getDocument()) + " Bookmarks.xml";
		File file = FileDialogs.chooseSaveFile(viewer, defaultName, true, FileDialogs.SAVE_DIALOG, new String[] { "xml" }, "xml");
		if (file == null) {
			return;
		}
		
		try {
			BookmarkNode root = (BookmarkNode) bookmarkTree.getModel().getRoot();
			if (root != null) {
				// The root node itself is not written; its children become nested elements under a
				// "bookmarks" element.
				XmlElement bookmarks = new XmlElement("bookmarks");
				writeXmlBookmarks(root, bookmarks);
				
				FileOutputStream out = new FileOutputStream(file);
				new XmlWriter(out).write(bookmarks, true);
				out.close();
			}
		} catch (IOException e) {
			viewer.showError(Messages.INSTANCE.getString("BookmarkExportError"), e); //$NON-NLS-1$
		}

	}

	/**
	 * Depth-first: each child's element is attached before its own children are added to it, so
	 * the XML nesting mirrors the tree.
	 */
	private void writeXmlBookmarks(BookmarkNode parentNode, XmlElement parentElement) {
		Vector<Bookmark> nodes = parentNode.getChildren();

		for (int i = 0; i < nodes.size(); i++) {
			BookmarkNode child = (BookmarkNode) nodes.get(i);
			XmlElement el = child.toXml(document);
			parentElement.addChild(el);

			if (child.getChildCount() > 0) {
				writeXmlBookmarks(child, el);
			}
		}
	}

	private void exportBookmarksText() {
		if (!checkDocumentOpen())
			return;

		String defaultName = FileDialogs.getDocumentName(viewer.getDocument()) + " Bookmarks.txt";
		File file = FileDialogs.chooseSaveFile(viewer, defaultName, true, FileDialogs.SAVE_DIALOG, new String[] { "txt" }, "txt");
		if (file == null) {
			return;
		}

		try {
			// The file is opened before the root is checked, so with no root an empty file is
			// still created.
			FileWriter out = new FileWriter(file);

			// Now iterate through the main node writing all of the important
			// information to the file
			BookmarkNode root = (BookmarkNode) bookmarkTree.getModel().getRoot();
			if (root != null) {
				Vector<Bookmark> nodes = root.getChildren();

				for (int i = 0; i < nodes.size(); i++) {
					writeTextBookmarks((BookmarkNode) nodes.get(i), "", out); //$NON-NLS-1$
				}
			}

			out.flush();
			out.close();
		} catch (IOException e) {
			viewer.showError(Messages.INSTANCE.getString("BookmarkExportError"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Writes one line per bookmark and adds one tab per level, ending lines with CRLF. For
	 * example, a top bookmark "Intro" with a child "Scope" gives "Intro\r\n\tScope\r\n".
	 */
	private void writeTextBookmarks(BookmarkNode node, String tabString, FileWriter fw) throws IOException {
		String ls = "\r\n"; //$NON-NLS-1$

		fw.write(tabString + node.toText(document) + ls);
		
		Vector<Bookmark> nodes = node.getChildren();
		for (int i = 0; i < nodes.size(); i++) {
			writeTextBookmarks((BookmarkNode) nodes.get(i), tabString + "\t", fw); //$NON-NLS-1$
		}
	}
	
	public void setTouchEnabled(boolean touchEnabled) {
		if ( bookmarkTree != null ) {
			if (touchEnabled) {

				// The same adapter is registered both for presses, to record the start point, and
				// for motion, to scroll on drag.
				bookmarkTree.addMouseListener(touchListener);
				bookmarkTree.addMouseMotionListener(touchListener);

			} else {
				bookmarkTree.removeMouseListener(touchListener);
				bookmarkTree.removeMouseMotionListener(touchListener);
			}

			// Drag-and-drop is turned off in touch mode so that drags scroll the tree instead.
			bookmarkTree.setDragEnabled(!touchEnabled);
			
			if ( bookmarkTree.getCellRenderer() instanceof BookmarkCellRenderer ) {
				// If the renderer has no font yet, update the UI first, using a
				// temporary root node when the tree has no root.
				
				boolean addedFakeTopNode = false;
				// When the renderer has no font yet, the UI is updated first. A temporary
				// DefaultMutableTreeNode root is installed only when needsFontFix is true and the
				// model has no root, and it is removed again below.
				if (((BookmarkCellRenderer) bookmarkTree.getCellRenderer()).getFont() == null) {
					addedFakeTopNode = JavaVersion.needsFontFix() && bookmarkTree.getModel().getRoot() == null;
					
					if (addedFakeTopNode && (bookmarkTree.getModel() instanceof DefaultTreeModel))
						((DefaultTreeModel) bookmarkTree.getModel()).setRoot(new DefaultMutableTreeNode());
					
					bookmarkTree.updateUI();
				}
	
				( (BookmarkCellRenderer)bookmarkTree.getCellRenderer() ).setTouchMode(touchEnabled);
				
				// The row height is reset to 0 so rows take their height from the renderer's new
				// touch or normal font.
				bookmarkTree.setRowHeight(0);
				bookmarkTree.updateUI();
				
				if (JavaVersion.needsFontFix()) {
					bookmarkTree.setFont(((BookmarkCellRenderer) bookmarkTree.getCellRenderer()).fontFor(touchEnabled));
		
					// Remove the temporary root node again
					if (addedFakeTopNode && (bookmarkTree.getModel() instanceof DefaultTreeModel))
						((DefaultTreeModel) bookmarkTree.getModel()).setRoot(null);
				}
				
				// Subclass hooks, called only when the renderer is a BookmarkCellRenderer.
				onTouchModeChanged();
				afterTouchChanged(touchEnabled);
			}
			
			bookmarkTree.repaint();
		}

		// The flag is stored even when there is no tree, so updateEditable still sees the
		// requested mode.
		this.touchEnabled = touchEnabled;
	}
	
	protected void onTouchModeChanged() {}
	protected void afterTouchChanged(boolean touchEnabled) {}
	
	public void setHighlight(boolean highlightEnabled) {
		this.highlightEnabled = highlightEnabled;

		// Turning highlighting on starts a lookup; turning it off clears currentBookmark so no row
		// draws the highlighted icon. Both cases repaint, so the tree must already exist.
		if (highlightEnabled) {
			refreshCurrentBookmarkHighlight();
		} else {
			currentBookmark = null;
		}
		
		bookmarkTree.repaint();
	}

	public boolean getHighlight() {
		return highlightEnabled;
	}
	
	protected JMenuItem createExpandCurrentMenuItem() {
		if (expandCurrentMenuItem == null) {
			expandCurrentMenuItem = new JMenuItem(Messages.INSTANCE.getString("ExpandCurrentBookmark"));
			expandCurrentMenuItem.addActionListener(this);
			expandCurrentMenuItem.setActionCommand(expandCurrentCommand);
		}
		
		return expandCurrentMenuItem;
	}
	
	public JCheckBoxMenuItem getHighlightMenuItem() {
		if (highlightMenuItem == null) {
			highlightMenuItem = new JCheckBoxMenuItem(Messages.INSTANCE.getString("HighlightCurrentBookmark"));
			// The initial check state copies highlightEnabled as it is when the item is first
			// created.
			highlightMenuItem.setSelected(getHighlight());
			highlightMenuItem.addActionListener(this);
			highlightMenuItem.setActionCommand(highlightCommand);
		}
		
		return highlightMenuItem;
	}
	
	public void onHighlightMenuItemChanged(JCheckBoxMenuItem highlightMenuItem) {	
	}

	/**
	 * Escapes HTML markup characters so that bookmark titles, and the comments' and tooltips' texts,
	 * are shown as plain text.
	 */
	public static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped again. For example, "a<b & c" becomes "a&lt;b &amp; c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Adds each bookmark's colour, style, current-page icon and tooltip to the base rendering.
	 */
	private class BookmarkCellRenderer extends BookmarkRendererBase {
		public BookmarkCellRenderer() {
			super();
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			Component comp = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			
			// apply the bookmark's own color, style and tooltip
			if ((value instanceof BookmarkNode)) {
				
				// The bookmark's own colour is used only for rows that are not selected, so
				// selected rows keep the selection colours.
				if (((BookmarkNode)value).getTextColor() != null && !selected) {
					// use the set color
					comp.setForeground(((BookmarkNode)value).getTextColor()); 	
				}

				if ( comp instanceof JLabel ) {
					// Icons are 24 units at the touch font size and 16 otherwise, scaled for the
					// UI. The icon's flag is true only for the node that is currentBookmark.
					int iconSize = FontSizeUtil.scaleSize(getFont().getSize2D() == TOUCH_FONT_SIZE ? 24 : 16);
					
					((JLabel)comp).setIcon( new BookmarkIcon(iconSize, value == BookmarkTreePanel.this.currentBookmark));
				}
				
				if(((BookmarkNode)value).getTextStyle() != java.awt.Font.PLAIN){
					String styledValue = "<html>"; //$NON-NLS-1$
					// Style values 1, 2 and 3 map to italic, bold and bold italic. The title is
					// escaped, so markup characters in it show as text.
					if(((BookmarkNode)value).getTextStyle() == 1)
						styledValue += "<i>" + escapeHtml(value.toString()) + "</i></html>"; //$NON-NLS-1$ //$NON-NLS-2$
					else if(((BookmarkNode)value).getTextStyle() == 2)
						styledValue += "<b>" + escapeHtml(value.toString()) + "</b></html>"; //$NON-NLS-1$ //$NON-NLS-2$
					else if(((BookmarkNode)value).getTextStyle() == 3)
						styledValue += "<b><i>" + escapeHtml(value.toString()) + "</i></b></html>"; //$NON-NLS-1$ //$NON-NLS-2$
					
					if (comp instanceof JLabel)
						((JLabel)comp).setText(styledValue);
				}
				
				// Show the full text of the entry if it is too long
				if ( comp instanceof JLabel ) {
					String tt = value.toString();
					
					// Titles longer than 60 characters get a wrapped HTML tooltip; shorter ones
					// use the title itself.
					if ( tt != null && tt.length() > 60 ) {
						((JLabel)comp).setToolTipText( "<html>" + CommentExporter.toHtmlWrapped(tt));
					} else {
						((JLabel)comp).setToolTipText ( tt );
					}
				}
			}

			return comp;
		}
	}
}
