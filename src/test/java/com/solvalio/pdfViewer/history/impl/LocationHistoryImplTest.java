/*
 * Drives LocationHistoryImpl as the viewer does: views are recorded with add, visited with back
 * and forward, and the latest one is edited with updateCurrent and removeCurrent. The history
 * keeps a list and a current index, which is -1 when the list is empty. Add drops every entry
 * after the index before it appends. A ScrollHistoryEntry may be changed in place after it is
 * added, so updateCurrent has to run afterwards.
 */
package com.solvalio.pdfViewer.history.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The back and forward list behind the viewer's previous and next view buttons.
 */
class LocationHistoryImplTest {

	private static HistoryEntry page(int pageIndex) {
		// The entries differ only in the page index and the last argument, so views on different
		// pages never count as the same view.
		return new HistoryEntry(pageIndex, 0, 0, 100, 0, pageIndex + 1);
	}

	@Test
	void goesBackAndForwardThroughRecordedViews() {
		LocationHistoryImpl history = new LocationHistoryImpl();
		HistoryEntry first = page(0);
		HistoryEntry second = page(4);
		HistoryEntry third = page(9);
		assertTrue(history.add(first));
		assertTrue(history.add(second));
		assertTrue(history.add(third));

		// After three adds the index is 2; each back steps down one and returns the entry found
		// there.
		assertSame(second, history.back());
		assertSame(first, history.back());
		assertFalse(history.hasPrevious());
		assertTrue(history.hasNext());
		assertSame(second, history.forward());
		assertSame(second, history.getCurrent());
		assertEquals(1, history.getCurrentIndex());
	}

	@Nested
	class Recording {
		@Test
		void aNewViewAfterGoingBackDropsTheForwardViews() {
			LocationHistoryImpl history = new LocationHistoryImpl();
			history.add(page(0));
			history.add(page(1));
			history.add(page(2));
			history.back();
			history.back();

			HistoryEntry branch = page(7);
			assertTrue(history.add(branch));
			assertFalse(history.hasNext());
			// The views at indexes 1 and 2 were discarded, leaving the first page and the branch.
			assertEquals(2, history.getLocations().size());
			assertSame(branch, history.getCurrent());
		}

		@Test
		void theSameViewTwiceIsRecordedOnce() {
			LocationHistoryImpl history = new LocationHistoryImpl();
			assertTrue(history.add(page(3)));
			// The second entry is a new object with the same values, so sameness is judged by
			// value, not by identity.
			assertFalse(history.add(page(3)));
			assertEquals(1, history.getLocations().size());
			// another scale is another view
			assertTrue(history.add(new HistoryEntry(3, 0, 0, 200, 0, 4)));
		}
	}

	@Nested
	class ScrollEntries {
		@Test
		void aScrollEntryBroughtBackOntoThePreviousViewIsDropped() {
			LocationHistoryImpl history = new LocationHistoryImpl();
			HistoryEntry start = new HistoryEntry(2, 0, 50, 100, 0, 3);
			history.add(start);
			ScrollHistoryEntry scroll = new ScrollHistoryEntry(2, 0, 300, 100, 0, 3);
			history.add(scroll);

			// scrolled back to where the page view started: the scroll entry adds nothing
			scroll.y = 50;
			// Once the scroll entry matches the entry before it, updateCurrent removes it and the
			// index moves back to 0.
			history.updateCurrent();
			assertSame(start, history.getCurrent());
			assertFalse(history.hasPrevious());
			assertEquals(1, history.getLocations().size());
		}

		@Test
		void removingTheCurrentViewMakesThePreviousOneCurrent() {
			LocationHistoryImpl history = new LocationHistoryImpl();
			HistoryEntry first = page(0);
			history.add(first);
			history.add(new ScrollHistoryEntry(0, 0, 400, 100, 0, 1));
			history.removeCurrent();
			assertSame(first, history.getCurrent());

			// Removing the only entry leaves the history empty, with the index at -1 and no
			// current entry.
			history.removeCurrent();
			assertNull(history.getCurrent());
			assertEquals(-1, history.getCurrentIndex());
		}
	}

	@Test
	void movingPastEitherEndIsRefused() {
		LocationHistoryImpl history = new LocationHistoryImpl();
		assertNull(history.getCurrent());
		assertThrows(IllegalStateException.class, history::back);
		history.add(page(0));
		assertThrows(IllegalStateException.class, history::forward);
	}
}
