/*
 * Creates a bookmark under a fixed parent at a fixed index on redo and removes it on undo, each
 * time telling the JTree's DefaultTreeModel. The node is built on the first redo with its title,
 * action and BookmarkTool's default color and style. Later redos reinsert that same node. Only the
 * first redo selects the node and starts in-place editing of its title.
 */
package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdfNotes.resources.strings.NotesStringResources;
import com.solvalio.pdfNotes.settings.BookmarkTool;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;
import com.solvalio.pdfViewer.undo.UndoRecord;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Undo/Redo record that captures a bookmark create operation and supports both undo and redo operations.
 *
 */
public class BookmarkCreateEdit extends UndoRecord {
	
	private final BookmarkNode parent;
	private final int index;
	private final String title;
	private final Action action;
	private final JTree tree;
	/**
	 * Null until the first redo; after that it keeps the created node, so undo and later redos
	 * work on it rather than building a new bookmark.
	 */
	private BookmarkNode bookmark;
	
	/**
	 * Class constructor initializes the specified parent bookmark, bookmark index, bookmark title,
	 * bookmark action and bookmark tree.
	 */
	public BookmarkCreateEdit(BookmarkNode parent,int index,String title,Action action,JTree tree){
		this.parent = parent;
		this.index = index;
		this.title = title;
		this.action = action;
		this.tree = tree;
	}

	@Override
	public void redo() throws PDFException {
		// bookmark will only be created in the first redo(), not in the constructor. 
		boolean editOnCreate = false;
		if (bookmark == null) {
			bookmark = (BookmarkNode) parent.insertChildBookmark(title, index); 
			bookmark.addAction(action);
			editOnCreate = true;
			bookmark.setTextColor(BookmarkTool.getDefaultColor());
			// style flags: 1 = italic, 2 = bold
			int style = 0;
			if (BookmarkTool.isDefaultStyleItalic())
				style |= 1;
			if (BookmarkTool.isDefaultStyleBold())
				style |= 2;
			bookmark.setTextStyle(style);
		} else {
			parent.insert(bookmark, index);
		}
		
		((DefaultTreeModel) tree.getModel()).nodesWereInserted(parent, new int[] {index});
		TreeNode[] paths = ((DefaultTreeModel) tree.getModel()).getPathToRoot(bookmark);
		final TreePath path = new TreePath(paths);
		tree.scrollPathToVisible(path);
		
		if (editOnCreate) {
			// Selection and title editing are queued with invokeLater, so they run after the
			// current event has finished.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					tree.setSelectionPath(path);
					tree.startEditingAtPath(path);
				}
			});
		}
	}

	@Override
	public void undo() throws PDFException {
		if (bookmark != null){
			// The position is read before removal because nodesWereRemoved must be given the
			// child's former index.
			int ind = parent.getIndex(bookmark);
			parent.remove(bookmark);
			((DefaultTreeModel) tree.getModel()).nodesWereRemoved(parent, new int [] {ind}, new Object [] {bookmark});
		}
	}
	
	@Override
	public String getPresentationName() {
		return NotesStringResources.getString("CreateBookmark");
	}
}
