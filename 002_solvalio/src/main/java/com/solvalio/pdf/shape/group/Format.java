/*
 * Holds the four strings that LineGroup.appendRange and AbstractShape use when writing the text of
 * a range; a TextBuilder carries one for a whole write. The class only stores them, and the
 * callers choose which end a line feed becomes.
 */
package com.solvalio.pdf.shape.group;

/**
 * How the text of a range is written out: what ends a line, a paragraph and a block (a group of
 * lines), and what separates two pieces of text on one line.
 */
public class Format {
	/**
	 * AbstractShape's own format uses this for all three ends.
	 */
	public static final String LINE_BREAK = "\n";

	private String lineEnd;
	private String paragraphEnd;
	private String blockEnd;
	private String separator;

	public Format(String lineEnd, String paragraphEnd, String blockEnd, String separator) {
		this.lineEnd = lineEnd;
		this.paragraphEnd = paragraphEnd;
		this.blockEnd = blockEnd;
		this.separator = separator;
	}

	public String lineEnd() {
		return lineEnd;
	}

	/**
	 * What ends a line that is followed by a gap of more than a line, as a paragraph ends.
	 */
	String paragraphEnd() {
		return paragraphEnd;
	}

	/**
	 * What ends the last line of a group of lines before the next group.
	 */
	String blockEnd() {
		return blockEnd;
	}

	public String getSeparator() {
		return separator;
	}
}
