/*
 * Holds an XML element tree in memory, reads documents into it through SAX, and hands it to
 * XmlWriter for writing. Each element keeps its child elements in two places: the children vector,
 * used for lookup by name or index, and the content list, where the same objects sit in document
 * order among text strings and raw markup. Every method that adds or removes children updates
 * both. Parsing first clears the element and then refills it from the document's root, so one
 * instance can be reused.
 */
package com.solvalio.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.solvalio.pdf.dialogs.RectUtil;

/**
 * An element of an XML tree: a name, attributes in the order they were set or read, and content
 * made of text, child elements and raw markup, kept in document order so mixed content (rich
 * text) survives a round trip. Forms (XFDF, XDP, XFA data), annotation export and the settings
 * strings are read and written through it.
 */
public class XmlElement {
	/**
	 * Null for an element that is written as its content alone; parse replaces it with the root's
	 * qualified name.
	 */
	private String name;
	/**
	 * Insertion order is kept, so attributes are written back in the order they were read or set;
	 * values are never null because setAttribute removes the key instead.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	/**
	 * Child elements only, for lookup by name and index; every entry also sits in content, and
	 * addChild, removeChild and setContent keep the two in step.
	 */
	private final Vector<XmlElement> children = new Vector<XmlElement>();
	// Text (String), child elements (XmlElement) and raw markup (Markup), in document order.
	private final List<Object> content = new ArrayList<Object>();

	/** Markup given with setContent, written as it is. */
	static final class Markup {
		/**
		 * Appended by XmlWriter exactly as given, without escaping.
		 */
		final String xml;

		Markup(String xml) {
			this.xml = xml;
		}
	}

	/**
	 * An element without a name: it is filled by parse, or written as its content only.
	 */
	public XmlElement() {
		this(null);
	}

	public XmlElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getTagName() {
		return name;
	}

	public String getType() {
		return name;
	}

	/* ---------------------------------------------------------------- attributes */

	/**
	 * Sets an attribute. A Date is written as a PDF date string (D:YYYYMMDDHHmmSS+HH'mm'), any
	 * other value with String.valueOf; a null value removes the attribute.
	 */
	public void setAttribute(String key, Object value) {
		// Removing the key on null keeps every stored value non-null, which XmlWriter.escape needs
		// because it calls length() on the value.
		if (value == null) {
			attributes.remove(key);
		} else if (value instanceof Date) {
			attributes.put(key, RectUtil.toPdfDate((Date) value).getTextValue());
		} else {
			// Numbers and other objects go through String.valueOf, so 1.5f is stored as "1.5".
			attributes.put(key, String.valueOf(value));
		}
	}

	public void put(String key, String value) {
		setAttribute(key, value);
	}

	/** The attribute's value, or null when the element has no such attribute. */
	public String getAttribute(String key) {
		return attributes.get(key);
	}

	/** The attribute's value, or defaultValue when the element has no such attribute. */
	public String getAttribute(String key, String defaultValue) {
		String value = attributes.get(key);
		return value != null ? value : defaultValue;
	}

	public String getOptionalAttribute(String key) {
		return getAttribute(key);
	}

	public String findAttribute(String key) {
		return getAttribute(key);
	}

	public String get(String key) {
		return getAttribute(key);
	}

	public String getAttributeValue(String key) {
		return getAttribute(key);
	}

	public String getValue(String key) {
		return getAttribute(key);
	}

	public String getProperty(String key) {
		return getAttribute(key);
	}

	/** The attribute as an int; 0 when absent. A value that is not a number throws NumberFormatException. */
	public int getIntAttribute(String key) {
		return getIntAttribute(key, 0);
	}

	/** The attribute as an int; defaultValue when absent. A value that is not a number throws NumberFormatException. */
	public int getIntAttribute(String key, int defaultValue) {
		String value = attributes.get(key);
		if (value == null) {
			return defaultValue;
		}
		// Surrounding white space is trimmed first, so " 12 " gives 12, while "1.5" still throws.
		return Integer.parseInt(value.trim());
	}

	/** The attribute as a double; 0 when absent. A value that is not a number throws NumberFormatException. */
	public double getDoubleAttribute(String key) {
		String value = attributes.get(key);
		if (value == null) {
			return 0;
		}
		// Trimmed as well; Double.parseDouble also accepts forms such as "1e3", which gives
		// 1000.0.
		return Double.parseDouble(value.trim());
	}

