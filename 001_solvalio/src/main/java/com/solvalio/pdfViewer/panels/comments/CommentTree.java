package com.solvalio.pdfViewer.panels.comments;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.callout.AbstractAnnotation;
import com.solvalio.pdf.annotations.callout.PopupAnnotation;
import com.solvalio.pdf.annotations.callout.StrikeOutAnnotation;
import com.solvalio.pdf.annotations.callout.WidgetAnnotation;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.ProgressMonitor;
import com.solvalio.pdf.widgets.PrintableTree;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * CommentTree
 * 
 * This class is responsible for displaying the Annotations in tree form in the Comments Panel.
 * Pressing the mouse on a row selects that row.
 *
 */
public class CommentTree extends PrintableTree implements MouseListener, ComponentListener {
	
	/**
	 * CommentPositionComparator
	 *  
	 * Sorts annotations by first y position and then x position.
	 *
	 */
	protected static class CommentPositionComparator implements Comparator {

		/**
		 * Objects that are not both annotations always sort before the other, so mixed lists get
		 * no consistent order.
		 */
		public int compare(Object a, Object b) {
			if (a instanceof AbstractAnnotation && b instanceof AbstractAnnotation) {
				return compareByPosition((AbstractAnnotation) a, (AbstractAnnotation) b);
			} else {
				return -1;
			}
		}

		/**
		 * Ties break by x, and an exact tie of both y and x returns 0.
		 */
		public static int compareByPosition(AbstractAnnotation a1, AbstractAnnotation a2) {
			// An annotation with no component, or a null one, is placed first; two such annotations
			// compare as equal.
			boolean noPos1 = a1 == null || a1.getComponent() == null;
			boolean noPos2 = a2 == null || a2.getComponent() == null;
			if (noPos1 || noPos2) {
				return noPos1 == noPos2 ? 0 : (noPos1 ? -1 : 1);
			}
			// a1 comes first if it is higher on the page, or at the same height and farther left
			int byY = Double.compare(a1.getComponent().getBounds().getY(), a2.getComponent().getBounds().getY());
			if (byY != 0) {
				return byY;
			}
			return Double.compare(a1.getComponent().getBounds().getX(), a2.getComponent().getBounds().getX());
		}

	}
	
	/**
	 * PageNumberComparator
	 * The class is responsible for sorting Integers in ascending order
	 *
	 */
	protected static class PageNumberComparator implements Comparator {
		/**
		 * Non-Integer user objects always compare as less, so insertSorted places a page number
		 * before the first such child.
		 */
		public int compare(Object a, Object b) {
			if (a instanceof Integer && b instanceof Integer) {
				return ((Integer) a).compareTo((Integer) b);
			} else {
				return -1;
			}
		}
	}

	// Compare by x and y position
	private CommentPositionComparator positionComparator = new CommentPositionComparator();

	// Compare by page number (ascending)
	private PageNumberComparator pageComparator = new PageNumberComparator();

