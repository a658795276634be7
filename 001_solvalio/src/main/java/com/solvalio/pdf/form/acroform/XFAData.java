package com.solvalio.pdf.form.acroform;

import com.solvalio.xml.XmlElement;

import java.util.Vector;

/**
 * The XML of an XFA form (template and data) as the form fields see it.
 */
public class XFAData {

	private XFAData() {
	}

	/**
	 * A node of an XFA packet: a view on an XML element, so that changes go into the XML that
	 * is written back.
	 */
	public static class FormNode {
		private final XmlElement element;

		public FormNode(String name) {
			this(new XmlElement(name));
		}

		public FormNode(XmlElement element) {
			this.element = element;
		}

		public XmlElement getElement() {
			return element;
		}

		public String getName() {
			return element.getName();
		}

		/**
		 * @return the node's text; for a template node with a value child, the text of the
		 *         value's first element (e.g. value/text)
		 */
		public String getValue() {
			return element.getText();
		}

		public void setValue(String value) {
			element.setText(value);
		}

		public Object getAttribute(String key) {
			return element.getAttribute(key);
		}

		public void setAttribute(String key, Object value) {
			element.setAttribute(key, value);
		}

		public int getChildCount() {
			return element.getChildCount();
		}

		/**
		 * @return the child at index, or null
		 */
		public FormNode getChild(int index) {
			XmlElement child = element.getChild(index);
			return child != null ? new FormNode(child) : null;
		}

		/**
		 * @return the first child with this name, or null
		 */
		public FormNode getChild(String name) {
			XmlElement child = element.getChild(name);
			return child != null ? new FormNode(child) : null;
		}

		/**
		 * @return the children with this name, in document order
		 */
		public Vector<FormNode> getChildren(String name) {
			Vector<FormNode> nodes = new Vector<FormNode>();
			Vector<XmlElement> children = element.getChildren(name);
			for (int i = 0; i < children.size(); i++) {
				nodes.add(new FormNode(children.get(i)));
			}
			return nodes;
		}

		public void addChild(FormNode child) {
			element.addChild(child.element);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof FormNode && ((FormNode) obj).element == element;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(element);
		}

		@Override
		public String toString() {
			return element.toString();
		}
	}
}
