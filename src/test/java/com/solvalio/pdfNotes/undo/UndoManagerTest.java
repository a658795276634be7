/*
 * Checks how UndoManager records edits and plays them back. An edit given to performEdit is made
 * and then recorded, while one given to addEdit is only recorded. undo takes edits back last-first
 * and redo makes them again in the order made, and either does nothing when it has nothing to act
 * on. A failed undo keeps its edit, and a CompoundEdit undoes its parts in reverse. Each test
 * first calls tree(), which rebuilds the shared static nodes that children() reads.
 */
package com.solvalio.pdfNotes.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfNotes.edit.TreeNodeRemoval;
import com.solvalio.pdfViewer.undo.CompoundEdit;
import com.solvalio.pdfViewer.undo.UndoRecord;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Edits of the bookmark tree made, taken back and made again through the notes bean's undo
 * manager.
 */
public class UndoManagerTest {

	/**
	 * Static and rewritten by every tree() call, so children() always reads the root built last;
	 * two tests running at once would see each other's nodes.
	 */
	private static DefaultMutableTreeNode root;
	private static DefaultMutableTreeNode a, b, c;

	/**
	 * Children are added as a, b, c, so a fresh tree reads "abc"; the JTree wraps them in the
	 * DefaultTreeModel that the edits are given.
	 */
	private static JTree tree() {
		root = new DefaultMutableTreeNode("root");
		a = new DefaultMutableTreeNode("a");
		b = new DefaultMutableTreeNode("b");
		c = new DefaultMutableTreeNode("c");
		root.add(a);
		root.add(b);
		root.add(c);
		return new JTree(new DefaultTreeModel(root));
	}

	/**
	 * Joins each child's toString, which for these nodes is its letter, so the order can be
	 * checked as one string such as "dac".
	 */
	private static String children() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < root.getChildCount(); i++)
			sb.append(root.getChildAt(i));
		return sb.toString();
	}

	@Test
	public void performUndoRedo() throws PDFException {
		JTree tree = tree();
		UndoManager manager = new UndoManager();

		// Removing b leaves "ac"; inserting d at index 0 then gives "dac".
		manager.performEdit(new TreeNodeRemoveEdit(root, b, tree));
		manager.performEdit(new TreeNodeInsertEdit(root, new DefaultMutableTreeNode("d"), 0, tree));
		assertEquals("dac", children());

		// Undo takes the last change back first, and puts b back where it stood.
		manager.undo();
		assertEquals("ac", children());
		manager.undo();
		assertEquals("abc", children());
		// Nothing left to undo: nothing happens.
		manager.undo();
		assertEquals("abc", children());
		// Once every edit is undone, getLastEdit gives null; it reports the edit the next undo
		// would take.
		assertNull(manager.getLastEdit());

		// The two redos make the edits again in their first order: b is removed, then d goes in at
		// 0, giving "dac". The third redo finds nothing left.
		manager.redo();
		manager.redo();
		assertEquals("dac", children());
		manager.redo();
		assertEquals("dac", children());
	}

	@Test
	public void newEditDropsRedo() throws PDFException {
		JTree tree = tree();
		UndoManager manager = new UndoManager();
		manager.performEdit(new TreeNodeRemoveEdit(root, a, tree));
		manager.undo();
		assertEquals("abc", children());

		// A change already made (addEdit) is recorded without being made again; redo of a is gone.
		c.removeFromParent();
		((DefaultTreeModel) tree.getModel()).reload();
		TreeNodeRemoval removal = new TreeNodeRemoval(root, c, tree);
		manager.addEdit(removal);
		assertSame(removal, manager.getLastEdit());
		// The undone removal of a was dropped by addEdit, so this redo does nothing; if it ran, a
		// would vanish and the tree would read "b".
		manager.redo();
		assertEquals("ab", children());

		// With the list cleared, undo has nothing to take back, so c stays out.
		manager.clearUndoList();
		manager.undo();
		assertEquals("ab", children());
	}

	@Test
	public void failedUndoStaysUndoable() throws PDFException {
		// The counter sits in an array so the anonymous record can change it: the first undo
		// throws, the second succeeds.
		final int[] undos = { 0 };
		UndoRecord failing = new UndoRecord() {
			public void undo() throws PDFException {
				if (undos[0]++ == 0)
					throw new PDFException("locked");
			}

			public void redo() {
			}
		};
		UndoManager manager = new UndoManager();
		manager.addEdit(failing);
		assertThrows(PDFException.class, manager::undo);
		// The failed undo leaves the record where it was, so the second undo below retries it and
		// then empties the list.
		assertSame(failing, manager.getLastEdit());
		manager.undo();
		assertNull(manager.getLastEdit());
	}

	@Test
	public void compoundEditUndoesInReverse() throws PDFException {
		JTree tree = tree();
		UndoManager manager = new UndoManager();
		// d goes in first, then a (then at index 1) is removed: undoing in the order made would
		// take d out first and put a back at index 1, after b.
		DefaultMutableTreeNode d = new DefaultMutableTreeNode("d");
		// Made in order: abc, then dabc, then dbc (a is at index 1). Undone last-first: a goes
		// back at 1 giving dabc, then d comes out giving abc.
		CompoundEdit both = new CompoundEdit(Arrays.asList(new TreeNodeInsertEdit(root, d, 0, tree), new TreeNodeRemoveEdit(root, a, tree)));
		manager.performEdit(both);
		assertEquals("dbc", children());
		manager.undo();
		assertEquals("abc", children());
		manager.redo();
		assertEquals("dbc", children());

		// A null part is refused when the CompoundEdit is built, even beside a valid part.
		assertThrows(PDFException.class, () -> new CompoundEdit(Arrays.asList(both, null)));
	}
}
