/*
 * Keeps the comments panel's tree in step with a document. setDocument rebuilds every page, and
 * later edits go through refreshPage, which discards a page's node and builds it anew, and
 * removePage, which also renumbers the pages after it. Page nodes are found by their 1-based page
 * number, so the numbers in the tree must stay equal to the document's page indices plus one.
 * Printing goes through the BookmarkTree base.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.PopupAnnotation;
import com.solvalio.pdf.dialogs.PageLabelListener;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.BookmarkTree;
import com.solvalio.util.DebugLog;

import java.awt.print.PageFormat;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree of the comments panel. Under its hidden root, one node a page that has comments (its
 * user object the 1-based page number), in page order; under a page, its comments in the order
 * of the page: an annotation node, or for a reply thread a CommentGroup node holding the first
 * annotation of the thread and then its replies. Rows are drawn by a CommentRowRenderer around a
 * CommentTreeRenderer.
 */
@SuppressWarnings("serial")
public class CommentTree extends BookmarkTree {
	/**
	 * Returned by getDocument; the nodes hold annotation objects, not the document.
	 */
	private IPDFDocument document;
	/**
	 * Told of page removals by removePage; when null, nobody is told.
	 */
	private PageLabelListener pageLabelListener;

	public CommentTree() {
		super(new DefaultTreeModel(new DefaultMutableTreeNode()));
		setRootVisible(false);
		setShowsRootHandles(true);
		// Rows take their heights from the renderer, as comments wrap over several lines.
		setCellRenderer(new CommentRowRenderer(new CommentTreeRenderer()));
		setRowHeight(0);
	}

	private DefaultTreeModel treeModel() {
		return (DefaultTreeModel) getModel();
	}

	private DefaultMutableTreeNode rootNode() {
		return (DefaultMutableTreeNode) treeModel().getRoot();
	}

	/**
	 * Shows the comments of a document, all pages read afresh; null empties the tree.
	 * 
	 * @param labels told when a page leaves the tree
	 */
	public void setDocument(IPDFDocument doc, PageLabelListener labels) {
		document = doc;
		pageLabelListener = labels;
		// Clearing first also means refreshPage finds no old node for any page and inserts each
		// one fresh.
		clearComments();
		if (doc == null)
			return;
		for (int i = 0; i < doc.getPageCount(); i++) {
			IPDFPage page = doc.getIPage(i);
			try {
				// Passing no added annotation means nothing is selected while loading, and every
				// page node stays collapsed.
				refreshPage(i, page.getAnnotations(), null);
			} catch (Exception e) {
				// A page whose annotations cannot be read shows no comments.
				DebugLog.log(e);
			}
		}
	}

	/**
	 * Removes every comment.
	 */
	public void clearComments() {
		rootNode().removeAllChildren();
		treeModel().reload();
	}

