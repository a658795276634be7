package com.solvalio.pdfViewer.panels.comments;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.ActionConverter;
import com.solvalio.pdf.annotations.support.ActionUtil;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree node for one outline item that mirrors itself into the PDF outline dictionary when it holds
 * a dictionary; with dict null all edits stay in memory only.
 */
public class BookmarkNode implements MutableTreeNode, Bookmark {
	private BookmarkNode parent;
	private String title;
	private Vector children;
	private Vector actions;
	/**
	 * Outline open/closed state; the loading constructor sets it from the sign of the Count entry
	 * and updateCount writes it back as that sign.
	 */
	private boolean open = true;
	private Color textColor;
	private int textStyle;
	private PdfDictionary dict;
	private PdfDictionary pagesRoot;
	private IPDFDocument document;
	/**
	 * Whether the item is selected in the outline tree; kept in memory only.
	 */
	private boolean selected;

	private static final String PARENT_KEY = "Parent";
	private static final String FIRST_KEY = "First";
	private static final String LAST_KEY = "Last";
	private static final String NEXT_KEY = "Next";
	private static final String PREV_KEY = "Prev";
	private static final String TITLE_KEY = "Title";
	private static final String COUNT_KEY = "Count";

	/**
	 * This internal constructor will create an bookmark node without linking
	 * into the pdf structure.
	 * 
	 * @param parent
	 *            the parent of this node
	 */
	private BookmarkNode(BookmarkNode parent) {
		// Leaves dict null, so nodes built only through this constructor never touch the PDF
		// structure until a caller assigns one.
		this.parent = parent;
		actions = new Vector();
		children = new Vector();
	}

	/**
	 * Returns the collection of actions associated with this bookmark
	 * 
	 * @return
	 */
	public Vector getActions() {
		return actions;
	}
	
	/**
	 * Replace actions in a bookmark with a new set of actions
	 * @param newActions the new ordered list of actions to define this bookmark
	 * @throws PDFException 
	 */
	public void setActions(Vector newActions) throws PDFException {
		// addAction writes into dict only when it is set, so an unlinked node keeps its actions in
		// memory.
		actions = new Vector();
		
		if (dict != null) {
			// Drops the whole old action chain first, so addAction starts a fresh chain instead of
			// appending to the old one.
			dict.remove("A");
		}
			
		if (newActions != null) {
			for (int i = 0; i < newActions.size(); ++i) {
				addAction((Action)newActions.get(i));
			}
		}
	}

	/**
	 * Loads a bookmark node from a pdf node, and parses in the kids
	 */
	public BookmarkNode(BookmarkNode parentNode, PdfDictionary dict, PdfDictionary pagesRoot, IPDFDocument document, FormOptions fillInOptions, LayerManager lookup, boolean keepRefs) throws PDFException {
		this(parentNode);

		// With keepRefs false the node only reads the PDF; later edits will not write back because
		// dict stays null.
		if (keepRefs) {
			this.dict = dict;
			this.pagesRoot = pagesRoot;
			this.document = document;
		}

		if (dict.get(TITLE_KEY) != null)
			title = dict.get(TITLE_KEY).getStringValue();

		PdfObject count = dict.get(COUNT_KEY);
		// A negative Count marks a closed item; a missing Count gives an int value that leaves the
		// node open.
		if (PdfUtil.getIntValue(count) < 0)
			open = false;
		else
			open = true;

		// load the actions
		loadActions(dict, fillInOptions, lookup);
				
		// initialize the vector
		children = new Vector();

		// find the first child
		PdfObject nextChild = dict.get(FIRST_KEY);

		// load each child
		while (nextChild != null && nextChild instanceof PdfDictionary) {
			PdfDictionary childDict = (PdfDictionary) nextChild;
			BookmarkNode child = new BookmarkNode(this, childDict, pagesRoot, document, fillInOptions, lookup, keepRefs);
			children.add(child);

			// Stops at the parent's Last entry even if that child still has a Next link, so a Next
			// that points back into the list cannot loop forever.
			if (nextChild == dict.get(LAST_KEY))
				break;

			nextChild = childDict.get(NEXT_KEY);

			if (nextChild instanceof PDFNull)
				nextChild = null;
		}

		// sort out the color
		PdfObject colorEntry = dict.get("C");
		// Assumes at least three entries, read as red, green and blue in the range 0 to 1.
		if (colorEntry != null && colorEntry instanceof PdfArray) {
			PdfArray color = (PdfArray) colorEntry;
			double red = PdfUtil.getFloatValue(color.get(0));
			double green = PdfUtil.getFloatValue(color.get(1));
			double blue = PdfUtil.getFloatValue(color.get(2));

			textColor = new Color((float)red, (float)green, (float)blue);
		}

		// handle the style
		PdfObject f = dict.get("F");
		if (f != null && f instanceof PdfInteger)
			textStyle = ((PdfInteger) f).intValue();
	}

