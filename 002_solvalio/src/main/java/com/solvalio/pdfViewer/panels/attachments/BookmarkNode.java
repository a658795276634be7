/*
 * Builds a Swing tree of PDF outline (bookmark) nodes from outline dictionaries, reading each
 * node's title, open state, actions, color and style, then following the First/Next sibling chain
 * recursively to make its children. A node built with recordDict keeps its dictionary and the
 * catalog, and its edits to title, color, style, actions and child order are written back,
 * including the First/Last/Prev/Next/Parent links; a node without a dictionary changes only in
 * memory. Each open-state change walks up the ancestors to rewrite their Count, so child lists
 * must be updated before setOpen is called. syncExpansion copies a JTree's expanded state into the
 * open flags.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.annotations.actions.ActionConverter;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.font.ActionContext;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.document.PageContext;
import com.solvalio.pdfViewer.document.PdfDocument;
import com.solvalio.pdfViewer.document.ResolvedDestination;
import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.awt.Color;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class BookmarkNode implements MutableTreeNode, Bookmark {
	private BookmarkNode parent;
	private String title;
	/**
	 * Declared as Bookmark, but the methods below cast every element to BookmarkNode.
	 */
	private Vector<Bookmark> children;
	private Vector<Action> actions;
	private boolean open = true;
	private Color textColor;
	private int textStyle;

	/**
	 * Null when the node was built without recordDict, or created in memory under a parent that
	 * has none; every write-back below is skipped in that case.
	 */
	private PdfDictionary dictionary;

	/**
	 * Read by addAction to find the "Pages" entry; linkChildAt copies it to each child it links
	 * in.
	 */
	private PdfDictionary catalog;
	private static final String PARENT_KEY = "Parent";
	private static final String FIRST_KEY = "First";
	private static final String LAST_KEY = "Last";
	private static final String NEXT_KEY = "Next";
	private static final String PREV_KEY = "Prev";
	private static final String TITLE_KEY = "Title";
	private static final String COUNT_KEY = "Count";

	/**
	 * Set only when no parent is given at construction; a root ignores setOpen and keeps its Count
	 * unchanged.
	 */
	private boolean isRoot = false;

	private BookmarkNode(BookmarkNode parent) {
		this.parent = parent;
		actions = new Vector<Action>();
		children = new Vector<Bookmark>();
		
		isRoot = (parent == null);
	}

	@Override
	public Vector<Action> getActions() {
		return actions;
	}

	@Override
	public void setActions(Vector<Action> actions) throws PDFException {
		// The old "A" chain is dropped and each action is added again through addAction, so the
		// dictionary ends up with one Next-linked chain in the same order.
		this.actions = new Vector<Action>();

		if (dictionary != null)
			dictionary.remove("A");
		if (actions != null) {
			Iterator<Action> ait = actions.iterator();
			while (ait.hasNext()) {
				addAction(ait.next());
			}
		}
	}

	public BookmarkNode(BookmarkNode parent, PdfDictionary dict,
			PdfDictionary catalog, PageContext pageContext,
			ActionContext context, boolean recordDict) throws PDFException {
		// Each top-level build gets its own identity set, so two equal-looking dictionaries still
		// count as distinct while a dictionary met twice stops the walk.
		this(parent, dict, catalog, pageContext, context, recordDict,
				Collections.newSetFromMap(
						new IdentityHashMap<PdfDictionary, Boolean>()));
	}

	private BookmarkNode(BookmarkNode parent, PdfDictionary dict,
			PdfDictionary catalog, PageContext pageContext,
			ActionContext context, boolean recordDict,
			Set<PdfDictionary> visited) throws PDFException {
		this(parent);
		// The dictionary is marked before its children are walked, so a child chain that leads
		// back to this node or an ancestor ends instead of recursing forever.
		visited.add(dict);

		if (recordDict) {
			dictionary = dict;
			this.catalog = catalog;
		}

		if (dict.get("Title") != null)
			title = dict.get("Title").asString();
		// set the open flag based on the count
		if (PdfUtil.toInt(dict.get(COUNT_KEY)) < 0 && !isRoot) {
			open = false;
		} else {
			open = true;
		}

		// load the actions defined for this bookmark and convert them to Action
		// objects
		loadActions(dict, pageContext, context);

		// add children
		children = new Vector<Bookmark>();
		PdfObject firstChild = dict.get("First");
		// The walk stops at a dictionary already visited, after the entry that is the Last object,
		// at a missing or null Next, or at any non-dictionary value.
		while (firstChild != null && firstChild instanceof PdfDictionary) {
			PdfDictionary firstChildDict = (PdfDictionary) firstChild;
			if (visited.contains(firstChildDict))
				break;
			BookmarkNode child = new BookmarkNode(this, firstChildDict, catalog,
					pageContext, context, recordDict, visited);
			children.add(child);

			if (firstChild == dict.get(LAST_KEY))
				break;
			firstChild = firstChildDict.get(NEXT_KEY);
			if (firstChild instanceof PDFNull)
				firstChild = null;

		}

		// set item color properties
		PdfObject colorProp = dict.get("C");
		// Only the first three entries of C are used, read as red, green and blue in 0..1.
		if (colorProp != null && colorProp instanceof PdfArray
				&& ((PdfArray) colorProp).size() >= 3) {
			PdfArray arr = (PdfArray) colorProp;
			float r = PdfUtil.toFloat(arr.get(0));
			float g = PdfUtil.toFloat(arr.get(1));
			float b = PdfUtil.toFloat(arr.get(2));

			// The float Color constructor rejects components outside 0..1; the fallback clamps
			// them, so C = [1.2, -0.1, 0.5] gives (1, 0, 0.5).
			try {
				textColor = new Color(r, g, b);

			} catch (IllegalArgumentException e) {
				if (r < 0)
					r = 0;
				if (g < 0)
					g = 0;
				if (b < 0)
					b = 0;

				if (r > 1)
					r = 1;
				if (g > 1)
					g = 1;
				if (b > 1)
					b = 1;

				textColor = new Color(r, g, b);
			}
		}

		PdfObject style = dict.get("F");
		if (style != null && style instanceof PdfNumber) {
			textStyle = ((PdfNumber) style).intValue();
		}
	}

	/**
	 * An "A" dictionary takes priority; "Dest" is turned into a single goto action only when "A"
	 * is not a dictionary.
	 */
	private void loadActions(PdfDictionary dict, PageContext pageContext,
			ActionContext context) throws PDFException {
		PdfObject a = dict.find("A");
		PdfObject dest = dict.find("Dest");

		if (a instanceof PdfDictionary) {
			ActionConverter.collectActions((PdfDictionary) a, actions,
					pageContext, context);
		} else if (dest != null) {
			actions.add(ActionConverter.createGotoAction(dest, pageContext));
		}
	}

	private void addChildDict(BookmarkNode child) throws PDFException {
		// The current child count is the index just past the end, so linkChildAt treats the child
		// as the new last entry.
		int ind = getChildCount();
		linkChildAt(child, ind);
	}

	/**
	 * When this node has a dictionary the child must have one too; linking happens before the
	 * child joins the list, because linkChildAt reads neighbours by index from the list as it was.
	 */
	public void addChild(BookmarkNode child) throws PDFException {
		if (children == null)
			children = new Vector<Bookmark>();

		if (dictionary != null) {
			addChildDict(child);
		}

		children.add(child);
		child.setParent(this);
		// Calling setOpen with the child's own state rewrites Count on this node and every
		// ancestor to include the new child.
		child.setOpen(child.isOpen());
	}

	@Override
	public Bookmark addChildBookmark(String title) throws PDFException {
		BookmarkNode child = new BookmarkNode(this);
		// A new child gets a fresh dictionary only when this node has one, so an in-memory tree
		// stays free of dictionaries.
		if (dictionary != null)
			child.dictionary = new PdfDictionary();

		child.setTitle(title);
		addChild(child);
		return child;
	}

	@Override
	public int getChildCount() {
		if (children == null)
			return 0;
		return children.size();
	}

	@Override
	public boolean isLeaf() {
		return children == null || children.size() == 0;
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public Enumeration children() {
		if (children == null)
			return null;
		return children.elements();
	}

	@Override
	public Vector<Bookmark> getChildren() {
		return children;
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	/**
	 * The index is a position in the child list before insertion. With children [A, B] and index
	 * 1: A.Next and B.Prev point to the child, and the child's Prev is A and its Next is B. With
	 * index 2, the child becomes Last and its Next is removed.
	 */
	private void linkChildAt(BookmarkNode child, int index)
			throws PDFException {
		child.catalog = catalog;

		BookmarkNode prev = null;
		BookmarkNode next = null;

		int count = getChildCount();

		if (index > 0) {
			prev = (BookmarkNode) getChildAt(index - 1);
			prev.dictionary.setRef(NEXT_KEY, child.dictionary);
			child.dictionary.setRef(PREV_KEY, prev.dictionary);

		} else {
			dictionary.setRef(FIRST_KEY, child.dictionary);
			child.dictionary.remove(PREV_KEY);
		}

		if (index < count) {
			next = (BookmarkNode) getChildAt(index);
			next.dictionary.setRef(PREV_KEY, child.dictionary);
			child.dictionary.setRef(NEXT_KEY, next.dictionary);
		} else {
			dictionary.setRef(LAST_KEY, child.dictionary);
			child.dictionary.remove(NEXT_KEY);
		}

		child.dictionary.setRef(PARENT_KEY, dictionary);
	}

	/**
	 * Count is the number of visible descendants, negated when the node is closed and removed when
	 * zero; for example, a closed node with 3 visible descendants gets -3.
	 */
	private void updateCount() throws PDFException {

		if (dictionary == null)
			return;

		int vc = countVisible();

		if (!open)
			vc = -vc;

		if (vc == 0)
			dictionary.remove(COUNT_KEY);
		else {
			PdfObject co = dictionary.get(COUNT_KEY);
			PdfObject newCount = new PdfNumber(vc);
			// The entry is replaced only when the number differs, so recounting an unchanged
			// subtree leaves the dictionary untouched.
			if (co == null || newCount.numericValue() != co.numericValue())
				dictionary.put(COUNT_KEY, newCount);
		}
	}

	/**
	 * Each child counts once, and its own visible descendants are added only when it is open. With
	 * child A open holding 2 leaves and child B closed holding 5, the result is 1 + 2 + 1 = 4.
	 */
	private int countVisible() {
		int count = 0;
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				count++;
				BookmarkNode child = (BookmarkNode) children.get(i);
				if (child.isOpen())
					count += child.countVisible();
			}
		}
		return count;
	}

	/**
	 * Each source child must have a dictionary. Its copy loses Parent, has its references remapped
	 * through mapRefs, and is rebuilt as a recorded node; addChild then rewrites its
	 * Prev/Next/Parent links under this node.
	 */
	public void copyChildren(BookmarkNode srcNode,
			Hashtable<PdfObject, PDFReference> mapRefs, PageContext pageContext,
			ActionContext context) throws PDFException {
		for (int i = 0; i < srcNode.getChildCount(); i++) {
			BookmarkNode srcbm = (BookmarkNode) srcNode.getChildAt(i);

			PdfDictionary d = (PdfDictionary) srcbm.dictionary.copy();
			d.remove(PARENT_KEY);

			// replace object references
			d.replaceReferences(mapRefs);
			BookmarkNode newChild = new BookmarkNode(this, d, catalog,
					pageContext, context, true);
			addChild(newChild);
		}
	}

	@Override
	public void addAction(Action action) throws PDFException {
		// The action joins the in-memory list even when there is no dictionary to write it to.
		actions.add(action);

		if (dictionary == null)
			return;

		// Needs the catalog, which comes from construction with recordDict or from linkChildAt.
		PdfDictionary actD = ActionConverter.createActionDict(action, (PdfDictionary) catalog.get("Pages"));

		PdfDictionary sdict = (PdfDictionary) dictionary
				.find("A");
		if (sdict != null) {
			// need to find last dictionary
			PdfDictionary d = (PdfDictionary) sdict
					.get("Next");
			// Follows Next to the end of the existing action chain so the new action runs last.
			while (d != null) {
				sdict = d;
				d = (PdfDictionary) sdict.get("Next");
			}
			sdict.setRef("Next", actD);
		} else
			dictionary.setRef("A", actD);
	}

	@Override
	public void remove(MutableTreeNode newChild) {
		if (newChild instanceof BookmarkNode) {
			BookmarkNode dnewChild = (BookmarkNode) newChild;
			try {

				// unlink node from the tree
				if (dictionary != null)
					unlinkChild((BookmarkNode) newChild);

				if (children != null && children.contains(newChild)) {
					children.remove(newChild);
				}
				dnewChild.setOpen(dnewChild.isOpen());
			} catch (PDFException e) {
				DebugLog.logError(e);
			}
		}

	}

	/**
	 * The child must be in the list. First, last and middle positions are handled separately; for
	 * example, removing B from [A, B, C] sets A.Next to C and C.Prev to A. The removed
	 * dictionary's own links are left as they were.
	 */
	private void unlinkChild(BookmarkNode child) throws PDFException {
		int count = getChildCount();
		int ind = getIndex(child);

		if (ind == 0) {
			if (count > 1) {
				BookmarkNode next = (BookmarkNode) getChildAt(1);
				dictionary.setRef(FIRST_KEY, next.dictionary);
				next.dictionary.remove(PREV_KEY);
			} else {
				dictionary.remove(FIRST_KEY);
				dictionary.remove(LAST_KEY);
			}
		} else if (ind == count - 1) {
			if (count > 1) {
				BookmarkNode prev = (BookmarkNode) getChildAt(count - 2);
				dictionary.setRef(LAST_KEY, prev.dictionary);
				prev.dictionary.remove(NEXT_KEY);
			}
		} else {
			BookmarkNode prev = (BookmarkNode) getChildAt(ind - 1);
			BookmarkNode next = (BookmarkNode) getChildAt(ind + 1);
			prev.dictionary.setRef(NEXT_KEY, next.dictionary);
			next.dictionary.setRef(PREV_KEY, prev.dictionary);
		}

	}

	@Override
	public void setTextColor(Color c) {
		textColor = c;
		if (dictionary != null) {
			if (c != null) {
				PdfArray carr = new PdfArray();
				carr.add(new PdfReal(c.getRed() / 255.0));
				carr.add(new PdfReal(c.getGreen() / 255.0));
				carr.add(new PdfReal(c.getBlue() / 255.0));
				dictionary.put("C", carr);
			} else
				dictionary.delete("C"); // remove the property
		}
	}

	@Override
	public void setTextStyle(int style) {
		textStyle = style;
		if (dictionary != null) {
			dictionary.put("F", new PdfNumber(style));
		}
	}

	@Override
	public void setUserObject(Object o) {
		// Called when a tree cell is edited; a null value or an unchanged title changes nothing.
		if (o != null && !PdfUtil.isEqual(o, getTitle())) {
			setTitle(o.toString());
		}
	}

	@Override
	public void setTitle(String title) {
		this.title = title;

		if (dictionary != null) {
			dictionary.put("Title", new PDFString(title));
		}

	}

	@Override
	public void insert(MutableTreeNode child, int index) {
		if (child instanceof BookmarkNode) {
			BookmarkNode dchild = (BookmarkNode) child;
			try {

				// link node to the tree
				if (dictionary != null)
					linkChildAt(dchild, index);

				if (children == null)
					children = new Vector<Bookmark>();

				children.insertElementAt((BookmarkNode) child, index);
				child.setParent(this);
				dchild.setOpen(dchild.isOpen());
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void remove(int i) {
		remove((MutableTreeNode) getChildAt(i));
	}

	@Override
	public void removeFromParent() {
		((MutableTreeNode) getParent()).remove(this);
	}

	@Override
	public TreeNode getChildAt(int i) {
		if (children == null)
			return null;
		return children.get(i);
	}

	@Override
	public int getIndex(TreeNode node) {
		if (children == null)
			return -1;
		return children.indexOf(node);
	}

	@Override
	public String toString() {
		return title;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Color getTextColor() {
		return textColor;
	}

	@Override
	public void setParent(MutableTreeNode parent) {
		if (parent instanceof BookmarkNode)
			this.parent = (BookmarkNode) parent;
	}

	@Override
	public int getTextStyle() {
		return textStyle;
	}

	/**
	 * Only a direct child of this node is renamed; other targets are ignored.
	 */
	public void setNodeTitle(MutableTreeNode target, String newTitle) {
		if (children != null && children.contains(target)) {
			if (target instanceof Bookmark) {
				Bookmark b = ((Bookmark) target);
				b.setTitle(newTitle);
			}
		}
	}

	@Override
	public Bookmark insertChildBookmark(String title, int i)
			throws PDFException {
		BookmarkNode newChild = new BookmarkNode(this);
		if (dictionary != null)
			newChild.dictionary = new PdfDictionary();

		newChild.setTitle(title);
		insert(newChild, i);
		return newChild;
	}

	@Override
	public Bookmark getParentBookmark() {
		return (Bookmark) getParent();
	}

	@Override
	public Bookmark getChildBookmarkAt(int i) {
		return (Bookmark) getChildAt(i);
	}

	@Override
	public int getBookmarkIndex(Bookmark b) {
		if (b instanceof BookmarkNode)
			return getIndex((TreeNode) b);

		return -1;
	}

	@Override
	public void removeChildBookmark(int i) throws PDFException {
		remove(i);
	}

	/**
	 * The whole subtree is skipped, children included, when this node has no dictionary. A Dest
	 * array whose first element is the very page object is removed; otherwise the "A" chain is
	 * pruned for that page. In-memory goto actions for pp are then dropped, and each child is
	 * handled recursively.
	 */
	public void clearPageRefs(PdfDictionary page, IPDFPage pp)
			throws PDFException {
		if (dictionary != null) {

			// check if it refers the page dictionary and remove it if needed
			PdfObject d = dictionary.find("Dest");
			if (d != null) {
				if (d instanceof PdfArray
						&& ((PdfArray) d).get(0) == page)
					dictionary.remove("Dest");
			} else {
				// check the actions
				PdfDictionary a = (PdfDictionary) dictionary
						.find("A");
				if (a != null)
					ActionConverter.setPrunedNext(dictionary,
							"A", a, page);
			}

			// test for a page reference
			for (int i = 0; i < actions.size(); i++) {
				Action act = (Action) actions.get(i);
				if (act instanceof GotoPageAction) {
					GotoPageAction gact = (GotoPageAction) act;
					if (gact.getPage() != null && gact.getPage() == pp) {
						actions.remove(i);
						// Stepping back keeps the element that shifted into slot i from being
						// skipped.
						i--;
					}
				}
			}
			// clear the children
			for (int i = 0; i < children.size(); i++)
				((BookmarkNode) children.get(i)).clearPageRefs(page, pp);
		}
	}

	/**
	 * Search the tree for a reference to the target page and return the bookmark
	 */
	public Bookmark findBookmarkForPage(IPDFPage target) {

		// check for an action with the specified target pages
		if (actions != null) {
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof GotoPageAction) {
					GotoPageAction a = (GotoPageAction) (actions.get(i));
					if (!PdfUtil.isEmpty(a.getDestinationName())) {
						ResolvedDestination r;
						try {
							r = ((PdfDocument) target.getIDocument())
									.findDestination(a.getDestinationName());
							if (r != null && r.getPage() == target)
								// found it
								return this;
						} catch (Exception e) {
							DebugLog.logError(e);
						}
					} else {
						if (a.getPage() == target)
							return this;
					}
				}
			}
		}

		// search the children
		for (int i = 0; i < children.size(); i++) {
			Bookmark b = ((BookmarkNode) children.get(i))
					.findBookmarkForPage(target);
			if (b != null)
				return b;
		}
		return null;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void setOpen(boolean open) throws PDFException {

		if (isRoot)
			return;

		this.open = open;
		// update the visible count of all the ancestors
		BookmarkNode n = parent;
		while (n != null) {
			n.updateCount();
			n = (BookmarkNode) n.getParent();
		}
	}

	public TreeNode[] getPath() {
		return buildPath(this, 0);
	}

	/**
	 * Recursion counts the depth up to the root, allocates the array there, and fills it from the
	 * back. For root → A → this, the null call gets depth 3 and makes a 3-slot array; root goes to
	 * slot 0, A to slot 1 and this node to slot 2.
	 */
	private TreeNode[] buildPath(TreeNode aNode, int depth) {
		TreeNode[] nodes;

		if (aNode == null) {
			if (depth == 0)
				return null;
			else
				nodes = new TreeNode[depth];
		} else {
			depth++;
			nodes = buildPath(aNode.getParent(), depth);
			nodes[nodes.length - depth] = aNode;
		}
		return nodes;
	}

	/**
	 * Sets the open/closed state of each bookmark based on the panel display
	 * property
	 */
	public static void syncExpansion(BookmarkTreePanel panel) {

		try {
			if (panel.getBookmarkTree() != null) {
				Object root = panel.getBookmarkTree().getModel().getRoot();
				if (root instanceof BookmarkNode) {
					syncExpansionNode(panel, (BookmarkNode) root);
				}
			}
		} catch (PDFException e) {
			if (DebugLog.isDebugEnabled()) {
				e.printStackTrace();
			}
		}
	}

	private static void syncExpansionNode(BookmarkTreePanel panel,
			BookmarkNode node) throws PDFException {
		BookmarkNode n = node;
		// The field is set directly rather than through setOpen, so the root's flag follows the
		// tree too and no ancestor walk is made.
		n.open = panel.getBookmarkTree().isExpanded(new TreePath(n.getPath()));
		for (int i = 0; i < n.getChildCount(); i++) {
			syncExpansionNode(panel, (BookmarkNode) n.getChildBookmarkAt(i));
			// Count is recomputed after each child is synced, so the final value uses every
			// child's new open state.
			n.updateCount();
		}
	}

	/**
	 * Titles get a 1-based page suffix when one is found, so a bookmark on page index 4 reads
	 * "Intro (pg.5)"; the title must be non-null.
	 */
	public String getLabel(IPDFDocument doc) {
		int pageIndex = findPageNumber(doc);

		return getTitle().trim()
				+ ((pageIndex > 0) ? (" (pg." + pageIndex + ")") : "");
	}

	/**
	 * convert the bookmark to an XML element
	 */
	public XmlElement toElement(IPDFDocument doc) {
		XmlElement e = new XmlElement("bookmark");
		e.setAttribute("title", getTitle().trim());
		int pageIndex = findPageNumber(doc);
		if (pageIndex > 0) {
			e.setAttribute("page", new Integer(pageIndex));
		}
		return e;
	}

	/**
	 * Scan the actions for the target page and return its page number
	 */
	private int findPageNumber(IPDFDocument doc) {
		Vector<?> actions = getActions();
		for (int i = 0; i < actions.size(); i++) {
			Object o = actions.get(i);
			if (o instanceof GotoPageAction) {
				if (PdfUtil.isEmpty(((GotoPageAction) o)
						.getDestinationName())) {
					return ((GotoPageAction) o).getPage().getPageIndex() + 1;
				} else {
					ResolvedDestination r;
					try {
						r = ((PdfDocument) doc)
								.findDestination(((GotoPageAction) o)
										.getDestinationName());
						if (r == null)
							continue;

						return r.getPage().getPageIndex() + 1;
					} catch (Exception e) {
						DebugLog.logError(e);
					}
				}

			}
		}
		return -1;
	}

	public boolean hasJavaScriptAction() {
		if (actions != null) {
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction)
					return true;
			}
		}
		return false;
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}

}
