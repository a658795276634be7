package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.BookmarkChange;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The bookmark tree of the editor: deleting, pasting and dragging bookmarks (NodeTransferHandler)
 * and renaming one in place are each one undoable edit, and every change of the tree is written
 * when the document is next saved.
 */
public class BookmarkEditTree extends NodeTransferHandler {

	public BookmarkEditTree(PDFNotesBean notesBean) {
		super(notesBean);
	}

	@Override
	public void resetModel() {
		// The viewer's tree empties itself through this, also from its constructor.
		setModel(new BookmarkModel(new DefaultMutableTreeNode()));
		clipboard = null;
	}

	@Override
	protected String getPasteLabel() {
		return Messages.getString("Move"); //$NON-NLS-1$
	}

	@Override
	protected String getDeleteLabel() {
		return Messages.getString("Delete"); //$NON-NLS-1$
	}

	/**
	 * The model of the tree: a title typed into a bookmark's row is applied as an undoable
	 * BookmarkChange, and the bookmark dictionaries changed in place (/Title, /First, /Next,
	 * /Count, ...) mark the document changed.
	 */
	private class BookmarkModel extends DefaultTreeModel implements TreeModelListener {
		BookmarkModel(TreeNode root) {
			super(root);
			addTreeModelListener(this);
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			Object node = path.getLastPathComponent();
			if (!(node instanceof BookmarkNode) || newValue == null || newValue.toString().length() == 0 || newValue.toString().equals(((BookmarkNode) node).getTitle())) {
				return;
			}
			BookmarkChange change = new BookmarkChange(this, (BookmarkNode) node, notesBean);
			change.setTitle(newValue.toString());
			try {
				notesBean.getUndoManager().performEdit(change);
			} catch (PDFException e) {
				MessageDialog.showErrorWithException(BookmarkEditTree.this, change.getEditName(), e.getMessage(), e);
			}
		}

		public void treeNodesChanged(TreeModelEvent e) {
			changed();
		}

		public void treeNodesInserted(TreeModelEvent e) {
			changed();
		}

		public void treeNodesRemoved(TreeModelEvent e) {
			changed();
		}

		public void treeStructureChanged(TreeModelEvent e) {
		}

		private void changed() {
			if (notesBean.getDocument() instanceof PDFDocumentImpl)
				((PDFDocumentImpl) notesBean.getDocument()).markChanged();
		}
	}
}