	/** The attribute as a float; 0 when absent. A value that is not a number throws NumberFormatException. */
	public float getFloatAttribute(String key) {
		// Narrowed from the double, so precision beyond a float is lost.
		return (float) getDoubleAttribute(key);
	}

	public double getDouble(String key) {
		return getDoubleAttribute(key);
	}

	/**
	 * The attribute as a boolean: true when it reads trueValue, false when it reads falseValue
	 * (either ignoring case), defaultValue when absent. Any other value throws an XmlException.
	 */
	public boolean getBooleanAttribute(String key, String trueValue, String falseValue, boolean defaultValue) {
		String value = attributes.get(key);
		if (value == null) {
			return defaultValue;
		}
		// Trimmed before comparing, so " YES " matches a trueValue of "yes".
		value = value.trim();
		if (value.equalsIgnoreCase(trueValue)) {
			return true;
		}
		if (value.equalsIgnoreCase(falseValue)) {
			return false;
		}
		throw new XmlException("Attribute " + key + " of " + name + " is \"" + value + "\", expected \"" + trueValue
				+ "\" or \"" + falseValue + "\"");
	}

	public boolean getBoolean(String key, String trueValue, String falseValue, boolean defaultValue) {
		return getBooleanAttribute(key, trueValue, falseValue, defaultValue);
	}

	/**
	 * The live map, not a copy; XmlWriter iterates it to write the attributes in order.
	 */
	Map<String, String> getAttributes() {
		return attributes;
	}

	/* ---------------------------------------------------------------- text */

	/**
	 * The element's own text (its text nodes joined, child elements left out), or null when it
	 * has none.
	 */
	public String getText() {
		// Stays null until the first text node, so an element without text gives null while one
		// holding an empty string gives "". For example, content ["a", child, "b"] gives "ab".
		StringBuilder text = null;
		for (Object node : content) {
			if (node instanceof String) {
				if (text == null) {
					text = new StringBuilder();
				}
				text.append((String) node);
			}
		}
		return text != null ? text.toString() : null;
	}

	/**
	 * Replaces the element's own text, keeping its child elements; null removes the text.
	 */
	public void setText(String text) {
		// Every text node is dropped wherever it sat, and the new text goes to index 0, ahead of
		// all children; markup nodes stay. For example, ["a", b, "c"] with setText("x") becomes
		// ["x", b].
		for (Iterator<Object> it = content.iterator(); it.hasNext();) {
			if (it.next() instanceof String) {
				it.remove();
			}
		}
		if (text != null) {
			content.add(0, text);
		}
	}

	/**
	 * Replaces the whole content of the element with markup that is written as it is (an XML
	 * declaration at its start is left out). An element without a name is written as this
	 * markup alone.
	 */
	public void setContent(String xml) {
		// Both lists are cleared, so earlier children are no longer found by getChild or written.
		content.clear();
		children.clear();
		if (xml != null) {
			content.add(new Markup(stripDeclaration(xml)));
		}
	}

	/**
	 * The content node at index, as text: a text node as it is, a child element or markup as
	 * XML. Null when there is no such node.
	 */
	public String getTextAt(int index) {
		// The index counts content nodes (text, markup and elements alike), not children, so
		// getTextAt(1) and getChild(1) can refer to different nodes.
		if (index < 0 || index >= content.size()) {
			return null;
		}
		Object node = content.get(index);
		// Markup is unwrapped here because it has no toString of its own; a child element's
		// toString gives its XML, and a String gives itself.
		if (node instanceof Markup) {
			return ((Markup) node).xml;
		}
		return node.toString();
	}

	/**
	 * The live list that XmlWriter walks in document order; changing it directly bypasses the
	 * children vector.
	 */
	List<Object> getContent() {
		return content;
	}

	/* ---------------------------------------------------------------- children */

	public void addChild(XmlElement child) {
		// Added to both lists, so the child can be looked up and is written after the existing
		// content.
		children.add(child);
		content.add(child);
	}

	/**
	 * Adds a child element with the given name holding text (none when text is null), and
	 * returns it.
	 */
	public XmlElement addChild(String childName, String text) {
		XmlElement child = new XmlElement(childName);
		// setText(null) adds nothing, so a null text gives an empty element, written as a
		// self-closing tag.
		child.setText(text);
		addChild(child);
		return child;
	}

