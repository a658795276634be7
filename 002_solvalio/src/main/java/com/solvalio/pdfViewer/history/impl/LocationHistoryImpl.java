/*
 * Keeps recorded views in an ArrayList with an index into it. add drops everything after the index
 * and appends; back and forward only move the index; removeCurrent and updateCurrent prune the
 * current entry. Callers must check hasPrevious or hasNext before calling back or forward, which
 * throw otherwise.
 */
package com.solvalio.pdfViewer.history.impl;

import com.solvalio.pdfViewer.history.LocationHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of recorded views with a current position in it: back and forward move the position,
 * adding a view drops the views after the current one, as in a browser.
 */
public class LocationHistoryImpl implements LocationHistory {
	private final List<HistoryEntry> locations = new ArrayList<HistoryEntry>();

	/**
	 * Index of the current view in locations, -1 while the history is empty.
	 */
	private int currentIndex = -1;

	public List<HistoryEntry> getLocations() {
		// Returns the live list, so a caller that changes it must keep currentIndex in range
		// itself.
		return locations;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * @return the current view, or null while the history is empty
	 */
	public HistoryEntry getCurrent() {
		if (currentIndex < 0) {
			return null;
		}
		return locations.get(currentIndex);
	}

	/**
	 * Records a view after the current one, dropping the views after it. A view the same as the
	 * current one is not recorded.
	 * 
	 * @return whether the view was recorded
	 */
	public boolean add(HistoryEntry entry) {
		// On an empty history getCurrent is null, which isSameLocation rejects, so the first entry
		// is always added.
		if (entry.isSameLocation(getCurrent())) {
			return false;
		}
		// For example, with views A B C and B current, adding D drops C and leaves A B D with D
		// current.
		clearNext();
		locations.add(entry);
		currentIndex = locations.size() - 1;
		return true;
	}

	@Override
	public boolean hasPrevious() {
		// True only if there is at least one entry before the current one; an index of 0 or -1
		// gives false.
		return currentIndex > 0;
	}

	@Override
	public boolean hasNext() {
		// On an empty history -1 < -1 is false, so there is no next entry either.
		return currentIndex < locations.size() - 1;
	}

	/**
	 * Moves to the previous view.
	 * 
	 * @return the view moved to
	 */
	public HistoryEntry back() {
		if (!hasPrevious()) {
			throw new IllegalStateException("No previous location");
		}
		currentIndex--;
		return locations.get(currentIndex);
	}

	/**
	 * Moves to the next view.
	 * 
	 * @return the view moved to
	 */
	public HistoryEntry forward() {
		if (!hasNext()) {
			throw new IllegalStateException("No next location");
		}
		currentIndex++;
		return locations.get(currentIndex);
	}

	/**
	 * Drops the views after the current one.
	 */
	public void clearNext() {
		// With currentIndex at -1 this empties the whole list.
		while (locations.size() > currentIndex + 1) {
			locations.remove(locations.size() - 1);
		}
	}

	/**
	 * Drops the current view; the one before it becomes current.
	 */
	public void removeCurrent() {
		if (currentIndex < 0) {
			return;
		}
		locations.remove(currentIndex);
		currentIndex--;
		// Removing index 0 would leave the index at -1. It is reset to 0 so the entry that moved
		// into that slot becomes current, and it stays -1 only when the list is now empty.
		if (currentIndex < 0 && !locations.isEmpty()) {
			currentIndex = 0;
		}
	}

	/**
	 * Called after the current view was changed in place: when it has come to show the same view
	 * as the one before it, it is dropped, so going back never stays in place.
	 */
	public void updateCurrent() {
		// Compares only with the entry just before. For example, a scroll entry that has been
		// moved back to the previous entry's view is dropped.
		if (currentIndex > 0 && locations.get(currentIndex).isSameLocation(locations.get(currentIndex - 1))) {
			removeCurrent();
		}
	}
}
