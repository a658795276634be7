/*
 * Acts as a SAX handler that builds one string while parsing runs. startElement adds a line break
 * before every paragraph after the first and for every br. characters copies the text, turning
 * U+00A0 into a space. getText returns what has been collected so far.
 */
package com.solvalio.pdf.annotations.appearance;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the plain text of XFA rich text (the body TextFormatter.writeXfa writes): the
 * characters of the spans, one line per paragraph, a line break for each br, and the non-breaking
 * spaces of space runs (xfa-spacerun) as plain spaces.
 */
class FlatTextHandler extends DefaultHandler {
	private final StringBuilder text = new StringBuilder();
	private int paragraphs = 0;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Parsers that are namespace aware fill localName; others may leave it empty, and then the
		// qualified name is used.
		String name = localName != null && localName.length() > 0 ? localName : qName;

		// paragraphs are separated by a line break, as the lines of the document they were
		// written from
		if ("p".equalsIgnoreCase(name)) { //$NON-NLS-1$
			// The first paragraph adds no break, so two paragraphs "a" and "b" give "a\nb".
			if (paragraphs > 0) {
				text.append('\n');
			}
			paragraphs++;
		} else if ("br".equalsIgnoreCase(name)) { //$NON-NLS-1$
			text.append('\n');
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		for (int i = start; i < start + length; i++) {
			text.append(ch[i] == '\u00A0' ? ' ' : ch[i]);
		}
	}

	/**
	 * @return the text read so far
	 */
	public String getText() {
		return text.toString();
	}
}