	public CommentTree() {
		super();
		// A row height of 0 lets each row take its renderer's preferred height, which varies with
		// comment text.
		setRowHeight(0);
		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new CommentTreeCellRenderer(new CommentCellComponent()));
		// Only one node can be selected at a time; CommentSearchPanel relies on a single selection
		// path.
		selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		addMouseListener(this);
		addComponentListener(this);
	}

	/**
	 * paint
	 * Paint 'No Comments' when the tree has no comments
	 */
	public void paint(Graphics g) {
		// The empty-tree message is drawn after the normal paint so it sits on top of the blank
		// tree, one font height down from the top.
		super.paint(g);
		if (isEmpty()) {
			g.setColor(PdfUtil.MESSAGE_COLOR);
			g.drawString(LocaleStrings.bundle.getString("NoComments"), 5, g.getFontMetrics().getHeight());
		}
	}

	/**
	 * isEmpty
	 * 
	 * Checks if the tree is empty, that is if it has no model or no page nodes.
	 */
	public boolean isEmpty() {
		// A model with a root but no page nodes also counts as empty, which is the state clearTree
		// leaves.
		if (getRootNode() != null) {
			if (getRootNode().getChildCount() <= 0){
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Only annotation rows are editable; page-number rows and reply rows are not.
	 */
	public boolean isPathEditable(TreePath path) {
		if (path.getLastPathComponent() != null &&
				path.getLastPathComponent() instanceof AbstractAnnotation) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * findPageNode
	 * Finds and returns the tree node which represents the page with the given zero-based index
	 */
	private DefaultMutableTreeNode findPageNode(int pageNumber) {
		// Page nodes store the page as a one-based Integer, so zero-based index 0 matches a node
		// holding 1.
		DefaultTreeModel model = getTreeModel();
		if (model != null) {
			for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) model.getChild(model.getRoot(), i);
				if (node.getUserObject() instanceof Integer &&
						((Integer) node.getUserObject()).intValue() == pageNumber + 1) {
					return node;
				}
			}
		}

		return null;
	}

	/**
	 * isShownAsComment
	 * Determines if a PDF Annotation is a comment by examining the various annotation types
	 */
	private boolean isShownAsComment(AbstractAnnotation a) {
		
		// A null annotation is never shown.
		if (a == null){
			return false;
		}
		
		// StrikeOutText edits are not shown in the comments panel
		if (a instanceof StrikeOutAnnotation) {
			StrikeOutAnnotation textAnnot = (StrikeOutAnnotation) a;
			
			// StrikeOut annotations marked with the text-edit intent are left out of the panel.
			if (textAnnot.getIntent().equals("StrikeOutTextEdit")) {
				return false;
			}
		}
		
		// Hidden, invisible, popup and widget annotations are never listed.
		return (!a.isHidden() && !a.isInvisible() && !(a instanceof PopupAnnotation) && !(a instanceof WidgetAnnotation));
	}

	/**
	 * loadAnnotations
	 * 
	 * Creates nodes of each page and adds it to the comments tab in the comments panel
	 * We only add the comment nodes if they satisfy isShownAsComment
	 * A page node is only added if the page has at least one comment
	 */
	public void loadAnnotations(IPDFDocument pdfDocument, ProgressMonitor progress) {
		if (progress != null) {
			// The progress bar is reset before the page loop so it starts at 0 percent.
			progress.setProgress(0, "Loading annotations...");
		}

		/* Create the root tree node. */
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();

		/* Create all the annotation nodes. */
		for (int pg = 0; pg < pdfDocument.getPageCount(); pg++) {
			if (progress != null) {
				// Progress is the share of pages done, counting the current page; with 4 pages,
				// page index 1 reports 50.
				progress.setProgress((int) (100 * (pg + 1) / pdfDocument.getPageCount()));
			}

			IPDFPage page = pdfDocument.getIPage(pg);

			try {
				// A PDFException for one page skips only that page; the rest still load.
				Vector annotations = page.getAnnotations();

				if (annotations == null || annotations.size() < 1) {
					/* This page has no annotations. Skip it. */
					continue;
				}
				
				Vector comments = new Vector();
				for (int j = 0; j < annotations.size(); j++) {
					AbstractAnnotation a = (AbstractAnnotation) annotations.get(j);
					
					if (isShownAsComment(a)) {
						comments.add(a);
					}
				}
				
				// Comments on each page are shown top to bottom, then left to right.
				Collections.sort(comments, new CommentPositionComparator());
				
				// The page node holds the one-based page number, matching findPageNode and
				// getOrCreatePageNode.
				DefaultMutableTreeNode pageNode = new DefaultMutableTreeNode(new Integer(pg + 1));

				for (int j = 0; j < comments.size(); j++) {
					AbstractAnnotation a = (AbstractAnnotation) comments.get(j);
									
					if (!a.isHidden() && !a.isInvisible() && !(a instanceof PopupAnnotation) && !(a instanceof WidgetAnnotation)) {
						DefaultMutableTreeNode annotationNode = new DefaultMutableTreeNode(a);
						addReplyNodes(annotationNode);
						pageNode.add(annotationNode);
					}
				}

				// Pages with no shown comments get no node, so isEmpty is true for a document
				// without comments.
				if (pageNode.getChildCount() >= 1) {
					root.add(pageNode);
				}
				
			} catch (PDFException e) {
				if (LicenseValidator.isDebugMode())
					e.printStackTrace();
			}
		}

		/* Add the tree nodes to the tree object. */
		DefaultTreeModel model = new DefaultTreeModel(root);
		// Setting a new model replaces the whole tree in one step instead of adding nodes one at a
		// time.
		setModel(model);

		/* and display the tree object. */
		if (progress == null) {
			expandAll();
		}
	}
	

	/**
	 * addReplyNodes
	 * 
	 * Adds the replies of an annotation to the comment tree
	 */
	private void addReplyNodes(DefaultMutableTreeNode originAnnotationNode) {
		// The replies map is keyed by relation name; each value holds the reply annotations for
		// that relation.
		TreeMap replies = ((AbstractAnnotation) originAnnotationNode.getUserObject()).getRepliesMap();

		if(replies != null) {
			Iterator<String> it = replies.keySet().iterator();

			while (it.hasNext()) {

				String relation = it.next();

				// Marked replies are not shown in this tree
				if (relation != null && !relation.equals("Marked")) {
					Vector replyAnnotations = (Vector) replies.get(relation);

					for (int i = 0; i < replyAnnotations.size(); i++) {
						originAnnotationNode.add(new DefaultMutableTreeNode(new ReplyEntry((AbstractAnnotation)replyAnnotations.get(i))));
					}
				}

			}
		}

	}

	/**
	 * getRootNode
	 * 
	 * Returns the root node of the JTree
	 */
	private DefaultMutableTreeNode getRootNode() {
		DefaultTreeModel model = getTreeModel();

		if (model != null) {
			return (DefaultMutableTreeNode) model.getRoot();
		} else {
			return null;
		}
	}

	/**
	 * getTreeModel
	 * @return the tree model of the root comment node
	 */
	private DefaultTreeModel getTreeModel() {
		// The cast fails if a model other than DefaultTreeModel has been set on this tree.
		return (DefaultTreeModel) getModel();
	}

	/**
	 * clearTree
	 * Reinitializes the tree to an empty tree with a new root node.
	 */
	public void clearTree() {
		// An empty root keeps a model in place, so later addAnnotation calls still work.
		setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
	}

	/**
	 * insertSorted
	 * 
	 * Inserts a tree node object in sorted order
	 */
	private DefaultMutableTreeNode insertSorted(Object userObject, DefaultMutableTreeNode parentNode, Comparator comparator, boolean scrollToNewNode) {
		// Replies are attached before the node is inserted, so the model reports the node together
		// with its children.
		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(userObject);

		if (userObject instanceof AbstractAnnotation) {
			addReplyNodes(newNode);
		}

		for (int i = 0; i < parentNode.getChildCount(); i++) {
			// The new node goes before the first child it compares less than or equal to, so it is
			// placed ahead of equal entries.
			if (comparator.compare(userObject, ((DefaultMutableTreeNode) parentNode.getChildAt(i)).getUserObject()) <= 0) {
				// Inserting through the model, not the node, fires the events that update the
				// visible tree.
				getTreeModel().insertNodeInto(newNode, parentNode, i);
				if (scrollToNewNode) {
					scrollPathToVisible(new TreePath(newNode.getPath()));
				}
				return newNode;
			}
		}

		// If no existing child sorts after the new object, it is appended at the end.
		getTreeModel().insertNodeInto(newNode, parentNode, parentNode.getChildCount());
		if (scrollToNewNode) {
			scrollPathToVisible(new TreePath(newNode.getPath()));
		}

		return newNode;
	}

	/**
	 * addAnnotation
	 * 
	 * Adds a comment to the JTree Comment Panel.
	 * If the tree has no node yet for the annotation's page, then this function creates a new node
	 * for that particular page. If the page node does already exist inside the JTree, the annotation is added to it
	 * If a is not visible as a comment then it will not be added to the tree
	 */
	public boolean addAnnotation(AbstractAnnotation a, int pageNumber) {
		// Returns false without changes when the annotation is not shown as a comment or there is
		// no model.
		if (isShownAsComment(a) && getTreeModel() != null) {
			DefaultMutableTreeNode pageNode = findPageNode(pageNumber);

			if (pageNode == null) {
				pageNode = getOrCreatePageNode(pageNumber);
				insertSorted(a, pageNode, positionComparator, true);
				// A page node created here is expanded so its first comment is visible at once.
				expandPath(new TreePath(pageNode.getPath()));
			} else {
				insertSorted(a, pageNode, positionComparator, true);
			}
			
			return true;			
		}
		
		return false;

	}

	/**
	 * removeAnnotation
	 * 
	 * Finds and removes the tree node of an annotation in the JTree comment panel. If the page node
	 * has no comments left afterwards, removePage is called to remove that page node.
	 */
	public void removeAnnotation(AbstractAnnotation a, int pageNumber) {
		DefaultMutableTreeNode pageNode = findPageNode(pageNumber);

		if (pageNode != null && getTreeModel() != null) {

			for (int i = 0; i < pageNode.getChildCount(); i++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) pageNode.getChildAt(i);

				// Matches by identity, not equals.
				if(node.getUserObject() == a) {
					getTreeModel().removeNodeFromParent(node);
					// When the last comment goes, the page node is removed too, so no empty page
					// rows remain.
					if(pageNode.getChildCount() == 0)
						removePage(pageNumber);
				}
			}

		}
		
		
	}

	/**
	 * removePage
	 * 
	 * Finds and removes the page node corresponding to a page in the JTree Comment panel
	 */
	public void removePage(int pageNumber) {
		DefaultTreeModel model = getTreeModel();

		if (model != null) {
			DefaultMutableTreeNode pageNode = findPageNode(pageNumber);

			if (pageNode != null && model != null) {
				model.removeNodeFromParent(pageNode);
			}
		}
	}

	/**
	 * getOrCreatePageNode
	 * 
	 * Creates a new node for the given page, with the tree node object = page number.
	 * If the tree has no page nodes yet, a new model is created holding only this node,
	 * otherwise the node is inserted in page order.
	 */
	private DefaultMutableTreeNode getOrCreatePageNode(int pageNumber) {

		if (getTreeModel() != null) {
			// Page nodes store the one-based page number.
			Integer pn = new Integer(pageNumber + 1);
			DefaultMutableTreeNode root = getRootNode();

			// With no page nodes yet, a fresh root and model are set rather than inserting into
			// the old root.
			if (root == null || root.getChildCount() < 1) {
				root = new DefaultMutableTreeNode();
				DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(pn);
				root.add(newNode);

				TreeModel model = new DefaultTreeModel(root);
				setModel(model);
				return newNode;
			} else {
				// Pages are inserted in ascending page-number order without scrolling to them.
				return insertSorted(pn, getRootNode(), pageComparator, false);
			}
		} else {
			return null;
		}
	}

	public void mouseClicked(MouseEvent e) {

	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {		
		Point loc = e.getPoint();	
		// A press outside any row gives a null path, which clears the selection.
		setSelectionPath(getPathForLocation(loc.x, loc.y));
	}

	public void mouseReleased(MouseEvent e) {
	}

	
	/**
	 * refreshAnnotation
	 * 
	 * Removes all the child nodes of the particular comment, then calls addReplyNodes to re-fill the children nodes.
	 */
	public void refreshAnnotation(AbstractAnnotation a, int pageNumber) {
		DefaultMutableTreeNode rootNode = getRootNode();
		DefaultMutableTreeNode pageNode = null;
		if (rootNode != null) {			
			for (int i = 0; i < rootNode.getChildCount(); i++) {
				pageNode = (DefaultMutableTreeNode) rootNode.getChildAt(i);
				// The loop leaves pageNode set only when the page is found; otherwise it is reset
				// to null at the end of each pass.
				if (pageNode.getUserObject() instanceof Integer && ((Integer) pageNode.getUserObject()).intValue() == pageNumber + 1) {					
					break;
				}	
				pageNode = null;
			}
			
			if(pageNode != null){
				for (int i = 0; i < pageNode.getChildCount(); i++) {
					if(((DefaultMutableTreeNode)pageNode.getChildAt(i)).getUserObject() == a){												
						DefaultMutableTreeNode annNode = ((DefaultMutableTreeNode)pageNode.getChildAt(i));
						// Old reply nodes are dropped and rebuilt from the annotation's current
						// replies map.
						annNode.removeAllChildren();
						addReplyNodes(annNode);	
						getTreeModel().nodeChanged(annNode);
						// A structure change is needed because the node's children were replaced,
						// not only its label.
						getTreeModel().nodeStructureChanged(annNode);
						return;
					}					
				}				
			}
		}					
	}

	public void componentHidden(ComponentEvent e) {
				
	}

	public void componentMoved(ComponentEvent e) {
				
	}

	// Forces the variable row heights to be recomputed for the new width
	public void componentResized(ComponentEvent e) {
		// Changing the row height away from 0 and back makes the tree drop its cached row sizes,
		// so text-wrapped rows are measured again at the new width.
		setRowHeight(1);
		setRowHeight(0);
	}

	public void componentShown(ComponentEvent e) {	
				
	}
}
