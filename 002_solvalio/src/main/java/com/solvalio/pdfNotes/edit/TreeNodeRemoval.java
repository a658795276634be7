/*
 * Removes a child node from its parent as an undoable edit and reports each change to the tree's
 * DefaultTreeModel. Redo scrolls to the node, notes its index and removes it. Undo puts it back at
 * that index and scrolls to it.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.undo.BaseEdit;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeNodeRemoval extends BaseEdit {
	
	private final MutableTreeNode parentNode;
	private final MutableTreeNode childNode;
	/**
	 * Set by redo and read by undo, so the node returns to the position it had when it was
	 * removed.
	 */
	private int childIndex;
	private final JTree tree;
		
	public TreeNodeRemoval (MutableTreeNode parentNode, MutableTreeNode childNode, JTree tree) {
		this.parentNode = parentNode;
		this.childNode = childNode;
		this.tree = tree;
	}

	@Override
	public void redoEdit() throws PDFException {
		// Scrolling happens before removal, while the node still has a path to the root.
		TreeNode[] path = ((DefaultTreeModel) tree.getModel()).getPathToRoot(childNode);
		TreePath tpath = new TreePath(path);
		tree.scrollPathToVisible(tpath);
		
		childIndex = parentNode.getIndex(childNode);
		parentNode.remove(childNode);
		
		((DefaultTreeModel) tree.getModel()).nodesWereRemoved(parentNode, new int[] { childIndex }, new Object[] { childNode });
	}

	@Override
	public void undoEdit() throws PDFException {
		parentNode.insert(childNode, childIndex);
		
		((DefaultTreeModel) tree.getModel()).nodesWereInserted(parentNode, new int[] { childIndex });
		
		TreeNode[] path = ((DefaultTreeModel) tree.getModel()).getPathToRoot(childNode);
		TreePath tpath = new TreePath(path);
		tree.scrollPathToVisible(tpath);
	}

}
