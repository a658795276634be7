/*
 * Checks how DuplexPageSequence lays a list of page numbers onto two-sided sheets, and how
 * binding, side selection and reversal change which pages each entry holds. Each entry is read as
 * a two-slot array in which -1 marks a blank side. The expected numbers are the page values
 * themselves, not indexes into the list.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DuplexPageSequenceTest {

	/** Pages 10 to 14: five pages, padded to eight positions, so four sheets. */
	private final List<Integer> pages = Arrays.asList(10, 11, 12, 13, 14);

	@Test
	void foldsPagesIntoABooklet() {
		DuplexPageSequence s = new DuplexPageSequence(pages, DuplexPageSequence.BOTH_SIDES);
		assertEquals(4, s.getSheetCount());
		// Read in order, the eight positions are -1, 10, 11, -1, -1, 12, 13, 14. The three blank
		// positions fall in entries 0, 1 and 2, and the last entry carries pages 13 and 14.
		assertArrayEquals(new int[] { -1, 10 }, s.getPagesForSheet(0));
		assertArrayEquals(new int[] { 11, -1 }, s.getPagesForSheet(1));
		assertArrayEquals(new int[] { -1, 12 }, s.getPagesForSheet(2));
		assertArrayEquals(new int[] { 13, 14 }, s.getPagesForSheet(3));
		// getSheetForPage takes a page number, not an index: page 14 is in the fourth entry, index
		// 3.
		assertEquals(3, s.getSheetForPage(14));
	}

	@Test
	void bindingOnTheRightSwapsTheSides() {
		DuplexPageSequence s = new DuplexPageSequence(pages, DuplexPageSequence.BOTH_SIDES);
		s.setBinding(DuplexPageSequence.RIGHT);
		// RIGHT swaps the two slots of each entry, so entry 0 becomes 10 followed by -1.
		assertArrayEquals(new int[] { 10, -1 }, s.getPagesForSheet(0));
	}

	@Test
	void printsOneSideOfEachSheetOnly() {
		DuplexPageSequence front = new DuplexPageSequence(pages, DuplexPageSequence.FRONT_ONLY);
		// FRONT_ONLY keeps the even entries 0 and 2 of the BOTH_SIDES list, so four entries become
		// two. BACK_ONLY keeps the odd entries 1 and 3.
		assertEquals(2, front.getSheetCount());
		assertArrayEquals(new int[] { -1, 10 }, front.getPagesForSheet(0));
		assertArrayEquals(new int[] { -1, 12 }, front.getPagesForSheet(1));
		DuplexPageSequence back = new DuplexPageSequence(pages, DuplexPageSequence.BACK_ONLY);
		assertArrayEquals(new int[] { 11, -1 }, back.getPagesForSheet(0));
		assertArrayEquals(new int[] { 13, 14 }, back.getPagesForSheet(1));
	}

	@Test
	void reversedSheetsComeLastFirst() {
		DuplexPageSequence s = new DuplexPageSequence(pages, DuplexPageSequence.BOTH_SIDES);
		s.setReversed(true);
		// When reversed, entry 0 is the former last entry, holding 13 and 14.
		assertArrayEquals(new int[] { 13, 14 }, s.getPagesForSheet(0));
		// A single page still yields one entry rather than zero.
		assertEquals(1, new DuplexPageSequence(Arrays.asList(3), DuplexPageSequence.BOTH_SIDES).getSheetCount());
	}
}
