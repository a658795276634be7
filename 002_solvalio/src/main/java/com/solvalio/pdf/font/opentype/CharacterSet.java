/*
 * Compresses a list of character codes into sorted, disjoint, inclusive ranges of 16-bit codes,
 * which only the constructor fills. contains binary-searches those ranges. getType classifies the
 * whole set as Symbol or Unicode from its first and last codes alone.
 */
package com.solvalio.pdf.font.opentype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The characters a font has glyphs for, kept as ranges of consecutive codes in ascending order:
 * the codes 65, 66, 67, 97 make the ranges 65-67 and 97-97.
 */
public class CharacterSet {
	public static final int SYMBOL = 0;
	public static final int UNICODE = 1;

	private final List<char[]> ranges = new ArrayList<char[]>();

	/**
	 * @param codes
	 *            the codes, in any order, repeats allowed; null for an empty set; codes above
	 *            U+FFFF are left out, as a range holds 16-bit codes
	 */
	public CharacterSet(int[] codes) {
		if (codes == null || codes.length == 0)
			return;
		// Sorting a copy leaves the caller's array untouched.
		int[] sorted = codes.clone();
		Arrays.sort(sorted);
		int n = sorted.length;
		// After sorting, any codes above U+FFFF sit at the end, so trimming from the back drops
		// them; if there are only such codes, the set stays empty.
		while (n > 0 && sorted[n - 1] > 0xFFFF)
			n--;
		if (n == 0)
			return;
		int start = sorted[0];
		int end = start;
		for (int i = 1; i < n; i++) {
			int code = sorted[i];
			// A repeat (code == end) or the next code extends the range, so 65, 65, 66, 70 gives
			// 65-66 and then 70-70.
			if (code == end || code == end + 1) {
				end = code;
			} else {
				ranges.add(new char[] { (char) start, (char) end });
				start = end = code;
			}
		}
		ranges.add(new char[] { (char) start, (char) end });
	}

	/**
	 * The Windows 'cmap' encoding (the encoding ID of platform 3) the codes are in: SYMBOL when
	 * every code lies in U+F000-U+F0FF, the area a Symbol (3,0) subtable maps its codes to, else
	 * UNICODE (an empty set too).
	 */
	public int getType() {
		if (ranges.isEmpty())
			return UNICODE;
		char first = ranges.get(0)[0];
		char last = ranges.get(ranges.size() - 1)[1];
		// Only the ends are checked: since ranges ascend, a first code of at least 0xF000 and a
		// last of at most 0xF0FF bound every code.
		return first >= 0xF000 && last <= 0xF0FF ? SYMBOL : UNICODE;
	}

	public int getRangeCount() {
		return ranges.size();
	}

	/**
	 * The first and the last code of the range.
	 */
	public char[] getRange(int index) {
		return ranges.get(index);
	}

	public boolean contains(int code) {
		int low = 0;
		int high = ranges.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			char[] range = ranges.get(mid);
			if (code < range[0])
				high = mid - 1;
			else if (code > range[1])
				low = mid + 1;
			else
				return true;
		}
		return false;
	}

	/**
	 * Whether every one of the characters is in the set.
	 */
	public boolean containsAll(Set<Character> chars) {
		for (Character c : chars) {
			if (!contains(c.charValue()))
				return false;
		}
		return true;
	}
}
