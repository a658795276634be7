/*
 * Mirrors an XmlElement subtree as a tree of DataNode objects, built eagerly and recursively in
 * the constructor, with each node keeping its source element, tag name, text and a parent link.
 * Child lookups by name ignore case and return children in source order. The matched flag is never
 * set here; FieldBinder.matchesNode reads it to skip data nodes already used by fields that do not
 * repeat.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.xml.XmlElement;

import java.util.Vector;

public class DataNode {
	private DataNode parent;
	private Vector<DataNode> children;
	private XmlElement dict;
	private String name;
	private String displayValue;
	private boolean matched;

	public DataNode (XmlElement src, DataNode parent) {
	    this.parent = parent;
		// Children are built before name is assigned and get this node as their parent, so
		// getFullName gives a complete path only after construction has finished.
		this.children = buildChildren (src);
		this.dict = src;
		this.name = src.getTagName ();
		this.displayValue = src.getText();
	}

	private Vector<DataNode> buildChildren (XmlElement src) {
		Vector<DataNode> childCopies = new Vector<DataNode> ();

		Vector<XmlElement> srcChildren = src.getChildElements ();
		for (int i = 0; i < srcChildren.size (); ++i) {
			XmlElement e = srcChildren.get (i);
			childCopies.add (new DataNode (e, this));
		}

		return childCopies;
	}

	public XmlElement getDict() {
		return dict;
	}

	public Vector<DataNode> getChildren() {
		return children;
	}

	public String getName() {
		return name;
	}
	
	public String getDisplayValue() {
		return displayValue;
	}

	/**
	 * Builds a dotted path by recursing to the root: a root named form with a child item gives
	 * form.item. A null name adds an empty segment.
	 */
	public String getFullName () {
		StringBuffer buf = new StringBuffer (parent != null ? parent.getFullName () + "." : "");
		buf.append (name != null ? name : "");
		
		return buf.toString ();
	}
	
	public boolean getMatched () {
		return matched;
	}

	public void setMatched (boolean matched) {
		this.matched = matched;
	}

	public boolean hasChildren () {
		if (children.size () > 0) {
			return true;
		}

		return false;
	}

	@Override
	public String toString () {
		return getName() + " = " + getDisplayValue();
	}

	/**
	 * Returns the first child whose name matches, ignoring case, or null if none does.
	 */
	public DataNode findChild (String name) {
		for (int i = 0; i < children.size (); ++i) {
			DataNode c = children.get (i);
			if (c.getName ().equalsIgnoreCase (name)) {
				return c;
			}
		}

		return null;
	}

	/**
	 * Collects every child whose name matches, ignoring case, in child order; the result is empty
	 * when there are none.
	 */
	public Vector<DataNode> findChildren (String name) {
		Vector<DataNode> result = new Vector<DataNode> ();

		for (int i = 0; i < children.size (); ++i) {
			DataNode c = children.get (i);
			if (c.getName ().equalsIgnoreCase (name)) {
				result.add (c);
			}
		}

		return result;
	}

	public DataNode getChild (int index) {
		return children.get(index);
	}
}
