/*
 * Builds a tree mirroring an XFA template's subforms, subform sets, areas, fields and exclusion
 * groups, and binds its nodes to data nodes. The constructor recurses over the template, so the
 * whole tree exists once the root is built. findChild and findChildByType look nodes up by name or
 * by tag, and add extra instances from an existing one when asked. resolveRef walks a dataRef path
 * through the data and leaves the rest of a path after a [*] step in matchName, which getMatchName
 * returns until the next resolveRef call.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.xml.XmlElement;

import java.util.Vector;

/**
 * A node of the XFA template tree as the field binder sees it: a subform (a container), an
 * exclusion group or a field, with the data node it was bound to. Unnamed subforms are
 * transparent: their children bind as if they stood in the parent. Extra instances of a
 * repeating node share its template element.
 */
public class BindingResult {
	/**
	 * Tags of the template elements that become nodes; any other child element is left out of the
	 * tree.
	 */
	private static final String SUBFORM = "subform";
	private static final String SUBFORM_SET = "subformSet";
	private static final String AREA = "area";
	private static final String FIELD = "field";
	private static final String EXCL_GROUP = "exclGroup";

	private BindingResult parent;
	private XmlElement fieldElement;
	private Vector<BindingResult> children;
	private boolean container;
	/**
	 * Set by bind; null until then.
	 */
	private DataNode dataNode;
	/**
	 * Written only by resolveRef, which resets it to null at its start.
	 */
	private String matchName;

	/**
	 * Builds the node for the template element and, for a container, the nodes of its subforms,
	 * exclusion groups and fields.
	 * 
	 * @param parent the parent node, null for the root
	 * @param fieldElement the template element
	 * @param container whether the node holds other nodes
	 */
	public BindingResult(BindingResult parent, XmlElement fieldElement, boolean container) {
		this.parent = parent;
		this.fieldElement = fieldElement;
		this.container = container;
		this.children = new Vector<BindingResult>();
		// A field, an exclusion group or a null element gets no children. Each container child
		// recurses, so building the root builds the whole tree.
		if (container && fieldElement != null) {
			Vector<XmlElement> elems = fieldElement.getChildElements();
			for (int i = 0; i < elems.size(); ++i) {
				XmlElement e = elems.get(i);
				String tag = e.getTagName();
				if (SUBFORM.equals(tag) || SUBFORM_SET.equals(tag) || AREA.equals(tag)) {
					children.add(new BindingResult(this, e, true));
				} else if (FIELD.equals(tag) || EXCL_GROUP.equals(tag)) {
					children.add(new BindingResult(this, e, false));
				}
			}
		}
	}

	public BindingResult getParent() {
		return parent;
	}

	public Vector<BindingResult> getChildren() {
		return children;
	}

	public XmlElement getFieldElement() {
		return fieldElement;
	}

	/**
	 * @return the data element this node is bound to, or null
	 */
	public XmlElement getCalcElement() {
		return dataNode != null ? dataNode.getDict() : null;
	}

	public DataNode getDataNode() {
		return dataNode;
	}

	/**
	 * @return the name that a field bound through a reference reads from its data node's
	 *         children, or null
	 */
	public String getMatchName() {
		return matchName;
	}

	public String getName() {
		return fieldElement != null ? fieldElement.getAttribute("name") : null;
	}

	public boolean isContainer() {
		return container;
	}

	public boolean isLeaf() {
		// A container with no subforms, groups or fields counts as a leaf, just as any field does.
		return !container || children.size() == 0;
	}

	/**
	 * An unnamed container does not make a level in the data.
	 */
	public boolean isTransparent() {
		return container && getName() == null;
	}

	private String getBindMatch() {
		XmlElement bind = fieldElement != null ? fieldElement.getChild("bind") : null;
		return bind != null ? bind.getAttribute("match") : null;
	}