	/**
	 * Loads the actions for this bookmark node
	 * 
	 * @param dict
	 * @param fillInOptions
	 * @param lookup
	 * @throws PDFException
	 */
	private void loadActions(PdfDictionary dict, FormOptions fillInOptions, LayerManager lookup) throws PDFException {
		// An A entry takes priority; Dest is only used when there is no A entry.
		PdfDictionary action = (PdfDictionary) dict.get("A");
		PdfObject dest = dict.getEntry("Dest");

		if (action != null) {
			Vector loadedActions = new Vector();
			ActionUtil.appendActions(action, loadedActions, fillInOptions, lookup);
			
			for (int i = 0; i < loadedActions.size(); ++i)
				actions.add(loadedActions.get(i));
		} else if (dest != null) {
			// A destination that the options cannot resolve to a page adds no action; an explicit
			// destination array hands on its view (fit type, left, top, zoom).
			Integer page = fillInOptions.resolveDestination(dest);
			if (page != null)
				actions.add(dest instanceof PdfArray ? ActionConverter.createGotoAction(dest, fillInOptions) : new GotoPageAction(page.intValue()));
		}
	}

	private void linkAtEnd(BookmarkNode child) throws PDFException {
		linkAt(child, getChildCount());
	}

	/**
	 * Adds a child to this node
	 * 
	 * @param child
	 * @throws PDFException
	 */
	public void addChild(BookmarkNode child) throws PDFException {
		if (children == null)
			children = new Vector();

		// Must link before adding to children: linkAt takes getChildCount as the end index and
		// reads the current last child as the previous sibling.
		if (dict != null) {
			linkAtEnd(child);
		}

		children.add(child);
		child.setParent(this);

		updateCount();
	}

	/**
	 * Adds a new child bookmark to this bookmark node
	 * 
	 * @param title
	 * @return
	 * @throws PDFException
	 */
	public Bookmark addChildBookmark(String title) throws PDFException {
		BookmarkNode child = new BookmarkNode(this);
		if (dict != null) {
			// A new child only gets a dictionary when this node has one, so nodes stay either all
			// linked or all unlinked.
			child.dict = new PdfDictionary();
		}

		child.setTitle(title);

		addChild(child);

		return child;
	}

	/**
	 * This method returns the number of children nodes of this bookmark node
	 * 
	 * @return returns 0 if this bookmark node has not children
	 */
	public int getChildCount() {
		if (children == null)
			return 0;
		return children.size();
	}

	/**
	 * Returns true if this bookmark node has no children
	 * 
	 * @return true if this bookmark node has no children
	 */
	public boolean isLeaf() {
		if (children != null && children.size() != 0)
			return false;
		return true;
	}

	/**
	 * Returns the parent node of this bookmark node
	 * 
	 * @return returns null if this node is the root node
	 */
	public TreeNode getParent() {
		return parent;
	}

	/**
	 * Returns the enumeration of children of this bookmark node
	 * 
	 * @return
	 */
	public Enumeration children() {
		if (children == null)
			return null;
		return children.elements();
	}

	/**
	 * Returns the vector of children of this node
	 * 
	 * @return
	 */
	public Vector getChildren() {
		return children;
	}

