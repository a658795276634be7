/*
 * Inserts a child node at a fixed index as an undoable edit and reports each change to the tree's
 * DefaultTreeModel. Redo inserts the node and scrolls to it. Undo scrolls to it, then removes it
 * and reports the index it had at that time.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.undo.BaseEdit;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeNodeInsertion extends BaseEdit{
	
	private final MutableTreeNode parentNode;
	private final MutableTreeNode childNode;
	private final int childIndex;
	private final JTree tree;
		
	public TreeNodeInsertion(MutableTreeNode parentNode, MutableTreeNode childNode, int childIndex, JTree tree) {
		this.parentNode = parentNode;
		this.childNode = childNode;
		this.childIndex = childIndex;
		this.tree = tree;
	}

	@Override
	public void redoEdit() throws PDFException {
		parentNode.insert(childNode, childIndex);
		
		((DefaultTreeModel) tree.getModel()).nodesWereInserted(parentNode, new int[] { childIndex });
		
		TreeNode[] path = ((DefaultTreeModel) tree.getModel()).getPathToRoot(childNode);
		TreePath tpath = new TreePath(path);
		tree.scrollPathToVisible(tpath);
	}

	@Override
	public void undoEdit() throws PDFException {
		// The path is built while the node is still attached, since getPathToRoot follows parents.
		TreeNode[] path = ((DefaultTreeModel) tree.getModel()).getPathToRoot(childNode);
		TreePath tpath = new TreePath(path);
		tree.scrollPathToVisible(tpath);
		
		// Read from the parent at removal time, so it can differ from childIndex if siblings
		// before the node were added or removed.
		int index = parentNode.getIndex(childNode);
		parentNode.remove(childNode);
		
		((DefaultTreeModel) tree.getModel()).nodesWereRemoved(parentNode, new int[] { index }, new Object[] { childNode });
	}

}
