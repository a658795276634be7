/*
 * Moves a tree node between parents through the JTree's model, which must be a DefaultTreeModel
 * since it is cast. Each move removes the node, reports the removal, inserts the node, reports the
 * insertion and scrolls to it. Redo records the node's index in the source parent before moving
 * it, and undo uses that index to put it back.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.undo.BaseEdit;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Moves a node of a tree from one parent to another (or within one parent), as a drag and drop
 * does; undo puts it back where it was.
 */
public class MoveNodeEdit extends BaseEdit {
	private final JTree tree;
	private final MutableTreeNode sourceParent;
	private final MutableTreeNode destinationParent;
	private final MutableTreeNode node;
	private final int destinationIndex;
	private int sourceIndex;

	/**
	 * @param destinationIndex
	 *            the index of the node under destinationParent once it was taken from sourceParent
	 */
	public MoveNodeEdit(JTree tree, MutableTreeNode sourceParent, MutableTreeNode destinationParent, MutableTreeNode node, int destinationIndex) {
		this.tree = tree;
		this.sourceParent = sourceParent;
		this.destinationParent = destinationParent;
		this.node = node;
		this.destinationIndex = destinationIndex;
	}

	@Override
	public void redoEdit() throws PDFException {
		// The old position is read on every redo, for undo to put the node back there.
		sourceIndex = sourceParent.getIndex(node);
		move(sourceParent, sourceIndex, destinationParent, destinationIndex);
	}

	@Override
	public void undoEdit() throws PDFException {
		// Example: within one parent, a move from 1 to 3 (counted after removal) is undone by
		// finding the node at 3, removing it and inserting it back at 1.
		move(destinationParent, destinationParent.getIndex(node), sourceParent, sourceIndex);
	}

	private void move(MutableTreeNode from, int fromIndex, MutableTreeNode to, int toIndex) {
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		// Removal comes before insertion, which is why destinationIndex is counted without the
		// node; the model is told of each change with the index the node had at that step.
		from.remove(fromIndex);
		model.nodesWereRemoved(from, new int[] { fromIndex }, new Object[] { node });
		to.insert(node, toIndex);
		model.nodesWereInserted(to, new int[] { toIndex });
		tree.scrollPathToVisible(new TreePath(model.getPathToRoot(node)));
	}
}
