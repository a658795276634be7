/*
 * Two binary searches bound a slice of the x-sorted list: the first handle at or above x -
 * tolerance, and the first strictly above x + tolerance. Every element must be a Handle for the
 * cast.
 */
package com.solvalio.pdfNotes.measure;

import java.util.List;

/**
 * Search in a list of handles sorted by x (see Handle.compareTo).
 */
public class PathSearch {
	private PathSearch() {
	}

	/**
	 * Finds the handles whose x lies within tolerance of x. The result is the inclusive index
	 * range {first, last} written into range; range[0] is -1 when no handle is in it. The y of the
	 * point is left to the caller, which picks the nearest handle of the range.
	 */
	public static void findRange(List handles, int x, int y, int tolerance, int[] range) {
		int first = lowerBound(handles, x - tolerance);
		// nextUp makes the second search skip past handles exactly at x + tolerance, so they are
		// included. Example: x values 3, 5, 7, 9, with x 6 and tolerance 1, give first 1, end 3,
		// range {1, 2}. An empty list gives -1.
		int end = lowerBound(handles, Math.nextUp((double) (x + tolerance)));
		if (first < end) {
			range[0] = first;
			range[1] = end - 1;
		} else {
			range[0] = -1;
			range[1] = -1;
		}
	}

	/**
	 * The index of the first handle whose x is not below the given x, or the list size.
	 */
	private static int lowerBound(List handles, double x) {
		int low = 0;
		int high = handles.size();
		while (low < high) {
			// The unsigned shift keeps the midpoint correct even if low + high overflows int.
			int mid = (low + high) >>> 1;
			if (((Handle) handles.get(mid)).x < x) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}
}