	/**
	 * @return true if this tree node is allowed to have children
	 */
	public boolean getAllowsChildren() {
		return true;
	}

	/**
	 * Links a child into the pdf structure at a given index
	 * 
	 * @param child
	 * @param index
	 * @throws PDFException
	 */
	private void linkAt(BookmarkNode child, int index) throws PDFException {
		// Requires child.dict and every sibling's dict to be set; the child takes this node's page
		// root and document so its own addAction can build destinations.
		child.pagesRoot = pagesRoot;
		child.document = document;

		BookmarkNode first = null;
		BookmarkNode last = null;
		BookmarkNode prev = null;
		BookmarkNode next = null;

		// Count is taken before the child enters the vector, so index equal to count means
		// appending at the end.
		int count = getChildCount();

		// find next and prev
		if (index > 0) {
			prev = (BookmarkNode) getChildAt(index - 1);
			prev.dict.putReference(NEXT_KEY, child.dict);
			child.dict.putReference(PREV_KEY, prev.dict);
		} else {
			// add as first child
			dict.putReference(FIRST_KEY, child.dict);
			child.dict.remove(PREV_KEY);
		}
		if (index < count) {
			next = (BookmarkNode) getChildAt(index);
			next.dict.putReference(PREV_KEY, child.dict);
			child.dict.putReference(NEXT_KEY, next.dict);
		} else {
			// add as last child
			dict.putReference(LAST_KEY, child.dict);
			child.dict.remove(NEXT_KEY);
		}

		child.dict.putReference(PARENT_KEY, dict);
	}

	/**
	 * Recomputes the count for this node
	 */
	private void updateCount() {
		if (dict == null)
			return;

		// Count is this node's visible descendants: each child counts 1, plus its own visible
		// count when it is open.
		int count = countVisible();
		if (!open)
			count = -count;

		// A zero Count is removed rather than written, so a node with no children carries no Count
		// entry.
		if (count == 0)
			dict.remove(COUNT_KEY);
		else
			dict.put(COUNT_KEY, new PdfInteger(count));
	}

