/*
 * Records a change to a bookmark's properties, with the new values set on the edit before it is
 * used; only the properties whose setter was called take part. Each swap writes the held values
 * into the node and keeps the node's previous values in their place. Redo and undo are therefore
 * the same operation and must alternate, starting with redo, since the held values start as the
 * new ones. After every swap the tree model is told the node changed and the bookmark tree is
 * repainted.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * A change of a bookmark's properties from its properties dialog: its title, actions, text colour
 * and text style (1 italic, 2 bold), each only when set on the edit. Redo gives the bookmark the
 * new values, undo the ones it had; the tree shows the change at once.
 */
public class BookmarkChange extends BaseEdit {
	private final DefaultTreeModel model;
	private final BookmarkNode node;
	private final PDFNotesBean bean;

	/**
	 * Set only by the setters; a property whose flag stays false is never read from or written to
	 * the node.
	 */
	private boolean titleSet, actionsSet, colorSet, styleSet;
	private String title;
	private Vector actions;
	private Color color;
	private int textStyle;

	public BookmarkChange(DefaultTreeModel model, BookmarkNode node, PDFNotesBean bean) {
		this.model = model;
		this.node = node;
		this.bean = bean;
	}

	public void setTitle(String title) {
		this.title = title;
		titleSet = true;
	}

	public void setActions(Vector actions) {
		this.actions = actions;
		actionsSet = true;
	}

	public void setColor(Color color) {
		this.color = color;
		colorSet = true;
	}

	public void setTextStyle(int textStyle) {
		this.textStyle = textStyle;
		styleSet = true;
	}

	@Override
	public void redoEdit() throws PDFException {
		swap();
	}

	@Override
	public void undoEdit() throws PDFException {
		swap();
	}

	@Override
	public String getEditName() {
		String name = super.getEditName();
		return name != null ? name : MessageFormat.format(Messages.getString("ChangeAnnotation"), Messages.getString("BookmarkProperties")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Gives the bookmark the values held here and keeps the ones it had, so the next call puts
	 * them back.
	 */
	private void swap() throws PDFException {
		// Example: the node is titled "A" and the edit holds "B". Redo leaves "B" on the node and
		// "A" here; undo puts "A" back and holds "B" again.
		if (titleSet) {
			String old = node.getTitle();
			node.setTitle(title);
			title = old;
		}
		if (actionsSet) {
			// The node's current actions are copied into a new Vector, so the held list is
			// separate from the node's; a null list stays null.
			Vector old = node.getActions() != null ? new Vector(node.getActions()) : null;
			node.setActions(actions);
			actions = old;
		}
		if (colorSet) {
			Color old = node.getTextColor();
			node.setTextColor(color);
			color = old;
		}
		if (styleSet) {
			int old = node.getTextStyle();
			node.setTextStyle(textStyle);
			textStyle = old;
		}
		// Runs even when no flag is set, so the node is always redrawn.
		model.nodeChanged(node);
		bean.getBookmarkPanel().getBookmarkTree().repaint();
	}
}
