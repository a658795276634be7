/*
 * Inserts a bookmark under a fixed parent at a fixed index on redo and removes it on undo, without
 * notifying any tree model. Color and style flags are either supplied or taken from BookmarkTool
 * defaults. The node is created on the first redo, and the same node is reinserted on later ones.
 */
package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdfNotes.settings.BookmarkTool;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;
import com.solvalio.pdfViewer.undo.UndoRecord;

import java.awt.Color;

public class BookmarkInsertEdit extends UndoRecord {

	private final BookmarkNode parentBookmark;
	private final int insertIndex;
	private final String title;
	private final Action action;
	private final Color color;
	private final int styleFlags;
	/**
	 * Null until the first redo creates the node; afterwards undo and redo move this same node.
	 */
	private BookmarkNode bookmark;

	/**
	 * Example: italic only gives 1, bold only gives 2, both give 3, neither gives 0.
	 */
	public BookmarkInsertEdit(BookmarkNode parentBookmark,int insertIndex,String title,Action action) {
		// style flags: 1 = italic, 2 = bold
		this(parentBookmark,insertIndex,title,action,BookmarkTool.getDefaultColor(),
				(BookmarkTool.isDefaultStyleItalic()?1:0)|(BookmarkTool.isDefaultStyleBold()?2:0));
	}
	
	public BookmarkInsertEdit(BookmarkNode parentBookmark,int insertIndex,String title,Action action,Color color, int styleFlags){
		this.parentBookmark = parentBookmark;
		this.insertIndex = insertIndex;
		this.title = title;
		this.action = action;
		this.color = color;
		this.styleFlags = styleFlags;
	}
	
	@Override
	public void redo() throws PDFException {
		if (bookmark == null) {
			bookmark = (BookmarkNode) parentBookmark.insertChildBookmark(title, insertIndex); 
			bookmark.setTextColor(color);
			bookmark.setTextStyle(styleFlags);
			bookmark.addAction(action);
		} else {
			parentBookmark.insert(bookmark, insertIndex);
		}
	}

	@Override
	public void undo() throws PDFException {
		// Undo before any redo does nothing, because no node exists yet.
		if (bookmark != null) {
			parentBookmark.remove(bookmark);
		}
	}

}
