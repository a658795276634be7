/*
 * Inserts a bookmark under a parent node as an undoable edit and keeps a JTree whose model must be
 * a DefaultTreeModel in step. The first redo builds the node and opens it for renaming. Later
 * redos put that same node back at the stored index, and undo removes it.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdfNotes.settings.BookmarkTool;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;
import com.solvalio.pdfViewer.undo.BaseEdit;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class BookmarkCreation extends BaseEdit {
	
	private final BookmarkNode parentBookmark;
	private final int childIndex;
	private final String title;
	private final Action action;
	private final JTree tree;
	/**
	 * Null until the first redo, which builds the node; once set, redo reinserts this node instead
	 * of building a new one.
	 */
	private BookmarkNode bookmark;
		
	public BookmarkCreation(BookmarkNode parentBookmark, int childIndex, String title, Action action, JTree tree) {
		this.parentBookmark = parentBookmark;
		this.childIndex = childIndex;
		this.title = title;
		this.action = action;
		this.tree = tree;
	}

	@Override
	public void redoEdit() throws PDFException {
		boolean createdBookmark = false;
		if (bookmark == null) {
			bookmark = (BookmarkNode) parentBookmark.insertChildBookmark(title, childIndex);
			bookmark.addAction(action);
			createdBookmark = true;
			
			bookmark.setTextColor(BookmarkTool.getDefaultColor());
			
			// style flags: 1 = italic, 2 = bold
			int style = 0;
			if (BookmarkTool.isDefaultStyleItalic())
				style |= 1;
			if (BookmarkTool.isDefaultStyleBold())
				style |= 2;
			// With both defaults on, the style is 1 | 2 = 3.
			bookmark.setTextStyle(style);
		} else {
			parentBookmark.insert(bookmark, childIndex);
		}
		
		((DefaultTreeModel) tree.getModel()).nodesWereInserted(parentBookmark, new int[] { childIndex });
		
		TreeNode[] path = ((DefaultTreeModel) tree.getModel()).getPathToRoot(bookmark);
		TreePath tpath = new TreePath(path);
		tree.scrollPathToVisible(tpath);
		
		if (createdBookmark) {
			// Deferred to the event queue so that selection and in-place editing start after the
			// insertion and scroll are handled; a reinsertion by a later redo skips this.
			SwingUtilities.invokeLater( new Runnable() {
				@Override
				public void run() {
					tree.setSelectionPath(tpath);
					tree.startEditingAtPath(tpath);
				}
			});
		}
	}

	@Override
	public void undoEdit() throws PDFException {
		if (bookmark != null) {
			// The index is read before removal because nodesWereRemoved needs the position the
			// node had.
			int index = parentBookmark.getIndex(bookmark);
			parentBookmark.remove(bookmark);
			
			((DefaultTreeModel) tree.getModel()).nodesWereRemoved(parentBookmark, new int[] { index }, new Object[] { bookmark });
		}
	}

	@Override
	public String getEditName() {
		return Messages.getString("CreateBookmark");
	}
	
}
