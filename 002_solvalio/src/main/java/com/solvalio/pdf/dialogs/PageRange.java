/*
 * Holds one inclusive page run and parses a comma-separated page field into a list of them; parse
 * turns text into ranges and toString turns a range back into text.
 */
package com.solvalio.pdf.dialogs;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A run of 1-based page numbers, first to last, as a print dialog's page range field holds them:
 * "5" is page 5 alone, "3-8" pages 3 to 8.
 */
public class PageRange {
	private final int start;
	private final int end;

	public PageRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * Reads ranges separated by commas, e.g. "1-3, 5, 9-12"; blanks are ignored and a range given
	 * from high to low is turned round.
	 * 
	 * @throws NumberFormatException when a part is not a number or a range of two numbers
	 */
	public static Vector<PageRange> parse(String text) {
		Vector<PageRange> ranges = new Vector<PageRange>();
		// Null gives an empty list rather than an exception.
		if (text == null) {
			return ranges;
		}

		StringTokenizer parts = new StringTokenizer(text, ","); //$NON-NLS-1$
		while (parts.hasMoreTokens()) {
			String part = parts.nextToken().trim();
			if (part.length() == 0) {
				continue;
			}
			// The search starts at index 1, so a leading minus is read as a sign: "-5" gives a
			// range of page -5, while "8-3" splits at index 1 and gives pages 3 to 8.
			int dash = part.indexOf('-', 1);
			if (dash < 0) {
				int page = Integer.parseInt(part);
				ranges.add(new PageRange(page, page));
			} else {
				int first = Integer.parseInt(part.substring(0, dash).trim());
				int last = Integer.parseInt(part.substring(dash + 1).trim());
				// min and max make the order of the two numbers irrelevant, so every range has
				// start <= end.
				ranges.add(new PageRange(Math.min(first, last), Math.max(first, last)));
			}
		}
		return ranges;
	}

	@Override
	public String toString() {
		return start == end ? String.valueOf(start) : start + "-" + end; //$NON-NLS-1$
	}
}
