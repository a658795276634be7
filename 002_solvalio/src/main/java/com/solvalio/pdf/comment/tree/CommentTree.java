/*
 * Shows a document's annotations in a JTree whose root holds one node per page, with a 1-based
 * Integer as its user object. Under each page sit annotation nodes and CommentGroup nodes, and
 * each group node holds the annotations of one group. loadDocument builds the whole tree and
 * installs it on the event thread, while setPageAnnotations, clearPageAnnotations and
 * refreshAnnotation rebuild single pages or nodes in place through the DefaultTreeModel so
 * listeners hear of each change. setPageAnnotations keeps expansion and the viewer's selection
 * across the rebuild. Only a CommentTreeUI and a CommentTreeCellRenderer are accepted, and several
 * methods cast to them. Display flags fire property changes, and copying puts the text of selected
 * text-markup annotations on the clipboard.
 */
package com.solvalio.pdf.comment.tree;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Polyline;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.annotations.text.AnnotationNodes;
import com.solvalio.pdf.annotations.text.PersistentAnnotation;
import com.solvalio.pdf.annotations.text.PersistentEntry;
import com.solvalio.pdf.annotations.text.PersistentGroup;
import com.solvalio.pdf.comment.BaseTree;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.comment.UIUtils;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.util.AnnotationFilter;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.sidebar.CommentItem;
import com.solvalio.pdfViewer.panels.attachments.CommentGroup;
import com.solvalio.xml.XmlElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CommentTree extends BaseTree {

	/**
	 * Orders page nodes by their Integer page number when getOrCreatePageNode inserts a new page.
	 */
	private IntegerComparator sortComparator = new IntegerComparator();
	private ClipboardOwner clipboardOwner;

	public final static String SHOW_AUTHOR_PROPERTY = "showAuthor"; //$NON-NLS-1$
	public final static String SHOW_MODIFIED_PROPERTY = "showModified"; //$NON-NLS-1$
	public final static String SHOW_CHECKBOX_PROPERTY = "showCheckBox"; //$NON-NLS-1$
	public final static String SHOW_REVIEW_PROPERTY = "showReview"; //$NON-NLS-1$
	public final static String SHOW_LOCKED_PROPERTY = "showLocked"; //$NON-NLS-1$
	public final static String SHOW_SUBJECT_PROPERTY = "showSubject"; //$NON-NLS-1$
	public final static String SHOW_CONNECTOR_PROPERTY = "showConnector"; //$NON-NLS-1$

	/**
	 * Each setter fires a property change under the matching SHOW_* name and invalidates the tree.
	 * readSettings overwrites the flags without doing either.
	 */
	private boolean showAuthor = true, showModified = true, showCheckBox = false, showReview = true, showLocked = true, showSubject=false, showConnector = false;

	private CommentTreeUI treeUI = null;
	private PDFViewerBean viewer = null;
	/**
	 * loadDocument sets this to true when it finishes and clear sets it back to false. paint draws
	 * the no-comments hint only while it is true, so a tree that was never loaded stays blank.
	 */
	private boolean loaded = false;

	/**
	 * Sets the font size for the big setting, taken from a default JLabel's font size run through
	 * JavaVersion.scaleSize.
	 */
	public final static float baseFontSize = JavaVersion.scaleSize((new JLabel()).getFont().getSize(), 20);

	/**
	 * Holds the size for the normal setting. It starts at 11 and is replaced once by the tree's
	 * own font size the first time applyFontSize sees a size that differs from baseFontSize.
	 */
	private float fontSize = 11f;
	private boolean fontSizeCaptured = false;
	
	public CommentTree() {
		// The model starts with a null root, which is why isEmpty and getRootNode handle a missing
		// root.
		super(new DefaultTreeModel(null));
		setShowsRootHandles(false);
		setRootVisible(false);
		// A row height of zero or less makes JTree ask the renderer for each row's height, so
		// multi-line comments can be taller than page rows.
		setRowHeight(-1);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		// A double click toggles expansion, which matches the double click CommentCellEditor needs
		// to start editing.
		setToggleClickCount(2);
		DefaultTreeSelectionModel sm = new DefaultTreeSelectionModel();
		// Several separate comments can be selected at once, and the copy handler walks over all
		// of them.
		sm.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setSelectionModel(sm);
		// Registering with the tooltip manager makes it show any tooltips the rows supply.
		ToolTipManager.sharedInstance().registerComponent(this);
		addMouseListener(new MouseAdapter() {
			/**
			 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseReleased(MouseEvent e) {
				// Only the release event is checked for a popup trigger.
				handlePopupTrigger(e);
			}
		});
		
		setTransferHandler(new TransferHandler() {
			/**
			 * @see javax.swing.TransferHandler#exportToClipboard(javax.swing.JComponent,
			 *      java.awt.datatransfer.Clipboard, int)
			 */
			@Override
			public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
				
				try {
					// Only COPY is handled; cut and move do nothing.
					if (action != TransferHandler.COPY) {
						return;
					}

					StringBuffer sb = new StringBuffer();
					TreePath[] paths = getSelectionPaths();
					if (paths == null) {
						return;
					}
					for (int i = 0; i < paths.length; i++) {
						// Rows are skipped unless they hold a TextMarkupAnnotation whose component
						// is a SelectableAnnotationComponent placed directly in a PageView. The
						// page for text extraction comes from that PageView.
						if (!(paths[i].getLastPathComponent() instanceof DefaultMutableTreeNode)) {
							continue;
						}

						Object userObj = ((DefaultMutableTreeNode) paths[i].getLastPathComponent()).getUserObject();
						if (!(userObj instanceof TextMarkupAnnotation)) {
							continue;
						}

						TextMarkupAnnotation annNode = (TextMarkupAnnotation) userObj;
						if (!(annNode.getComponent() instanceof SelectableAnnotationComponent && annNode.getComponent().getParent() instanceof PageView)) {
							continue;
						}

						String s = annNode.getText(((PageView) annNode.getComponent().getParent()).getPage());
						if (!PdfUtil.isEmpty((Object) s)) {
							// The texts are joined in selection order with no separator, so two
							// highlights reading "foo" and "bar" give "foobar".
							sb.append(s);
						}
					}

					String string = sb.toString();
					if (!PdfUtil.isEmpty((Object) string)) {
						// The clipboard is set only when some text was collected, so a selection
						// without markup text leaves it unchanged.
						clip.setContents(new StringSelection(string), getClipboardOwner());
					}
				} catch (PDFPermissionException e) {
					// Walks up the parents to find the enclosing viewer for the error dialog.
					// Outside a PDFViewerBean the exception is not shown.
					Container parent = getParent();
					while (parent != null && !(parent instanceof PDFViewerBean)) {
						parent = parent.getParent();
					}
					if (parent instanceof PDFViewerBean) {
						MessageDialog.showException(parent, e);
					}
				}
			}
		});
	}

	/**
	 * @param big
	 *            whether to use the larger font and icon size
	 */
	public void applyFontSize(boolean big) {
		
		// Without a font there is nothing to scale or apply.
		if (getFont() == null) {
			return;
		}
		
		// For example, with a tree font of 12 and a baseFontSize of 14, fontSize becomes 12 and
		// stays there even if the tree font changes later. If the font equals baseFontSize,
		// fontSize stays 11 and capture remains open.
		if (!fontSizeCaptured && getFont().getSize2D() != baseFontSize) {
			fontSize = getFont().getSize2D();
			fontSizeCaptured = true;
		}
		
		TreeCellRenderer tcr = getCellRenderer();
		if (tcr instanceof CommentTreeCellRenderer) {
			// big selects baseFontSize and 24-pixel icons, otherwise fontSize and 16-pixel icons.
			// They are applied to the comment renderer, the group renderer and the outer renderer,
			// and then the UI layout is refreshed.
			Font f = getScaledFont(big);
			((CommentTreeCellRenderer) tcr).getCommentRenderer().applyFont(f);
			((CommentTreeCellRenderer) tcr).getCommentRenderer().setIconSize(big ? 24 : 16);
			((CommentTreeCellRenderer) tcr).getGroupRenderer().applyFont(f);
			((CommentTreeCellRenderer) tcr).getGroupRenderer().setIconSize(big ? 24 : 16);
			((CommentTreeCellRenderer) tcr).setIconSize(big ? 24 : 16);
		}
		((CommentTreeUI) getUI()).refreshLayout();
	}

	/**
	 * @param big
	 *            whether to use the larger font size
	 * @return the tree font at the requested size
	 */
	public Font getScaledFont(boolean big) {
		// deriveFont(float) changes only the size and keeps the family and style.
		return getFont().deriveFont(big ? baseFontSize : fontSize);
	}

	/**
	 * The property arguments carry data: the old value is the annotation and the new value is the
	 * path of its row.
	 */
	void fireToggleCheckmark(TreePath tp, BaseAnnotation a) {
		firePropertyChange("toggleCheckmark", a, tp); //$NON-NLS-1$

	}

	/**
	 * The old value carries the new text and the new value carries the row's path.
	 */
	void fireContentsChanged(TreePath tp, String newValue) {
		firePropertyChange("contentsChanged", newValue, tp); //$NON-NLS-1$
	}

	/**
	 * @return the clipboardOwner
	 */
	private ClipboardOwner getClipboardOwner() {
		// Created lazily and shared by all copies. Losing ownership needs no action.
		if (clipboardOwner == null) {
			clipboardOwner = new ClipboardOwner() {
				public void lostOwnership(Clipboard clipboard, Transferable contents) {
					// no-op
				}
			};
		}
		return clipboardOwner;
	}

	/**
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g) {
		super.paint(g);

		// The hint is drawn over the normal painting, at x 5 with its baseline one font-height
		// down.
		if (isEmpty() && loaded) {
			g.setColor(PdfUtil.HINT_COLOR);
			UIUtils.applyRenderingHints((Graphics2D) g);
			g.drawString(Messages.bundle.getString("NoComments"), 5, g.getFontMetrics().getHeight()); //$NON-NLS-1$
		}
	}

	@Override
	public boolean isEmpty() {
		// A null root, or a root with no page nodes, counts as empty.
		if (getRootNode() != null) {
			if (getRootNode().getChildCount() <= 0) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void expandAll() {

		// Only page nodes are expanded, not the groups or annotations under them. The children are
		// assumed to be DefaultMutableTreeNodes.
		TreeNode root = getRootNode();
		if (root != null) {
			Enumeration<?> children = root.children();
			if (children != null) {
				while (children.hasMoreElements()) {
					expandPath(new TreePath(((DefaultMutableTreeNode) children.nextElement()).getPath()));
				}
			}
		}
	}

	public void updateUI() {
		// One CommentTreeUI is reused across look-and-feel changes, because setUI rejects any
		// other UI.
		if (treeUI == null) {
			treeUI = new CommentTreeUI();
		}
		setUI(treeUI);

		TreeCellRenderer tcr = this.getCellRenderer();
		if (tcr instanceof Component) {
			// Renderers are not in the component hierarchy, so they and the nested comment and
			// group renderers need their own update before the UI refreshes its renderer
			// references.
			SwingUtilities.updateComponentTreeUI((Component) tcr);
			if (tcr instanceof CommentTreeCellRenderer) {
				SwingUtilities.updateComponentTreeUI(((CommentTreeCellRenderer) tcr).getCommentRenderer());
				SwingUtilities.updateComponentTreeUI(((CommentTreeCellRenderer) tcr).getGroupRenderer());
				treeUI.refreshRenderers();
			}
		}

		// The editor component is likewise outside the hierarchy. For a DefaultCellEditor, its
		// wrapped component is updated instead.
		TreeCellEditor tce = getCellEditor();
		if (tce instanceof Component) {
			SwingUtilities.updateComponentTreeUI((Component) tce);
		} else if (tce instanceof DefaultCellEditor) {
			Component ec = ((DefaultCellEditor) tce).getComponent();
			if (ec != null) {
				SwingUtilities.updateComponentTreeUI(ec);
			}
		}
	}

	/**
	 * @see javax.swing.JTree#setUI(javax.swing.plaf.TreeUI)
	 */
	@Override
	public void setUI(TreeUI ui) {
		// The casts to CommentTreeUI in applyFontSize, addNotify, removeNotify and refreshUI rely
		// on this check.
		if (!(ui instanceof CommentTreeUI))
			throw new IllegalArgumentException("Invalid UI for Comment tree"); //$NON-NLS-1$
		super.setUI(ui);
	}

	/**
	 * @see javax.swing.JTree#setCellRenderer(javax.swing.tree.TreeCellRenderer)
	 */
	@Override
	public void setCellRenderer(TreeCellRenderer renderer) {
		// null is still allowed through to JTree.
		if (renderer != null && !(renderer instanceof CommentTreeCellRenderer))
			throw new IllegalArgumentException("Invalid TreeCellRenderer for Comment tree"); //$NON-NLS-1$
		super.setCellRenderer(renderer);
	}

	@Override
	public void addNotify() {
		// The UI listeners are attached only while the tree is displayable and detached again in
		// removeNotify.
		super.addNotify();
		((CommentTreeUI) getUI()).attachListeners();
	}

	public void removeNotify() {
		super.removeNotify();
		((CommentTreeUI) getUI()).detachListeners();
	}

	public void refreshUI() {
		((CommentTreeUI) getUI()).refreshLayout();
	}

	/**
	 * @param showAuthor
	 *            the showAuthor to set
	 */
	public void setShowAuthor(boolean showAuthor) {
		// firePropertyChange sends nothing when the value is unchanged. invalidate then marks the
		// layout for recomputation, and the other setters below work the same way.
		boolean old = this.showAuthor;
		this.showAuthor = showAuthor;
		firePropertyChange(SHOW_AUTHOR_PROPERTY, old, this.showAuthor);
		invalidate();
	}

	/**
	 * @return the showAuthor
	 */
	public boolean isShowAuthor() {
		return showAuthor;
	}

	/**
	 * @param showModified
	 *            the showModified to set
	 */
	public void setShowModified(boolean showModified) {
		boolean old = this.showModified;
		this.showModified = showModified;
		firePropertyChange(SHOW_MODIFIED_PROPERTY, old, this.showModified);
		invalidate();
	}

	/**
	 * @return the showModified
	 */
	public boolean isShowModified() {
		return showModified;
	}

	/**
	 * @param showCheckBox
	 *            the showCheckBox to set
	 */
	public void setShowCheckBox(boolean showCheckBox) {
		boolean old = this.showCheckBox;
		this.showCheckBox = showCheckBox;
		firePropertyChange(SHOW_CHECKBOX_PROPERTY, old, this.showCheckBox);
		invalidate();
	}

	/**
	 * @return the showCheckBox
	 */
	public boolean isShowCheckBox() {
		return showCheckBox;
	}

	/**
	 * @param showReview
	 *            the showReview to set
	 */
	public void setShowReview(boolean showReview) {
		boolean old = this.showReview;
		this.showReview = showReview;
		firePropertyChange(SHOW_REVIEW_PROPERTY, old, this.showReview);
		invalidate();
	}

	/**
	 * @return the showReview
	 */
	public boolean isShowReview() {
		return showReview;
	}

	/**
	 * @param showLocked
	 *            the showLocked to set
	 */
	public void setShowLocked(boolean showLocked) {
		boolean old = this.showLocked;
		this.showLocked = showLocked;
		firePropertyChange(SHOW_LOCKED_PROPERTY, old, this.showLocked);
		invalidate();
	}

	/**
	 * @return the showLocked
	 */
	public boolean isShowLocked() {
		return showLocked;
	}

	/**
	 * @param showSubject
	 *            the showSubject to set
	 */
	public void setShowSubject(boolean showSubject) {
		boolean old = this.showSubject;
		this.showSubject = showSubject;
		firePropertyChange(SHOW_SUBJECT_PROPERTY, old, this.showSubject);
		invalidate();
	}

	/**
	 * @return the showSubject
	 */
	public boolean isShowSubject() {
		return showSubject;
	}

	/**
	 * @param showConnector
	 *            whether a comment row draws the line that joins it to the rows under it
	 */
	public void setShowConnector(boolean showConnector) {
		boolean old = this.showConnector;
		this.showConnector = showConnector;
		firePropertyChange(SHOW_CONNECTOR_PROPERTY, old, this.showConnector);
		invalidate();
	}

	/**
	 * @return the showConnector
	 */
	public boolean isShowConnector() {
		return showConnector;
	}

	/**
	 * The flags are assigned directly, not through the setters, so no property change fires and
	 * the tree is not invalidated. Each flag is read under its property name, and its current
	 * value is passed along as well.
	 */
	public void readSettings(XmlElement settings) {
		if (settings != null) {

			showAuthor = settings.getBoolean(SHOW_AUTHOR_PROPERTY, Boolean.toString(true), Boolean.toString(false), showAuthor);
			showModified = settings.getBoolean(SHOW_MODIFIED_PROPERTY, Boolean.toString(true), Boolean.toString(false), showModified);
			showCheckBox = settings.getBoolean(SHOW_CHECKBOX_PROPERTY, Boolean.toString(true), Boolean.toString(false), showCheckBox);
			showReview = settings.getBoolean(SHOW_REVIEW_PROPERTY, Boolean.toString(true), Boolean.toString(false), showReview);
			showLocked = settings.getBoolean(SHOW_LOCKED_PROPERTY, Boolean.toString(true), Boolean.toString(false), showLocked);
			showSubject = settings.getBoolean(SHOW_SUBJECT_PROPERTY, Boolean.toString(true), Boolean.toString(false), showSubject);
			showConnector = settings.getBoolean(SHOW_CONNECTOR_PROPERTY, Boolean.toString(true), Boolean.toString(false), showConnector);

		}
	}

	@SuppressWarnings("rawtypes")
	private DefaultMutableTreeNode findPageNode(int pageNumber) {

		DefaultTreeModel model = getTreeModel();
		if (model == null || model.getRoot() == null) {
			return null;
		}
		Enumeration e = ((DefaultMutableTreeNode) model.getRoot()).children();
		DefaultMutableTreeNode node;

		while (e.hasMoreElements()) {
			node = (DefaultMutableTreeNode) e.nextElement();

			Object userObject = node.getUserObject();
			if (userObject instanceof Integer && ((Integer) userObject).intValue() == pageNumber + 1) {
				return node;
			}
		}
		return null;
	}

	public void loadDocument(IPDFDocument doc, final AnnotationFilter filter) {

		// A full load (null filter) shows a wait cursor and afterwards expands the page nodes. A
		// filtered load does neither, but both reset the cursor at the end.
		if (filter == null) {
			if (SwingUtilities.isEventDispatchThread()) {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			} else {
				// Off the event thread, the cursor change is queued with invokeLater instead of
				// being made directly.
				SwingUtilities.invokeLater(new Runnable() {

					/**
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					}

				});
			}
		}

		// The tree is built on the calling thread, which may not be the event thread. Only
		// installing the model is moved onto it.
		final DefaultMutableTreeNode rootNode = AnnotationNodes.buildTree(doc, filter);

		if (SwingUtilities.isEventDispatchThread()) {
			setModel(new DefaultTreeModel(rootNode));
			if (filter == null)
				expandAll();
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} else {
			try {
				// invokeAndWait blocks until the model is installed. If it fails, the exception is
				// logged and loaded is still set to true.
				SwingUtilities.invokeAndWait(new Runnable() {
					/**
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						setModel(new DefaultTreeModel(rootNode));
						if (filter == null)
							expandAll();
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				});
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
		loaded = true;
	}

	private DefaultMutableTreeNode getRootNode() {
		DefaultTreeModel dtm = getTreeModel();
		if (dtm != null) {
			return (DefaultMutableTreeNode) dtm.getRoot();
		}
		return null;
	}

	private DefaultTreeModel getTreeModel() {
		return (DefaultTreeModel) getModel();
	}

	@Override
	public void clear() {
		loaded = false;
		// Installs an empty root instead of a null one. Because loaded is now false, paint shows
		// no hint.
		setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
	}

	@SuppressWarnings("rawtypes")
	private DefaultMutableTreeNode addSortedNode(final Object o, final DefaultMutableTreeNode parent, Comparator comparator,
			boolean scrollToSelectedRow) {
		// For group nodes, a child whose user object is the group's own annotation (by identity)
		// is forced to index 0, so the master annotation comes first whatever the comparator says.
		DefaultMutableTreeNode n = (o instanceof CommentGroup) ? new DefaultMutableTreeNode(o) {
			/**
			 * @see javax.swing.tree.DefaultMutableTreeNode#insert(javax.swing.tree.MutableTreeNode,
			 *      int)
			 */
			@Override
			public void insert(MutableTreeNode child, int index) {

				// Putting Master Annotation nodes first
				if (((DefaultMutableTreeNode) child).getUserObject() == ((CommentGroup) o).getAnnotation()) {
					super.insert(child, 0);
				} else {
					super.insert(child, index);
				}
			}

		} : new DefaultMutableTreeNode(o);

		// Annotation nodes get their own child nodes before they are inserted.
		if (o instanceof BaseAnnotation) {
			AnnotationNodes.addChildNodes(n);
		}

		// Scans backwards and inserts after the last child that is not greater than o, so equal
		// keys keep their arrival order. For example, with pages 1, 3, 5 and 4 coming in, 5 fails
		// and 3 passes, so the new node lands at index 2. If no child passes, the node goes to
		// index 0.
		for (int c = parent.getChildCount() - 1; c >= 0; c--) {
			if (comparator.compare(o, ((DefaultMutableTreeNode) parent.getChildAt(c)).getUserObject()) >= 0) {
				getTreeModel().insertNodeInto(n, parent, c + 1);
				if (scrollToSelectedRow) {
					scrollPathToVisible(new TreePath(n.getPath()));
				}
				return n;
			}
		}

		getTreeModel().insertNodeInto(n, parent, 0);
		if (scrollToSelectedRow) {
			scrollPathToVisible(new TreePath(n.getPath()));
		}

		return n;
	}

	public void clearPageAnnotations(int page) {
		DefaultTreeModel dtm = getTreeModel();
		if (dtm == null) {
			return;
		}

		DefaultMutableTreeNode pageNode = findPageNode(page);
		// Only persistent annotation, group and entry nodes survive. The page node itself is
		// removed only when none of them remained.
		if (pageNode != null && dtm != null) {
			boolean deletePageNode = true;
			for (int c = 0; c < pageNode.getChildCount(); c++) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) pageNode.getChildAt(c);
				if (n.getUserObject() instanceof PersistentAnnotation || n.getUserObject() instanceof PersistentGroup || n.getUserObject() instanceof PersistentEntry) {
					deletePageNode = false;
				} else {
					getTreeModel().removeNodeFromParent(n);
					// Removing a child shifts the next one into index c, so c is stepped back to
					// revisit that index. For example, with [A, P, B] where P is persistent, A is
					// removed, P is kept and then B is removed, leaving [P] and the page node in
					// place.
					c--;
				}
			}
			if (deletePageNode) {
				dtm.removeNodeFromParent(pageNode);
			}
		}
	}

	private DefaultMutableTreeNode getOrCreatePageNode(int page) {
		if (getTreeModel() == null) {
			return null;
		}
		// Page nodes store 1-based numbers.
		Integer po = page + 1;
		DefaultMutableTreeNode rootNode = getRootNode();
		// With no root or no pages yet, a fresh root holding only this page replaces the whole
		// model.
		if (rootNode == null || rootNode.getChildCount() < 1) {
			rootNode = new DefaultMutableTreeNode();
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(po);
			rootNode.add(node);
			setModel(new DefaultTreeModel(rootNode));
			return node;
		}

		// This always adds a new page node in sorted order. setPageAnnotations calls it only after
		// findPageNode found none.
		return addSortedNode(po, getRootNode(), sortComparator, false);

	}

	@SuppressWarnings("unused")
	private void handlePopupTrigger(MouseEvent e) {
		// A popup click on a row outside the current selection makes that row the only selection.
		// A click on a row already selected keeps the whole multi-selection.
		if (e.isPopupTrigger()) {
			TreePath tp = getPathForLocation(e.getX(), e.getY());
			TreePath[] selected = getSelectionPaths();

			if (tp != null) {
				boolean isSelected = false;
				for (int i = 0; selected != null && i < selected.length; i++) {
					// Selected rows are matched by equals on their nodes.
					if (selected[i].getLastPathComponent().equals(tp.getLastPathComponent())) {
						isSelected = true;
						break;
					}
				}

				if (!isSelected) {
					setSelectionPath(tp);
				}

			}
		}
	}

	public void refreshAnnotation(BaseAnnotation annotation, int page) {
		DefaultMutableTreeNode rootNode = getRootNode();
		if (rootNode == null) {
			return;
		}

		DefaultMutableTreeNode pageNode = null;
		for (int c = 0; c < rootNode.getChildCount(); c++) {
			pageNode = (DefaultMutableTreeNode) rootNode.getChildAt(c);
			// Uses the same 1-based page match as findPageNode.
			if (pageNode.getUserObject() instanceof Integer && ((Integer) pageNode.getUserObject()).intValue() == page + 1) {
				break;
			}
			// Reset so that pageNode is null when no page matched, rather than left at the last
			// child.
			pageNode = null;
		}

		if (pageNode != null) {
			DefaultMutableTreeNode replyNode = findAnnotationNode(pageNode, annotation);

			if (replyNode != null) {
				// The node's children are rebuilt from the annotation. nodeChanged covers the
				// node's own row, and nodeStructureChanged covers its new subtree.
				replyNode.removeAllChildren();
				AnnotationNodes.addChildNodes(replyNode);

				getTreeModel().nodeChanged(replyNode);
				getTreeModel().nodeStructureChanged(replyNode);
			}
		}

	}

	/**
	 * @param pageNode
	 * @param annotation
	 * @return the node holding the annotation, or null if there is none
	 */
	@SuppressWarnings("rawtypes")
	public DefaultMutableTreeNode findAnnotationNode(DefaultMutableTreeNode pageNode, BaseAnnotation annotation) {
		DefaultMutableTreeNode replyNode = null;
		// The annotation is matched by identity, with the given node checked first and then its
		// children depth-first. The first match in child order wins.
		if (pageNode.getUserObject() == annotation) {
			replyNode = pageNode;
		} else {
			Enumeration pageEnum = pageNode.children();
			while (pageEnum.hasMoreElements()) {
				DefaultMutableTreeNode tempReply = findAnnotationNode((DefaultMutableTreeNode) pageEnum.nextElement(), annotation);

				
				if (tempReply != null) {
					replyNode = tempReply;
					break;
				}
			}
		}
		return replyNode;
	}

	@SuppressWarnings("unchecked")
	public void setPageAnnotations(int page, List<Annotation> annotations, BaseAnnotation selectedAnnotation) {

		// If the selected annotation is not listed, the whole update is skipped and the page stays
		// as it was.
		if (selectedAnnotation != null && !AnnotationNodes.isListed(selectedAnnotation)) {
			return;
		}

		DefaultMutableTreeNode pageNode = findPageNode(page);
		List<Object> parentlst = new ArrayList<Object>();
		// Expansion is recorded before the children are removed. It is stored as annotation keys
		// rather than nodes, because the nodes are recreated below.
		collectExpandedNodes(pageNode, parentlst);
		boolean newPage = false;

		if (pageNode == null) {
			pageNode = getOrCreatePageNode(page);
			newPage = true;
		}

		// A new page starts expanded, while an existing page keeps its current state.
		boolean expanded = newPage || isExpanded(new TreePath(pageNode.getPath()));

		if (pageNode.getChildCount() > 0) {
			pageNode.removeAllChildren();
		}

		// Children are ordered by their position in the annotations list. An object the list does
		// not contain gets index -1 and sorts first.
		IndexComparator ic = new IndexComparator(annotations);

		for (int c = 0; c < annotations.size(); c++) {

			BaseAnnotation annot = (BaseAnnotation) annotations.get(c);

			if (!AnnotationNodes.isListed(annot)) {
				continue;
			}

			boolean selected = annot == selectedAnnotation;

			if (annot.isGrouped()) {
				// Only group heads are placed: annotations that are an IRT group or have no IRT
				// parent. Other grouped annotations are skipped. A group is keyed on its IRT
				// annotation when there is one, otherwise on the annotation itself.
				if (annot.isIRTGroup() || annot.getIRTAnnotation() == null) {
					CommentGroup gn = new CommentGroup(annot.getIRTAnnotation() != null ? annot.getIRTAnnotation() : annot);
					Enumeration<?> enumeration = pageNode.children();
					while (enumeration.hasMoreElements()) {
						DefaultMutableTreeNode usersubNode = ((DefaultMutableTreeNode) enumeration.nextElement());

						// An equal group already on this page takes the annotation, and gn is
						// cleared so no second group node is made.
						if (usersubNode.getUserObject() instanceof CommentGroup && ((CommentGroup) usersubNode.getUserObject()).equals(gn)) {
							DefaultMutableTreeNode masterNode = usersubNode;
							addSortedNode(annot, masterNode, ic, selected);
							gn = null;// Object is already existing (no need to
										// create new)
							break;
						}
					}

					if (gn != null) {
						DefaultMutableTreeNode newNode = addSortedNode(gn, pageNode, ic, false);
						addSortedNode(annot, newNode, ic, selected);
					}
				}
			} else {
				// Ungrouped annotations go directly under the page.
				addSortedNode(annot, pageNode, ic, selected);
			}

			
		}

		// keep the current selection so it can be restored after the reload
		Vector<AnnotationComponent> foci = (viewer == null) ? null : (Vector<AnnotationComponent>) viewer.getAnnotationManager()
				.getSelectedComponents().clone();

		// reload fires a structure change, which collapses the page's subtree. That is why
		// expansion is restored afterwards.
		getTreeModel().reload(pageNode);

		// A page left with no listed annotations is removed from the tree.
		if (pageNode.getChildCount() == 0) {
			getTreeModel().removeNodeFromParent(pageNode);
		} else if (expanded) {
			expandPath(new TreePath(pageNode.getPath()));
			if (parentlst.size() > 0) {
				expandNodes(pageNode, parentlst);
			}
		}

		if (foci != null) {
			// The selection copy was taken before the reload. Components whose annotation has
			// since been deleted are not reselected.
			for (AnnotationComponent ac : foci) {
				if (!ac.getAnnotation().isDeleted()) {
					viewer.getAnnotationManager().addComponentToSelection(ac);
				}
			}
		}

	}

	

	private void expandNodes(DefaultMutableTreeNode parent, List<Object> nodes) {
		for (int k = 0; k < parent.getChildCount(); k++) {
			// Recurses only into non-leaf children whose annotation key was recorded as expanded.
			if (!parent.getChildAt(k).isLeaf() && nodes.contains(getNodeObject((DefaultMutableTreeNode) parent.getChildAt(k)))) {
				expandNode(parent.getChildAt(k));
				expandNodes((DefaultMutableTreeNode) parent.getChildAt(k), nodes);
			}
		}
	}

	private void collectExpandedNodes(DefaultMutableTreeNode parent, List<Object> nodes) {
		if (parent != null) {
			for (int k = 0; k < parent.getChildCount(); k++) {
				// A collapsed child is neither recorded nor searched, so deeper nodes under it are
				// never collected.
				if (isExpanded(new TreePath(((DefaultMutableTreeNode) parent.getChildAt(k)).getPath()))) {

					nodes.add(getNodeObject((DefaultMutableTreeNode) parent.getChildAt(k)));

					collectExpandedNodes((DefaultMutableTreeNode) parent.getChildAt(k), nodes);
				}
			}
		}
	}

	private Object getNodeObject(DefaultMutableTreeNode node) {
		// A group maps to its annotation, so a group node and its master annotation node share the
		// same key. Any other node maps to null.
		if (node.getUserObject() instanceof BaseAnnotation) {
			return (BaseAnnotation) node.getUserObject();
		} else if (node.getUserObject() instanceof CommentGroup) {
			return ((CommentGroup) node.getUserObject()).getAnnotation();
		} else if (node.getUserObject() instanceof CommentItem) {
			return ((CommentItem) node.getUserObject()).getAnnotation();
		}
		return null;
	}

	public void setViewer(PDFViewerBean viewer2) {
		this.viewer = viewer2;

	}

	protected static class IndexComparator implements Comparator<Object> {

		private List<?> list;

		IndexComparator(List<?> l) {
			list = l;
		}

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Object o1, Object o2) {
			// Each compare calls indexOf up to four times, and each call is a linear scan of the
			// list.
			if (list.indexOf(o1) < list.indexOf(o2)) {
				return -1;
			} else if (list.indexOf(o1) > list.indexOf(o2)) {
				return 1;
			}
			return 0;
		}
	}

	protected static class IntegerComparator implements Comparator<Integer> {

		/**
		 * @see java.util.Comparator#compare(java.lang.Object,
		 *      java.lang.Object)
		 */
		@Override
		public int compare(Integer o1, Integer o2) {
			// Natural Integer order; a null page number throws.
			return o1.compareTo(o2);
		}
	}

	@Override
	public boolean isPathEditable(TreePath path) {

		Object n = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();

		// Only rows three levels deep can be edited: root, page, and a top-level annotation or
		// group. Deeper rows are never editable, and a viewer must be set.
		if (viewer != null && path.getPathCount() == 3 && (n instanceof BaseAnnotation || n instanceof CommentGroup)) {

			if (!PermissionChecks.checkModifyAnnots(viewer.getDocument())) {
				return false;
			}

			BaseAnnotation a = (n instanceof BaseAnnotation) ? (BaseAnnotation) n : ((CommentGroup) n).getAnnotation();
			// Editing also needs permission to modify annotations and an annotation that is not
			// locked, content-locked, read-only or a dimension annotation.
			if (!a.isLocked() && !a.isLockedContents() && !a.isReadOnly() && !isDimensionAnnotation(a)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isDimensionAnnotation(BaseAnnotation a) {
		// Only Line, Polyline and Polygon can be dimension annotations, decided by their intent.
		// Any other type gives false.
		return a instanceof Line ? ((Line)a).isIntentDimension() : a instanceof Polyline ? ((Polyline)a).isIntentDimension() : a instanceof Polygon ? ((Polygon)a).isIntentDimension() : false;
	}
}
