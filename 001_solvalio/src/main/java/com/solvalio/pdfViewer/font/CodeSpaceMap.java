/*
 * Keeps CMap ranges in a list and finds the one holding a code by binary search. The search is
 * only correct once the list is sorted by start, by adding in order or by calling sort, and when
 * the ranges do not overlap.
 */
package com.solvalio.pdfViewer.font;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of CMap ranges, kept in the order of their starts, searched by code.
 */
public class CodeSpaceMap {
	private List<CMapRange> ranges = new ArrayList<CMapRange>();

	public void add(CMapRange range) {
		ranges.add(range);
	}

	public void sort() {
		Collections.sort(ranges);
	}

	/**
	 * The range holding the code, or null. Ranges are searched by bisection over their starts; a
	 * code between ranges belongs to none.
	 */
	public CMapRange find(long code) {
		int min = 0;
		int max = ranges.size() - 1;
		while (min <= max) {
			int pivot = (min + max) >>> 1;
			CMapRange range = ranges.get(pivot);
			// Example: with ranges 0x20–0x7E and 0x100–0x1FF, the code 0x80 is above the first
			// range's end and below the second's start, so the search ends with null.
			if (code < range.start)
				max = pivot - 1;
			else if (code > range.end)
				min = pivot + 1;
			else
				return range;
		}
		return null;
	}
}
