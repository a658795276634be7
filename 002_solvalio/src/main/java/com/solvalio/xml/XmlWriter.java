/*
 * Serialises an XmlElement tree: write adds the UTF-8 declaration and does the encoding, while the
 * static append builds each element's text recursively and also serves XmlElement.toString. append
 * reads the attribute map and content list through package methods. It escapes text and attribute
 * values with escape and copies markup unchanged. Tab indentation is decided separately for each
 * element.
 */
package com.solvalio.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes an XmlElement tree as an XML document in UTF-8. Text and attribute values are escaped
 * so that reading the document back gives the same text.
 */
public class XmlWriter {
	private final OutputStream out;

	public XmlWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Writes the XML declaration and the element with everything below it. With indent, each
	 * child element of an element that holds no text starts on its own line, indented by tabs.
	 * The stream is flushed, not closed.
	 */
	public void write(XmlElement root, boolean indent) throws IOException {
		// The whole tree is built in a StringBuilder and encoded in one write. The writer is never
		// closed, so the caller's stream stays open, and the final flush pushes out the bytes the
		// writer has buffered.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		if (indent) {
			writer.write('\n');
		}
		StringBuilder buf = new StringBuilder();
		append(buf, root, indent, 0);
		writer.write(buf.toString());
		if (indent) {
			writer.write('\n');
		}
		writer.flush();
	}

	static void append(StringBuilder out, XmlElement element, boolean indent, int level) {
		String name = element.getName();
		// An element without a name writes no tags, only its content, and its children stay at the
		// same indent level.
		if (name != null) {
			out.append('<').append(name);
			for (Map.Entry<String, String> attr : element.getAttributes().entrySet()) {
				out.append(' ').append(attr.getKey()).append("=\""); //$NON-NLS-1$
				escape(out, attr.getValue(), true);
				out.append('"');
			}
			// Only an element with no content at all is self-closing; one whose text is an empty
			// string writes an open and a close tag.
			if (element.getContent().isEmpty()) {
				out.append("/>"); //$NON-NLS-1$
				return;
			}
			out.append('>');
		}

		// Line breaks and tabs are added only where the element holds nothing but elements, so
		// no text is changed.
		boolean layout = indent && name != null;
		// A full pass comes first because the choice covers the whole element. For example,
		// content [b, c] at level 0 with indent gives the start tag, then b and c each on a new
		// line after one tab, then the end tag on its own line.
		for (Object node : element.getContent()) {
			if (!(node instanceof XmlElement)) {
				layout = false;
			}
		}

		for (Object node : element.getContent()) {
			if (node instanceof XmlElement) {
				if (layout) {
					newLine(out, level + 1);
				}
				append(out, (XmlElement) node, indent, name != null ? level + 1 : level);
			} else if (node instanceof XmlElement.Markup) {
				out.append(((XmlElement.Markup) node).xml);
			} else {
				escape(out, (String) node, false);
			}
		}

		if (name != null) {
			if (layout) {
				newLine(out, level);
			}
			out.append("</").append(name).append('>'); //$NON-NLS-1$
		}
	}

	private static void newLine(StringBuilder out, int level) {
		out.append('\n');
		for (int i = 0; i < level; i++) {
			out.append('\t');
		}
	}

	/**
	 * Escapes the five special characters and carriage returns; in attribute values also tabs
	 * and line feeds, which a reader would otherwise turn into spaces. Characters that XML 1.0
	 * does not allow become U+FFFD.
	 */
	public static void escape(StringBuilder out, String text, boolean attribute) {
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&':
				out.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				out.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				out.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				// Double quotes need escaping only inside attribute values, which append always
				// wraps in double quotes.
				out.append(attribute ? "&quot;" : "\""); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case '\r':
				// Written as a reference everywhere because readers turn a raw CR or CRLF into LF.
				out.append("&#13;"); //$NON-NLS-1$
				break;
			case '\n':
				out.append(attribute ? "&#10;" : "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case '\t':
				out.append(attribute ? "&#9;" : "\t"); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			default:
				// Tab, LF and CR are handled above, so this catches only the other control
				// characters; surrogate pairs pass through unchanged.
				if ((ch < 0x20) || ch == 0xFFFE || ch == 0xFFFF) {
					out.append('\uFFFD');
				} else {
					out.append(ch);
				}
			}
		}
	}
}
