package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.form.acroform.XFAData.FormNode;

import java.util.Vector;

/**
 * A node of the XFA template tree (a subform, exclusion group or field) and the data node that
 * the field resolver attached to it. Unnamed subforms are transparent: lookups pass through them.
 */
public class FieldNode {
	private static final String SUBFORM = "subform";
	private static final String SUBFORM_SET = "subformSet";
	private static final String AREA = "area";
	private static final String FIELD = "field";
	private static final String EXCL_GROUP = "exclGroup";

	private final FieldNode parent;
	private final FormNode template;
	private final boolean container;
	private final Vector<FieldNode> children = new Vector<FieldNode>();
	private FormNode data;

	/**
	 * @param parent the parent node, null for the root
	 * @param template the template node
	 * @param container whether the node holds subforms and fields
	 */
	public FieldNode(FieldNode parent, FormNode template, boolean container) {
		this.parent = parent;
		this.template = template;
		this.container = container;
		if (container) {
			for (int i = 0; i < template.getChildCount(); i++) {
				FormNode child = template.getChild(i);
				String tag = child.getName();
				if (SUBFORM.equals(tag) || SUBFORM_SET.equals(tag) || AREA.equals(tag)) {
					children.add(new FieldNode(this, child, true));
				} else if (FIELD.equals(tag) || EXCL_GROUP.equals(tag)) {
					children.add(new FieldNode(this, child, false));
				}
			}
		}
	}

	public FieldNode getParent() {
		return parent;
	}

	public FormNode getTemplate() {
		return template;
	}

	/**
	 * @return the data node attached to this node, or null
	 */
	public FormNode getData() {
		return data;
	}

	/**
	 * @return the name attribute of the template node, or null
	 */
	public String getName() {
		Object name = template.getAttribute("name");
		return name != null ? name.toString() : null;
	}

	public boolean isContainer() {
		return container;
	}

	public boolean isTransparent() {
		return container && getName() == null;
	}

	public Vector<FieldNode> getChildren() {
		return children;
	}

	/**
	 * @return the children whose template node is of this kind (e.g. "subform")
	 */
	public Vector<FieldNode> getChildrenNamed(String type) {
		Vector<FieldNode> found = new Vector<FieldNode>();
		for (int i = 0; i < children.size(); i++) {
			if (type.equals(children.get(i).template.getName())) {
				found.add(children.get(i));
			}
		}
		return found;
	}

	public void attach(FormNode dataNode) {
		this.data = dataNode;
	}

	/**
	 * Attaches the data node to the count-th child of that name (looking through transparent
	 * subforms) and returns the child, or null when there is none. A repeating node (its occur
	 * max -1 or above count) gets the instances it needs. A container only takes a data node with
	 * children, a field only one without.
	 */
	public FieldNode findMatch(FormNode dataNode, int count) {
		FieldNode match = getChildNode(dataNode.getName(), count, false);
		if (match == null && count > 0) {
			FieldNode first = getChildNode(dataNode.getName(), 0, false);
			if (first != null) {
				int max = first.getMaxOccurrences();
				if (max == -1 || count < max) {
					match = getChildNode(dataNode.getName(), count, true);
				}
			}
		}
		if (match == null) {
			return null;
		}
		boolean hasChildren = dataNode.getChildCount() > 0;
		if (match.container != hasChildren && !(match.container && match.children.size() == 0)) {
			return null;
		}
		match.attach(dataNode);
		return match;
	}

	/**
	 * Finds the index-th child with this name, through transparent subforms. With create set, a
	 * missing instance is added after the last one, from the same template node.
	 */
	public FieldNode getChildNode(String name, int index, boolean create) {
		Vector<FieldNode> found = new Vector<FieldNode>();
		collectNamed(name, found);
		if (index < found.size()) {
			return found.get(index);
		}
		if (create && found.size() > 0) {
			FieldNode first = found.get(0);
			FieldNode last = null;
			for (int i = found.size(); i <= index; i++) {
				last = first.parent.addInstance(first);
			}
			return last;
		}
		return null;
	}

	private void collectNamed(String name, Vector<FieldNode> found) {
		for (int i = 0; i < children.size(); i++) {
			FieldNode c = children.get(i);
			if (name.equals(c.getName())) {
				found.add(c);
			} else if (c.isTransparent()) {
				c.collectNamed(name, found);
			}
		}
	}

	/**
	 * Finds the index-th child subform whose template node is of this kind; with create set, a
	 * missing one is added.
	 */
	public FieldNode getSubform(String type, int index, boolean create) {
		Vector<FieldNode> found = getChildrenNamed(type);
		if (index < found.size()) {
			return found.get(index);
		}
		if (create && found.size() > 0) {
			FieldNode last = null;
			for (int i = found.size(); i <= index; i++) {
				last = addInstance(found.get(0));
			}
			return last;
		}
		return null;
	}

	private FieldNode addInstance(FieldNode model) {
		FieldNode instance = new FieldNode(this, model.template, model.container);
		int pos = children.lastIndexOf(model);
		for (int i = children.size() - 1; i > pos; i--) {
			if (children.get(i).template.equals(model.template)) {
				pos = i;
				break;
			}
		}
		children.insertElementAt(instance, pos + 1);
		return instance;
	}

	/**
	 * Completes the merge: every named node that no data was attached to gets a new, empty data
	 * node under the data of its nearest attached ancestor (or the given data root), so that
	 * the data holds a node for every field.
	 */
	public void finish(FormNode dataRoot) {
		FormNode under = data != null ? data : dataRoot;
		for (int i = 0; i < children.size(); i++) {
			FieldNode c = children.get(i);
			if (c.isTransparent()) {
				c.finish(under);
				continue;
			}
			if (c.data == null && c.getName() != null && !"none".equals(c.getBindMatch())) {
				FormNode created = new FormNode(c.getName());
				under.addChild(created);
				c.attach(created);
			}
			if (c.container) {
				c.finish(c.data != null ? c.data : under);
			}
		}
	}

	/**
	 * @return the max attribute of the template's occur child: 1 when absent, -1 for unlimited
	 */
	public int getMaxOccurrences() {
		FormNode occur = template.getChild("occur");
		Object max = occur != null ? occur.getAttribute("max") : null;
		if (max == null) {
			return 1;
		}
		try {
			return Integer.parseInt(max.toString().trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private String getBindMatch() {
		FormNode bind = template.getChild("bind");
		if (bind == null) {
			return null;
		}
		Object match = bind.getAttribute("match");
		return match != null ? match.toString() : null;
	}
}
