/*
 * Inserts a child node into a parent at a fixed index on redo and removes it on undo. Each time it
 * notifies the JTree's DefaultTreeModel and scrolls the node into view. Both methods cast the
 * tree's model to DefaultTreeModel.
 */
package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.undo.UndoRecord;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/***
 * Undo/Redo record that captures a tree node insert operation and supports both undo and redo operations.
 * 
 *
 */
public class TreeNodeInsertEdit extends UndoRecord {
	private final MutableTreeNode parentNode; 
	private final MutableTreeNode childNode; 
	private final int childIndex;
	private final JTree tree;
	
	public TreeNodeInsertEdit(MutableTreeNode parentNode, MutableTreeNode childNode, int childIndex, JTree tree) {
		this.parentNode = parentNode;
		this.childNode = childNode;
		this.childIndex = childIndex;
		this.tree = tree;
	}
	
	/***
	 * Redo the node insert operation
	 * 
	 * @throws PDFException
	 * 
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#redo()
	 */
	@Override
	public void redo() throws PDFException {
		// The node is inserted before nodesWereInserted is called, because that call reports a
		// child that is already present at childIndex.
		parentNode.insert(childNode, childIndex);
		((DefaultTreeModel) tree.getModel()).nodesWereInserted(parentNode, new int [] {childIndex});
		TreeNode[] paths = ((DefaultTreeModel) tree.getModel()).getPathToRoot(childNode);
		TreePath path = new TreePath(paths);
		tree.scrollPathToVisible(path);
	}

	/***
	 * Undo the node insert operation
	 * 
	 * @throws PDFException
	 * 
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#undo()
	 */
	@Override
	public void undo() throws PDFException {
		// The path is built while the node is still attached; after removal, getPathToRoot would
		// no longer reach the tree's root.
		TreeNode[] paths = ((DefaultTreeModel) tree.getModel()).getPathToRoot(childNode);
		TreePath path = new TreePath(paths);
		tree.scrollPathToVisible(path);
		
		// The current position is read rather than reusing childIndex, so nodesWereRemoved gets
		// the index the node really holds at this moment.
		int index = parentNode.getIndex(childNode);
		parentNode.remove(childNode);
		((DefaultTreeModel) tree.getModel()).nodesWereRemoved(parentNode, new int[] {index}, new Object [] {childNode});
	}
}