	public void removeChild(XmlElement child) {
		// XmlElement does not override equals, so Vector.remove and the identity test on content
		// both match the same object.
		children.remove(child);
		for (Iterator<Object> it = content.iterator(); it.hasNext();) {
			if (it.next() == child) {
				it.remove();
			}
		}
	}

	/** The first child element with this name, or null. */
	public XmlElement getChild(String childName) {
		// childName must not be null, because equals is called on it; children without a name
		// never match.
		for (XmlElement child : children) {
			if (childName.equals(child.name)) {
				return child;
			}
		}
		return null;
	}

	public XmlElement getChildElement(String childName) {
		return getChild(childName);
	}

	/** The child element at index, or null when there is none. */
	public XmlElement getChild(int index) {
		// Indexes count child elements only and skip text and markup nodes.
		if (index < 0 || index >= children.size()) {
			return null;
		}
		return children.get(index);
	}

	public XmlElement getChildAt(int index) {
		return getChild(index);
	}

	public int getChildCount() {
		return children.size();
	}

	public int childCount() {
		return children.size();
	}

	public int getNodeCount() {
		return children.size();
	}

	/**
	 * The child elements, in order. The list is a copy: children can be removed while walking
	 * it.
	 */
	public Vector<XmlElement> getChildren() {
		return new Vector<XmlElement>(children);
	}

	public Vector<XmlElement> getChildElements() {
		return getChildren();
	}

	public Vector<XmlElement> getNodes() {
		return getChildren();
	}

	/** The child elements with this name, in order. */
	public Vector<XmlElement> getChildren(String childName) {
		Vector<XmlElement> found = new Vector<XmlElement>();
		for (XmlElement child : children) {
			if (childName.equals(child.name)) {
				found.add(child);
			}
		}
		return found;
	}

	public Vector<XmlElement> getChildrenNamed(String childName) {
		return getChildren(childName);
	}

	public Vector<XmlElement> getElementsByName(String childName) {
		return getChildren(childName);
	}

	/** The text of the first child element with this name, or null when there is no such child. */
	public String getChildText(String childName) {
		XmlElement child = getChild(childName);
		return child != null ? child.getText() : null;
	}

	/**
	 * The text of the first child element with this name; defaultValue only when there is no
	 * such child (a child without text gives null).
	 */
	public String getChildValue(String childName, String defaultValue) {
		XmlElement child = getChild(childName);
		return child != null ? child.getText() : defaultValue;
	}

	/** Sets the text of the first child element with this name, adding the child when missing. */
	public void setChildText(String childName, String text) {
		// Only the first child with that name changes; other children with the same name keep
		// their text.
		XmlElement child = getChild(childName);
		if (child == null) {
			addChild(childName, text);
		} else {
			child.setText(text);
		}
	}

