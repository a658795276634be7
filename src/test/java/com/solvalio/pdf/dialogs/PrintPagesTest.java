/*
 * Checks two pieces of print setup: PageRange.parse reading the range text typed in the dialog,
 * and PageSteppedSequence placing a list of page numbers n-up on sheets. Empty slots on the last
 * sheet hold -1, and getSheetForPage takes a page number, not an index.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Which pages a print job prints and on which sheets: the page range typed in the print dialog,
 * and the pages put on each sheet, n-up and in reverse.
 */
public class PrintPagesTest {

	@Test
	public void pageRangesAreReadFromTheField() {
		// Spaces are trimmed and the empty item between the two commas is skipped, leaving three
		// ranges. A single number is a range from itself to itself.
		Vector<PageRange> ranges = PageRange.parse(" 1-3, 5,, 12-9 ");
		assertEquals(3, ranges.size());
		assertEquals("1-3", ranges.get(0).toString());
		assertEquals(5, ranges.get(1).getStart());
		assertEquals(5, ranges.get(1).getEnd());
		// A range typed from high to low is turned round.
		assertEquals(9, ranges.get(2).getStart());
		assertEquals(12, ranges.get(2).getEnd());

		// An empty field gives no ranges. Any part that is not a number throws
		// NumberFormatException instead of being skipped.
		assertEquals(0, PageRange.parse("").size());
		assertThrows(NumberFormatException.class, () -> PageRange.parse("1-x"));
		assertThrows(NumberFormatException.class, () -> PageRange.parse("two"));
	}

	@Test
	public void sheetsHoldTheirPagesInOrderAndEmptySlotsAreMinusOne() {
		PageSteppedSequence fourUp = new PageSteppedSequence(Arrays.asList(2, 3, 5, 7, 11), 4);
		// Five pages at four per sheet need ceil(5 / 4) = 2 sheets; the second sheet holds page 11
		// and three empty slots.
		assertEquals(2, fourUp.getSheetCount());
		assertEquals(4, fourUp.getSidesPerSheet());
		assertEquals(5, fourUp.getPageCount());
		assertArrayEquals(new int[] { 2, 3, 5, 7 }, fourUp.getPagesForSheet(0));
		assertArrayEquals(new int[] { 11, -1, -1, -1 }, fourUp.getPagesForSheet(1));
		assertEquals(1, fourUp.getSheetForPage(11));
		// A page not in the list, 4, still yields sheet 0 rather than an error or -1.
		assertEquals(0, fourUp.getSheetForPage(4));
	}

	@Test
	public void reversedSheetsComeOutLastFirst() {
		PageSteppedSequence twoUp = new PageSteppedSequence(Arrays.asList(1, 2, 3), 2);
		twoUp.setReversed(true);
		// Reversal changes only the order of the sheets: the last sheet, page 3 and a blank, comes
		// first, while pages keep their order within each sheet.
		assertArrayEquals(new int[] { 3, -1 }, twoUp.getPagesForSheet(0));
		assertArrayEquals(new int[] { 1, 2 }, twoUp.getPagesForSheet(1));
		// getSheetForPage follows the reversed order: page 1 is now on sheet 1 and page 3 on sheet
		// 0.
		assertEquals(1, twoUp.getSheetForPage(1));
		assertEquals(0, twoUp.getSheetForPage(3));
	}
}