	/**
	 * A node binds to data unless its bind element says match="none", or it is transparent.
	 */
	public boolean hasDataBinding() {
		// A node with no bind element, or a bind without match, binds to data; only match="none"
		// or transparency stops it.
		return !"none".equals(getBindMatch()) && !isTransparent();
	}

	public boolean isGlobal() {
		return "global".equals(getBindMatch());
	}

	/**
	 * A node bound by reference may share its data node with other nodes.
	 */
	public boolean isRepeat() {
		return "dataRef".equals(getBindMatch());
	}

	/**
	 * @return the ref of a dataRef binding, or null
	 */
	public String getBindRef() {
		XmlElement bind = fieldElement != null ? fieldElement.getChild("bind") : null;
		if (bind != null && "dataRef".equals(bind.getAttribute("match"))) {
			return bind.getAttribute("ref");
		}
		return null;
	}

	/**
	 * Binds this node to a data node and marks the data node as used.
	 */
	public void bind(DataNode node) {
		this.dataNode = node;
		// The node must not be null, since it is marked at once.
		node.setMatched(true);
	}

	/**
	 * @return the max attribute of the element's occur child: 1 when absent, -1 for unlimited
	 */
	public int getMaxOccurrences(XmlElement element) {
		// Example: max="3" gives 3 and max="-1" gives -1, while a missing occur, a missing max or
		// text such as "x" gives 1.
		XmlElement occur = element != null ? element.getChild("occur") : null;
		if (occur == null) {
			return 1;
		}
		String max = occur.getAttribute("max");
		if (max == null) {
			return 1;
		}
		try {
			return Integer.parseInt(max.trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/**
	 * @return how many children are instances of this template element
	 */
	public int getInstanceCount(XmlElement element) {
		int count = 0;
		for (int i = 0; i < children.size(); ++i) {
			// Compared by identity, so only instances sharing this very template element count,
			// which is how addInstance makes them.
			if (children.get(i).fieldElement == element) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Adds one more instance of a template element after the last one with that name.
	 */
	public BindingResult addInstance(String name, XmlElement element) {
		BindingResult instance = new BindingResult(this, element, isContainerElement(element));
		// Defaults to the end when no child carries the name, including when name is null.
		int pos = children.size();
		for (int i = children.size() - 1; i >= 0; --i) {
			if (name != null && name.equals(children.get(i).getName())) {
				pos = i + 1;
				break;
			}
		}
		// Putting the new instance right after its last sibling of the same name keeps the
		// getIndex numbering in creation order.
		children.insertElementAt(instance, pos);
		return instance;
	}

	private static boolean isContainerElement(XmlElement e) {
		String tag = e.getTagName();
		return SUBFORM.equals(tag) || SUBFORM_SET.equals(tag) || AREA.equals(tag);
	}

	/**
	 * @return the place of this node among its parent's children of the same name
	 */
	public int getIndex() {
		if (parent == null) {
			return 0;
		}
		int index = 0;
		String name = getName();
		for (int i = 0; i < parent.children.size(); ++i) {
			BindingResult c = parent.children.get(i);
			if (c == this) {
				return index;
			}
			// Unnamed children are counted together, so the second unnamed subform has index 1.
			if (name == null ? c.getName() == null : name.equals(c.getName())) {
				index++;
			}
		}
		return index;
	}

	/**
	 * Finds the index-th child with this name, looking through transparent children too. With
	 * create set, missing instances are added from the first one found.
	 */
	public BindingResult findChild(String name, int index, boolean create) {
		Vector<BindingResult> found = new Vector<BindingResult>();
		collectNamed(name, found);
		// Example: one city is found and index 2 is asked for with create set; instances are added
		// for indexes 1 and 2, and the one for 2 is returned.
		if (index < found.size()) {
			return found.get(index);
		}
		if (create && found.size() > 0) {
			BindingResult first = found.get(0);
			BindingResult last = null;
			for (int i = found.size(); i <= index; ++i) {
				// Instances go into the parent of the first match. That is a transparent child
				// when the match was found there, not necessarily this node.
				last = first.parent.addInstance(name, first.fieldElement);
			}
			return last;
		}
		return null;
	}

	private void collectNamed(String name, Vector<BindingResult> found) {
		for (int i = 0; i < children.size(); ++i) {
			BindingResult c = children.get(i);
			if (name.equals(c.getName())) {
				found.add(c);
			} else if (c.isTransparent()) {
				c.collectNamed(name, found);
			}
		}
	}

	/**
	 * Finds the index-th child whose template element has this tag (e.g. "subform").
	 */
	public BindingResult findChildByType(String type, int index, boolean create) {
		// Unlike findChild, this looks only at direct children; transparent containers are not
		// searched.
		int n = 0;
		BindingResult first = null;
		for (int i = 0; i < children.size(); ++i) {
			BindingResult c = children.get(i);
			if (c.fieldElement != null && type.equals(c.fieldElement.getTagName())) {
				if (first == null) {
					first = c;
				}
				if (n == index) {
					return c;
				}
				n++;
			}
		}
		if (create && first != null) {
			BindingResult last = null;
			for (int i = n; i <= index; ++i) {
				// Each pass appends one copy after the last child named like the first match, from
				// n up to index.
				last = addInstance(first.getName(), first.fieldElement);
			}
			return last;
		}
		return null;
	}

	/**
	 * Resolves a data reference ("$.a.b", "$record.a[*].b", "a.b[2]") from a data node. A step
	 * "[*]" takes every node of that name; when it is not the last step, the nodes of that step
	 * are returned and the rest of the path becomes the match name.
	 */
	public Vector<DataNode> resolveRef(String ref, DataNode from) {
		matchName = null;
		Vector<DataNode> current = new Vector<DataNode>();
		current.add(from);
		String[] steps = ref.split("\\.");
		for (int s = 0; s < steps.length; ++s) {
			String step = steps[s].trim();
			// Empty steps and the $, $record and $data roots are skipped, so every path starts at
			// from.
			if (step.length() == 0 || step.equals("$") || step.equals("$record") || step.equals("$data")) {
				continue;
			}
			String name = step;
			int index = 0;
			boolean all = false;
			int open = step.indexOf('[');
			int close = step.indexOf(']');
			if (open != -1 && close > open) {
				name = step.substring(0, open);
				String idx = step.substring(open + 1, close).trim();
				if (idx.equals("*")) {
					all = true;
				} else {
					try {
						index = Integer.parseInt(idx);
					} catch (NumberFormatException e) {
						// A non-numeric index such as "[x]" makes the whole reference resolve to
						// nothing.
						return new Vector<DataNode>();
					}
				}
			}
			Vector<DataNode> next = new Vector<DataNode>();
			for (int i = 0; i < current.size(); ++i) {
				Vector<DataNode> named = current.get(i).findChildren(name);
				if (all) {
					next.addAll(named);
				} else if (index < named.size()) {
					next.add(named.get(index));
				}
			}
			current = next;
			// Trace "$record.a[*].b": the a step collects every a child of from. Because steps
			// remain, matchName becomes "b" and the a nodes are returned rather than their b
			// children.
			if (all && s < steps.length - 1) {
				StringBuffer rest = new StringBuffer();
				for (int r = s + 1; r < steps.length; ++r) {
					if (rest.length() > 0) {
						rest.append('.');
					}
					rest.append(steps[r]);
				}
				matchName = rest.toString();
				break;
			}
		}
		return current;
	}

	/**
	 * @return the SOM path of this node, e.g. "form1[0].address[0].city[0]"
	 */
	public String getPath() {
		String own = (getName() != null ? getName() : "#" + (fieldElement != null ? fieldElement.getTagName() : "")) + "["
				+ getIndex() + "]";
		// The root node's own name is left off, so a path starts at the root's child. An unnamed
		// node shows as "#" plus its tag, such as "#subform[0]".
		if (parent == null || parent.parent == null) {
			return own;
		}
		return parent.getPath() + "." + own;
	}
}