	/**
	 * This element or the first element below it (depth first, in document order) with this
	 * name, or null.
	 */
	public XmlElement findElement(String elementName) {
		// This element is checked before its descendants, so a matching root is returned even when
		// a descendant has the same name; recursion goes as deep as the tree.
		if (elementName.equals(name)) {
			return this;
		}
		for (XmlElement child : children) {
			XmlElement found = child.findElement(elementName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/* ---------------------------------------------------------------- reading */

	/**
	 * Reads an XML document into this element, which takes the name, attributes and content of
	 * the document's root element. A leading byte order mark or white space is skipped.
	 * 
	 * @throws XmlParseException if the text is not well-formed XML
	 */
	public void parse(String xml) {
		if (xml == null) {
			throw new XmlParseException("No XML to parse");
		}
		int start = 0;
		// Leading U+FEFF and white space are skipped because XML allows nothing before an XML
		// declaration; a newline in front of the declaration would otherwise make the parse fail.
		while (start < xml.length() && (xml.charAt(start) == '\uFEFF' || Character.isWhitespace(xml.charAt(start)))) {
			start++;
		}
		try {
			// The InputSource gets characters from a StringReader, so any encoding named in the
			// declaration is ignored.
			parse(new InputSource(new StringReader(xml.substring(start))));
		} catch (IOException e) {
			// The IOException is rethrown as an unchecked XmlParseException, so this overload
			// declares no IOException.
			throw new XmlParseException(e.getMessage(), e);
		}
	}

	/**
	 * Reads an XML document from a stream (its encoding taken from the document) into this
	 * element. The stream is not closed.
	 */
	public void parse(InputStream in) throws IOException {
		parse(new InputSource(in));
	}

	public void parseFile(File file) throws IOException {
		// The stream opened here is closed in finally even when parsing throws, whereas
		// parse(InputStream) leaves closing to its caller.
		InputStream in = new FileInputStream(file);
		try {
			parse(in);
		} finally {
			in.close();
		}
	}

	private void parse(InputSource source) throws IOException {
		// State is cleared before parsing, so after a parse error the element holds whatever was
		// built up to the failing point, not its old content.
		name = null;
		attributes.clear();
		children.clear();
		content.clear();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespaces off, element and attribute names arrive as qualified names with
			// their prefixes (for example xfa:data), and xmlns declarations arrive as ordinary
			// attributes, so both are written back unchanged.
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			SAXParser parser = factory.newSAXParser();
			try {
				// External DTDs and entities are never fetched.
				parser.getXMLReader().setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			} catch (SAXException e) {
				// a parser without this feature reads no external DTD anyway
			}
			// TreeBuilder writes the root element's name, attributes and content into this object.
			parser.parse(source, new TreeBuilder(this));
		} catch (ParserConfigurationException e) {
			throw new XmlParseException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new XmlParseException(e.getMessage(), e);
		}
	}

	/** Builds the tree from SAX events; the root element's data goes into the given element. */
	private static final class TreeBuilder extends DefaultHandler {
		/**
		 * The element the caller parses into; it takes the data of the first start tag instead of
		 * a new XmlElement being created.
		 */
		private final XmlElement root;
		/**
		 * Stack of elements whose end tag has not yet been read; its last entry receives new text
		 * and children.
		 */
		private final List<XmlElement> open = new ArrayList<XmlElement>();
		/**
		 * Text is buffered because SAX may split one text run across several characters calls; the
		 * buffer becomes a single node when the next tag starts or ends.
		 */
		private final StringBuilder text = new StringBuilder();

		TreeBuilder(XmlElement root) {
			this.root = root;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Any external entity or DTD the parser still asks for is read as empty text, so
			// nothing is fetched and its contents are left out.
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			flushText();
			XmlElement element;
			// Only the first start tag finds the stack empty, and its data goes into root.
			if (open.isEmpty()) {
				element = root;
				element.name = qName;
			} else {
				element = new XmlElement(qName);
				// Attached through addChild, so the new element enters both the parent's children
				// and its content.
				open.get(open.size() - 1).addChild(element);
			}
			for (int i = 0; i < atts.getLength(); i++) {
				element.attributes.put(atts.getQName(i), atts.getValue(i));
			}
			open.add(element);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Flushing before the pop attaches the element's trailing text to the element itself
			// rather than to its parent.
			flushText();
			XmlElement element = open.remove(open.size() - 1);
			// White space between child elements is layout, not text.
			if (!element.children.isEmpty()) {
				for (Iterator<Object> it = element.content.iterator(); it.hasNext();) {
					Object node = it.next();
					if (node instanceof String && ((String) node).trim().isEmpty()) {
						it.remove();
					}
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Characters outside the root element are dropped; with an empty stack, flushText
			// would have no element to attach them to.
			if (!open.isEmpty()) {
				text.append(ch, start, length);
			}
		}

		private void flushText() {
			if (text.length() > 0) {
				open.get(open.size() - 1).content.add(text.toString());
				text.setLength(0);
			}
		}
	}

	/* ---------------------------------------------------------------- writing */

	/** Writes this element as an XML document (UTF-8, with an XML declaration). */
	public void write(OutputStream out) throws IOException {
		// Written without indentation, so no white space is added between elements.
		new XmlWriter(out).write(this, false);
	}

	/** This element as XML, without a declaration. */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		// Written without a declaration and without indentation, starting at level 0.
		XmlWriter.append(out, this, false, 0);
		return out.toString();
	}

	private static String stripDeclaration(String xml) {
		int start = 0;
		// The same leading characters as in parse are skipped, but only to find the declaration;
		// without one, the text is returned unchanged, leading white space included.
		while (start < xml.length() && (xml.charAt(start) == '\uFEFF' || Character.isWhitespace(xml.charAt(start)))) {
			start++;
		}
		if (xml.startsWith("<?xml", start)) { //$NON-NLS-1$
			int end = xml.indexOf("?>", start); //$NON-NLS-1$
			if (end >= 0) {
				// Everything after ?> is kept, so a declaration followed by a newline and an
				// element becomes the newline and the element; a declaration without ?> is left in
				// place.
				return xml.substring(end + 2);
			}
		}
		return xml;
	}
}
