/*
 * Interface for one node of the document outline, adding typed accessors for title, actions,
 * children, open state and title appearance to the Swing TreeNode view. Children are addressed by
 * index, in the order getChildren gives them, and getBookmarkIndex maps a child back to that
 * index. Changing actions, children or the open state may throw PDFException, while the title,
 * colour and style setters declare no exception.
 */
package com.solvalio.pdf;

import com.solvalio.pdf.actions.Action;

import java.awt.Color;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * An item of a document's outline (its bookmarks): a title, the actions run when the item is
 * chosen, and child items; a node of the outline tree. The root item of a document has no title
 * and holds the top items.
 */
public interface Bookmark extends TreeNode {
	public String getTitle();

	public void setTitle(String title);

	/**
	 * The actions of the item, in the order they run.
	 */
	public Vector<Action> getActions();

	/**
	 * Replaces the actions of the item with these, in this order.
	 */
	public void setActions(Vector<Action> actions) throws PDFException;

	/**
	 * Adds an action run after the item's other actions.
	 */
	public void addAction(Action action) throws PDFException;

	/**
	 * The item above this one, or null for the root.
	 */
	public Bookmark getParentBookmark();

	/**
	 * The child items, in order.
	 */
	public Vector<Bookmark> getChildren();

	/**
	 * The index counts in the same order as getChildren.
	 */
	public Bookmark getChildBookmarkAt(int index);

	/**
	 * The index of a child item, or -1 when it is not a child of this one.
	 */
	public int getBookmarkIndex(Bookmark bookmark);

	public Bookmark addChildBookmark(String title) throws PDFException;

	/**
	 * The index is a position among the children, as getBookmarkIndex reports them.
	 */
	public Bookmark insertChildBookmark(String title, int index) throws PDFException;

	public void removeChildBookmark(int index) throws PDFException;

	/**
	 * Whether the item shows its children when the outline is first shown.
	 */
	public boolean isOpen();

	public void setOpen(boolean open) throws PDFException;

	public Color getTextColor();

	public void setTextColor(Color color);

	/**
	 * The style of the title: 1 italic, 2 bold, 3 both.
	 */
	public int getTextStyle();

	/**
	 * Takes the same values getTextStyle returns, for example 3 for bold italic.
	 */
	public void setTextStyle(int style);
}