	private int countVisible() {
		int count = 0;
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				++count;
				BookmarkNode child = (BookmarkNode) children.get(i);
				if (child.isOpen())
					count += child.countVisible();
			}
			return count;
		} else
			return count;
	}

	public void copyChildren(IPDFDocument doc, BookmarkNode source, Hashtable hashtable, FormOptions fillInOptions, LayerManager lookup) throws PDFException {
		for (int i = 0; i < source.getChildCount(); i++) {
			BookmarkNode child = (BookmarkNode) source.getChildAt(i);
			// Works on a copy with Parent removed so the source tree is untouched; the new parent
			// link is set by addChild.
			PdfDictionary copy = (PdfDictionary) child.dict.copy();
			copy.remove(PARENT_KEY);

			// Moves references in the copy to their new objects using the supplied table, so the
			// copy points into the target document.
			copy.remapReferences(hashtable);

			addChild(new BookmarkNode(this, copy, pagesRoot, doc, fillInOptions, lookup, true));
		}
	}

	/**
	 * Adds an action/destination to this bookmark node
	 * 
	 * @param action
	 * @throws PDFException
	 */
	public void addAction(Action action) throws PDFException {
		actions.add(action);

		double actionYVal = 0;

		// If this is a destination action then setup the page and the yVal to
		// position on the page
		if (dict != null) {
			if (action instanceof GotoPageAction) {
				int pageNum = ((GotoPageAction) action).getPageNumber();
				// Page numbers are 1-based, so page N is read as index N-1; the destination height
				// is the top of the media box, for example height 792 with Y 0 gives 792.
				IPDFPage page = document.getIPage(pageNum - 1);

				Rectangle2D mb = page.getMediaBox();
				actionYVal = mb.getHeight() + mb.getY();
			}
			PdfDictionary actionDict = ActionUtil.buildActionDict(action, (PdfDictionary) pagesRoot.get("Pages"), actionYVal);

			// Check to see if we already have an action. if we do, append to
			// the next of the last action
			PdfDictionary existingAction = (PdfDictionary) dict.getEntry("A");
			// Actions form a chain through Next; the new action goes onto the end of the chain so
			// existing actions run first.
			if (existingAction != null) {
				PdfDictionary nextDict = (PdfDictionary) existingAction.get(NEXT_KEY);
				while (nextDict != null) {
					existingAction = nextDict;
					nextDict = (PdfDictionary) existingAction.get(NEXT_KEY);
				}
				existingAction.putReference(NEXT_KEY, actionDict);
			} else {
				dict.putReference("A", actionDict);
			}
		}
	}

	/**
	 * Removes a tree node from the pdf tree structure and also from the
	 * children of this node
	 */
	public void remove(MutableTreeNode treeNode) {
		try {
			if (dict != null) {
				BookmarkNode child = (BookmarkNode) treeNode;
				// Unlinking needs the child's current index, so it must run before the child is
				// taken out of the vector.
				unlinkChild(child);
			}

			if (children != null) {
				if (children.contains(treeNode))
					children.remove(treeNode);
			}

			updateCount();

		} catch (PDFException e) {
			LicenseValidator.printStackTraceIfDebug(e);
		}
	}

	/**
	 * Unlinks a child node from the pdf tree structure
	 * 
	 * @param child
	 * @throws PDFException
	 */
	private void unlinkChild(BookmarkNode child) throws PDFException {
		BookmarkNode next = null;
		BookmarkNode prev = null;

		int count = getChildCount();

		int index = getIndex(child);
		// Removing the only child clears both First and Last.
		if (index == 0) {
			// we are deleting the first node

			if (count > 1) {
				next = (BookmarkNode) getChildAt(1);

				// transfer first
				dict.putReference(FIRST_KEY, next.dict);
				next.dict.remove(PREV_KEY);

			} else {
				dict.remove(FIRST_KEY);
				dict.remove(LAST_KEY);
			}
		} else if (index == count - 1) {
			// we are deleting the last node
			if (count > 1) {
				prev = (BookmarkNode) getChildAt(count - 2);

				// transfer last
				dict.putReference(LAST_KEY, prev.dict);
				prev.dict.remove(NEXT_KEY);
			}
		} else {
			prev = (BookmarkNode) getChildAt(index - 1);
			next = (BookmarkNode) getChildAt(index + 1);

			prev.dict.putReference(NEXT_KEY, next.dict);
			next.dict.putReference(PREV_KEY, prev.dict);
		}
	}

	/**
	 * 
	 * @see com.solvalio.pdf.Bookmark#setTextColor(java.awt.Color)
	 */
	public void setTextColor(Color color) {
		textColor = color;
		// null is no colour: the item is drawn in the default colour and loses its /C.
		if (dict != null && color == null) {
			dict.remove("C");
		} else if (dict != null) {
			PdfArray array = new PdfArray();
			// The 0 to 255 AWT channels are stored as 0 to 1 reals, for example 255 becomes 1.0.
			array.add(new PdfReal(color.getRed() / 255.0));
			array.add(new PdfReal(color.getGreen() / 255.0));
			array.add(new PdfReal(color.getBlue() / 255.0));
			dict.put("C", array);
		}
	}

	/**
	 * 
	 * @see com.solvalio.pdf.Bookmark#setTextStyle(int)
	 */
	public void setTextStyle(int style) {
		textStyle = style;

		if (dict != null)
			dict.put("F", new PdfInteger(style));
	}

	public void setUserObject(Object obj) {
		if (obj != null)
			setTitle(obj.toString());
	}

	public void setTitle(String title) {
		this.title = title;
		if (dict != null)
			dict.put(TITLE_KEY, new PDFString(title));
	}

	public void insert(final MutableTreeNode treeNode, final int index) {
		if (treeNode instanceof BookmarkNode) {
			BookmarkNode child = (BookmarkNode) treeNode;
			try {
				if (dict != null) {
					// link the node in at the given position
					linkAt(child, index);
				}

				if (children == null)
					children = new Vector();

				// insert into the vector at the given position
				children.insertElementAt(treeNode, index);
				treeNode.setParent(this);

				updateCount();
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}

	public void remove(int index) {
		remove((MutableTreeNode) getChildAt(index));
	}

	public void removeFromParent() {
		((MutableTreeNode) getParent()).remove(this);
	}

	public TreeNode getChildAt(int index) {
		if (children == null)
			return null;
		return (TreeNode) children.get(index);
	}

	public int getIndex(TreeNode node) {
		if (children == null)
			return -1;

		return children.indexOf(node);
	}

	public String toString() {
		return title;
	}

	public String getTitle() {
		return title;
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setParent(MutableTreeNode parent) {
		if (parent instanceof BookmarkNode)
			this.parent = (BookmarkNode) parent;
	}

	public int getTextStyle() {
		return textStyle;
	}

	public void setNodeTitle(MutableTreeNode node, String title) {
		if (children != null && children.contains(node) && node instanceof Bookmark) {
			((Bookmark) node).setTitle(title);
		}
	}

	public Bookmark insertChildBookmark(String title, int childIndex) throws PDFException {
		BookmarkNode child = new BookmarkNode(this);

		if (dict != null) {
			child.dict = new PdfDictionary();
		}

		child.setTitle(title);

		insert(child, childIndex);

		return child;
	}

	public Bookmark getParentBookmark() {
		return (Bookmark) getParent();
	}

	public Bookmark getChildBookmarkAt(int index) {
		return (Bookmark) getChildAt(index);
	}

	public int getBookmarkIndex(Bookmark bookmark) {
		if (bookmark instanceof BookmarkNode)
			return getIndex((BookmarkNode) bookmark);

		return -1;
	}

	public void removeChildBookmark(int childIndex) throws PDFException {
		remove(childIndex);
	}

	public void clearPageDestination(PdfDictionary pageDict, int pageNumber) throws PDFException {
		if (dict != null) {

			PdfObject dest = dict.getEntry("Dest");
			if (dest != null) {
				if (dest instanceof PdfArray) {
					PdfArray destArray = (PdfArray) dest;
					PdfObject page = destArray.get(0);
					// Compares by object identity, so only a Dest array that points at this exact
					// page dictionary is dropped.
					if (page == pageDict)
						dict.remove("Dest");
				}
			} else {
				PdfDictionary action = (PdfDictionary) dict.get("A");
				if (action != null) {

					ActionUtil.updateNextAction(dict, "A", action, pageDict);

				}
			}

			for (int i = 0; i < actions.size(); i++) {
				Action action = (Action) actions.get(i);
				if (action instanceof GotoPageAction) {
					GotoPageAction gotoAction = (GotoPageAction) action;
					if (gotoAction.getPageNumber() == pageNumber) {
						// Actions on the deleted page are removed and later pages move down by
						// one, so page numbers stay in step after the page is gone.
						actions.remove(i);
						// stay on this index, the next action has moved into it
						i--;
					} else if (gotoAction.getPageNumber() > pageNumber) {
						gotoAction.setPageNumber(gotoAction.getPageNumber() - 1);
					}
				}
			}

			for (int i = 0; i < children.size(); i++) {
				BookmarkNode child = (BookmarkNode) children.get(i);
				child.clearPageDestination(pageDict, pageNumber);
			}
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public void shiftPagesUp(int pageIdx) {
		for (int i = 0; i < actions.size(); i++) {
			Action action = (Action) actions.get(i);
			if (action instanceof GotoPageAction) {
				GotoPageAction gotoAction = (GotoPageAction) action;
				// pageIdx is 0-based and action pages are 1-based; inserting at index 2 moves
				// every action on page 3 or later up by one.
				if (gotoAction.getPageNumber() >= (pageIdx + 1))
					gotoAction.setPageNumber(gotoAction.getPageNumber() + 1);
			}
		}

		for (int i = 0; i < children.size(); i++) {
			BookmarkNode child = (BookmarkNode) children.get(i);
			child.shiftPagesUp(pageIdx);
		}
	}

	public void movePageReferences(int fromPageIdx, int toPageIdx) {
		// Converts to the 1-based numbers used by actions. For example moving index 1 to 3 means
		// page 2 becomes 4 and pages 3 and 4 become 2 and 3.
		int fromPageNum = fromPageIdx + 1;
		int toPageNum = toPageIdx + 1;
		// Change the specific page that was moved to the new index.
		// Then, for all pages between the two indexes, perform a shift
		for (int i = 0; i < actions.size(); i++) {
			Action action = (Action) actions.get(i);
			if (action instanceof GotoPageAction) {
				GotoPageAction gotoAction = (GotoPageAction) action;

				if (gotoAction.getPageNumber() == fromPageNum) {
					gotoAction.setPageNumber(toPageNum);
				} else if (gotoAction.getPageNumber() == toPageNum) {
					if (fromPageNum < toPageNum) {
						gotoAction.setPageNumber(gotoAction.getPageNumber() - 1);
					} else {
						gotoAction.setPageNumber(gotoAction.getPageNumber() + 1);
					}
				} else if (gotoAction.getPageNumber() < toPageNum && gotoAction.getPageNumber() > fromPageNum) {
					gotoAction.setPageNumber(gotoAction.getPageNumber() - 1);
				} else if (gotoAction.getPageNumber() > toPageNum && gotoAction.getPageNumber() < fromPageNum) {
					gotoAction.setPageNumber(gotoAction.getPageNumber() + 1);
				}
			}
		}

		for (int i = 0; i < children.size(); i++) {
			BookmarkNode child = (BookmarkNode) children.get(i);
			child.movePageReferences(fromPageIdx, toPageIdx);
		}
	}

	/**
	 * The 1-based number of the page that the first go-to action of this bookmark opens, or 0
	 * when it has none.
	 */
	private int getTargetPageNumber() {
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof GotoPageAction) {
				return ((GotoPageAction) actions.get(i)).getPageNumber();
			}
		}
		return 0;
	}

	/**
	 * The first bookmark, in outline order from this one, that goes to the page; null when none
	 * does.
	 */
	public Bookmark findForPage(IPDFPage page) {
		if (page == null) {
			return null;
		}
		if (parent != null && getTargetPageNumber() == page.getPageIndex() + 1) {
			return this;
		}
		for (int i = 0; i < children.size(); i++) {
			Bookmark found = ((BookmarkNode) children.get(i)).findForPage(page);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The nodes from the root of the outline down to this one, as a TreePath takes them.
	 */
	public TreeNode[] getNodePath() {
		int depth = 0;
		for (BookmarkNode n = this; n != null; n = n.parent) {
			depth++;
		}
		TreeNode[] path = new TreeNode[depth];
		for (BookmarkNode n = this; n != null; n = n.parent) {
			path[--depth] = n;
		}
		return path;
	}

	/**
	 * One line of the text export: the title, then the number of the page it goes to.
	 */
	public String toText(IPDFDocument document) {
		int pageNumber = getTargetPageNumber();
		if (pageNumber > 0 && (document == null || pageNumber <= document.getPageCount())) {
			return getTitle() + "\t" + pageNumber; //$NON-NLS-1$
		}
		return getTitle();
	}

	/**
	 * The element of the XML export: title, page, open state, colour and style of the bookmark;
	 * the caller adds the children's elements to it.
	 */
	public XmlElement toXml(IPDFDocument document) {
		XmlElement element = new XmlElement("bookmark"); //$NON-NLS-1$
		element.setAttribute("title", getTitle() == null ? "" : getTitle()); //$NON-NLS-1$ //$NON-NLS-2$
		int pageNumber = getTargetPageNumber();
		if (pageNumber > 0 && (document == null || pageNumber <= document.getPageCount())) {
			element.setAttribute("page", String.valueOf(pageNumber)); //$NON-NLS-1$
		}
		element.setAttribute("open", String.valueOf(open)); //$NON-NLS-1$
		if (textColor != null) {
			element.setAttribute("color", String.format("#%06X", textColor.getRGB() & 0xFFFFFF)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (textStyle != 0) {
			element.setAttribute("style", String.valueOf(textStyle)); //$NON-NLS-1$
		}
		return element;
	}
}