	/**
	 * Rebuilds the node of a page from its annotations. A page left without comments loses its
	 * node. When added is given, its node is selected and shown.
	 */
	public void refreshPage(int pageIndex, List<Annotation> annotations, BaseAnnotation added) {
		DefaultMutableTreeNode pageNode = findPageNode(pageIndex);
		// The expansion state must be read before the node is removed, because a removed node's
		// path no longer counts as expanded; it is restored on the new node below.
		boolean wasExpanded = pageNode != null && isExpanded(new TreePath(pageNode.getPath()));
		if (pageNode != null)
			treeModel().removeNodeFromParent(pageNode);

		pageNode = new DefaultMutableTreeNode(Integer.valueOf(pageIndex + 1));
		DefaultMutableTreeNode addedNode = null;
		// Null annotations give an empty page node, which the check below discards, so this also
		// takes the page out of the tree.
		if (annotations != null) {
			for (int i = 0; i < annotations.size(); i++) {
				if (!isComment(annotations.get(i)))
					continue;
				BaseAnnotation annot = (BaseAnnotation) annotations.get(i);
				// Replies are shown in the thread of the annotation they answer.
				if (annot.getIRTAnnotation() != null)
					continue;

				// Each thread becomes one group node whose children are the thread's annotations
				// in the group's order. The node for the added annotation is remembered so that it
				// can be selected.
				if (annot.isThreaded()) {
					CommentGroup group = new CommentGroup(annot);
					DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(group);
					List<BaseAnnotation> thread = group.getAnnotations();
					for (int j = 0; j < thread.size(); j++) {
						DefaultMutableTreeNode node = new DefaultMutableTreeNode(thread.get(j));
						groupNode.add(node);
						if (thread.get(j) == added)
							addedNode = node;
					}
					pageNode.add(groupNode);
				} else {
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(annot);
					pageNode.add(node);
					if (annot == added)
						addedNode = node;
				}
			}
		}

		// The old node has already been removed, so returning here leaves the page out of the
		// tree.
		if (pageNode.getChildCount() == 0)
			return;

		// Page nodes stay in page order.
		DefaultMutableTreeNode root = rootNode();
		int at = 0;
		// Finds the first page numbered at least this one. With pages 2 and 5 present, refreshing
		// index 3 (page 4) stops at position 1 and lands between them.
		while (at < root.getChildCount() && pageNumber((DefaultMutableTreeNode) root.getChildAt(at)) < pageIndex + 1)
			at++;
		treeModel().insertNodeInto(pageNode, root, at);
		// The hidden root was a leaf when the tree was made, so it is not expanded by itself, and
		// its pages show only while it is.
		expandPath(new TreePath(root.getPath()));

		// A newly added comment opens its page even if the page was closed, so the selection made
		// below can be seen.
		if (wasExpanded || added != null)
			expandPath(new TreePath(pageNode.getPath()));
		if (addedNode != null) {
			TreePath path = new TreePath(addedNode.getPath());
			setSelectionPath(path);
			scrollPathToVisible(path);
		}
	}

	/**
	 * Takes a deleted page out: its node goes and the pages after it move up by one.
	 */
	public void removePage(int pageIndex) {
		DefaultMutableTreeNode pageNode = findPageNode(pageIndex);
		if (pageNode != null)
			treeModel().removeNodeFromParent(pageNode);

		DefaultMutableTreeNode root = rootNode();
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
			int number = pageNumber(node);
			// Pages after the removed one move up by one: deleting index 1 (page 2) turns page 3
			// into 2 and page 7 into 6. nodeChanged makes the tree repaint the new numbers.
			if (number > pageIndex + 1) {
				node.setUserObject(Integer.valueOf(number - 1));
				treeModel().nodeChanged(node);
			}
		}

		if (pageLabelListener != null)
			pageLabelListener.pageRemoved(pageIndex);
	}

	/**
	 * Prints the tree as it is shown, on pages of the given orientation (PageFormat.PORTRAIT or
	 * LANDSCAPE; any other value prints portrait).
	 */
	public void printTree(int orientation) {
		printWithOrientation(orientation == PageFormat.LANDSCAPE ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
	}

	public IPDFDocument getDocument() {
		return document;
	}

	/**
	 * Comments are the annotations a reader writes: not form fields and not the pop-up windows
	 * that show other annotations' text.
	 */
	private static boolean isComment(Annotation annotation) {
		return annotation instanceof BaseAnnotation && !(annotation instanceof FormWidget) && !(annotation instanceof PopupAnnotation);
	}

	private DefaultMutableTreeNode findPageNode(int pageIndex) {
		DefaultMutableTreeNode root = rootNode();
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
			if (pageNumber(node) == pageIndex + 1)
				return node;
		}
		return null;
	}

	private static int pageNumber(DefaultMutableTreeNode pageNode) {
		Object o = pageNode.getUserObject();
		// A node without an Integer counts as page 0, which no 0-based index matches and which
		// sorts before every real page.
		return o instanceof Integer ? ((Integer) o).intValue() : 0;
	}
}
