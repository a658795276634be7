/*
 * Removes a node from its parent on redo and puts it back on undo. Redo notes the node's position
 * and undo reinserts it there. Each step notifies the JTree's DefaultTreeModel and scrolls the
 * node into view.
 */
package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.undo.UndoRecord;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeNodeRemoveEdit extends UndoRecord {

	private final MutableTreeNode parentNode; 
	private final MutableTreeNode node; 
	/**
	 * Set by each redo from the node's position at that moment, and holds 0 before any redo has
	 * run.
	 */
	private int index;
	private final JTree tree;

	public TreeNodeRemoveEdit(MutableTreeNode parentNode, MutableTreeNode node, JTree tree) {
		this.parentNode = parentNode;
		this.node = node;
		this.tree = tree;
	}
	
	@Override
	public void redo() throws PDFException {
		// The path is built and scrolled to before removal, while the node can still reach the
		// root.
		TreeNode[] paths = ((DefaultTreeModel) tree.getModel()).getPathToRoot(node);
		TreePath path = new TreePath(paths);
		tree.scrollPathToVisible(path);
		
		index = parentNode.getIndex(node); 
		parentNode.remove(node);
		
		((DefaultTreeModel) tree.getModel()).nodesWereRemoved(parentNode, new int[] {index}, new Object [] {node});
	}

	@Override
	public void undo() throws PDFException {
		// Reinserts at the index taken by the latest redo; a node removed as third child (index 2)
		// goes back to index 2.
		parentNode.insert(node, index);
		
		((DefaultTreeModel) tree.getModel()).nodesWereInserted(parentNode, new int [] {index});
		TreeNode[] paths = ((DefaultTreeModel) tree.getModel()).getPathToRoot(node);
		TreePath path = new TreePath(paths);
		tree.scrollPathToVisible(path);
	}

}
