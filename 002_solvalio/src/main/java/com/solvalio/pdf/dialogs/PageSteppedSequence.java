/*
 * Splits a page list into consecutive groups of pagesPerSheet, one group per sheet, and applies
 * reversal only when mapping sheet indexes.
 */
package com.solvalio.pdf.dialogs;

import java.util.List;

/**
 * Puts the pages onto sheets in their order, a fixed number of pages on each sheet (one for a
 * plain job, 2, 4, 6, 9 or 16 for n-up). The last sheet is filled up with -1 where it has no page.
 */
public class PageSteppedSequence implements PageSequence {
	/** The page numbers to print. */
	private final List<Integer> pages;

	private final int pagesPerSheet;

	private boolean reversed = false;

	public PageSteppedSequence(List<Integer> pages, int pagesPerSheet) {
		this.pages = pages;
		// Clamping to at least 1 keeps getSheetCount and getSheetForPage from dividing by zero.
		this.pagesPerSheet = Math.max(1, pagesPerSheet);
	}

	public int[] getPagesForSheet(int sheet) {
		if (reversed)
			sheet = getSheetCount() - 1 - sheet;

		int[] sheetPages = new int[pagesPerSheet];
		for (int i = 0; i < pagesPerSheet; i++) {
			int position = sheet * pagesPerSheet + i;
			// The position >= 0 test covers a sheet index below 0, which yields a sheet of -1
			// entries instead of an exception.
			sheetPages[i] = position >= 0 && position < pages.size() ? pages.get(position) : -1;
		}
		return sheetPages;
	}

	public int getSheetCount() {
		// Rounds up: 5 pages at 4 a sheet give (5 + 3) / 4 = 2 sheets, the second holding list
		// position 4 and three -1 entries.
		return (pages.size() + pagesPerSheet - 1) / pagesPerSheet;
	}

	public int getSidesPerSheet() {
		return pagesPerSheet;
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public int getPageCount() {
		return pages.size();
	}

	public int getSheetForPage(int page) {
		int position = pages.indexOf(page);
		// A page that is not in the list is placed on sheet 0.
		if (position < 0)
			return 0;
		int sheet = position / pagesPerSheet;
		return reversed ? getSheetCount() - 1 - sheet : sheet;
	}
}
