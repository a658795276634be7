/*
 * Adds to JTree the expanding helpers the side panels share, and leaves emptiness and clearing to
 * each subclass.
 */
package com.solvalio.pdf.comment;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree shown in a side panel of the viewer: it tells whether it holds anything to show, opens
 * its nodes, and can be emptied.
 */
public abstract class BaseTree extends JTree {
	private static final long serialVersionUID = 1L;

	public BaseTree(TreeModel model) {
		super(model);
	}

	/**
	 * @return true when the tree holds nothing to show
	 */
	public abstract boolean isEmpty();

	/**
	 * Expands every row of the tree, the rows that expanding uncovers included.
	 */
	public void expandAll() {
		// getRowCount is read on every pass, so rows that expanding adds below are reached later
		// in the same loop.
		for (int row = 0; row < getRowCount(); row++) {
			expandRow(row);
		}
	}

	/**
	 * Expands the row of a node of the tree's model.
	 */
	public void expandNode(TreeNode node) {
		// The node must be a DefaultMutableTreeNode; its path runs from the model's root.
		expandPath(new TreePath(((DefaultMutableTreeNode) node).getPath()));
	}

	/**
	 * Removes everything from the tree.
	 */
	public abstract void clear();
}
