/*
 * Keeps one label entry per page, expanded from the page-labels Nums array, and turns those
 * entries into display labels such as iii or A. Page edits (insert, move, remove, relabel) change
 * this per-page list, clear the label cache and at once rewrite Nums in the same dictionary. The
 * rewrite emits a new range only where the prefix, style or start changes. Labels are computed
 * lazily and cached until the next edit, so repeated getLabel and indexOfLabel calls are cheap.
 */
package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class PageLabels {
	/**
	 * Roman digit strings, largest first, paired by index with romanValues; the subtractive pairs
	 * let the greedy conversion work.
	 */
	private static final String[] romanUpper = new String[] { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
	private static final String[] romanLower = new String[] { "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
	private static final int[] romanValues = new int[] { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	
	/**
	 * One entry per page in page order; consecutive entries with equal prefix, style and start
	 * form one numbered run.
	 */
	private List<PageLabelRange> ranges = new LinkedList<PageLabelRange>();
	/**
	 * Null means stale; every mutator clears it before it changes ranges.
	 */
	private List<String> labelCache;
	private PdfDictionary dict;

	public static class PageLabelRange {
		private String style;
		private String prefix;
		private int start = 1;
		
		private PageLabelRange(String style, String prefix, int start) {
			this.style = style;
			this.prefix = prefix;
			this.start = start;
		}
		
		public String getStyle() {
			return style;
		}
		
		public String getPrefix() {
			return prefix;
		}
		
		public int getStart() {
			return start;
		}
	}
	
	public PageLabels(PdfDictionary dict, int pageCount) throws PDFException {
		this.dict = dict;
		loadRanges(dict, pageCount);
	}

	/**
	 * Nums holds pairs of a first page index and a label dictionary, and it must begin at 0. Each
	 * pair is copied once for every page up to the next pair's start, and the last pair up to
	 * pageCount. For example, Nums [0 <<S /r>> 3 <<S /D>>] with 5 pages gives r on pages 0 to 2
	 * and D on pages 3 and 4. Without a Nums array, every page gets decimal numbering from 1.
	 */
	private void loadRanges(PdfDictionary dict, int pageCount) throws PDFException {
		PdfObject nums = dict.get("Nums"); //$NON-NLS-1$
		if (nums instanceof PdfArray) {
			PdfArray numsArray = (PdfArray) nums;
			if (numsArray.size() < 2 || ((PdfNumber) numsArray.get(0)).intValue() != 0) {
				throw new PDFException("Invalid page labels, reverting to page numbers");
			}

			for (int i = 0; i < numsArray.size(); i += 2) {
				int start = ((PdfNumber) numsArray.get(i)).intValue();
				PdfDictionary rangeDict = (PdfDictionary) numsArray.get(i + 1);

				int count = 0;
				if (i + 2 < numsArray.size()) {
					count = ((PdfNumber) numsArray.get(i + 2)).intValue() - start;
				} else {
					count = pageCount - start;
				}

				String style = null;
				if (rangeDict.get("S") != null) { //$NON-NLS-1$
					style = rangeDict.get("S").getStringValue(); //$NON-NLS-1$
				}

				String prefix = null;
				if (rangeDict.get("P") != null) { //$NON-NLS-1$
					prefix = rangeDict.get("P").getStringValue(); //$NON-NLS-1$
				}

				int startNumber = 1;
				if (rangeDict.get("St") != null) { //$NON-NLS-1$
					startNumber = rangeDict.get("St").intValue(); //$NON-NLS-1$
				}

				for (int j = 0; j < count; j++) {
					ranges.add(new PageLabelRange(style, prefix, startNumber));
				}
			}			
		} else {
			for (int i = 0; i < pageCount; i++) {
				ranges.add(new PageLabelRange("D", null, 1)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * A null prefix would print as null, which is why buildLabels passes an empty string. An
	 * unknown or null style gives the prefix alone.
	 */
	private static String formatLabel(String prefix, String style, int value) {
		if ("D".equals(style)) { //$NON-NLS-1$
			return prefix + Integer.toString(value);
		} else if ("R".equals(style)) { //$NON-NLS-1$
			return prefix + romanLabel(value, romanUpper);
		} else if ("r".equals(style)) { //$NON-NLS-1$
			return prefix + romanLabel(value, romanLower);
		} else if ("A".equals(style)) { //$NON-NLS-1$
			return prefix + alphaLabel(value, true);
		} else if ("a".equals(style)) { //$NON-NLS-1$
			return prefix + alphaLabel(value, false);
		} else { // no numbering with the prefix
			return prefix;
		}
	}

	/**
	 * Letters repeat rather than carry: 1 gives A, 26 gives Z, 27 gives AA and 53 gives AAA.
	 * Values outside 1 to 3999 give -OOR-.
	 */
	private static String alphaLabel(int value, boolean uppercase) {
		if (value <= 0 || value >= 4000) {
			return "-OOR-"; //$NON-NLS-1$
		}

		value -= 1; // the alpha labels start at 1 and not 0
		char baseLetter = uppercase ? 'A' : 'a';
		char letter = (char) (baseLetter + value % 26);
		char[] str = new char[1 + value / 26];
		Arrays.fill(str, letter);
		return new String(str);
	}

	/**
	 * Greedy subtraction from the largest value: 14 takes X, which leaves 4, and 4 takes IV,
	 * giving XIV.
	 */
	private static String romanLabel(int value, String[] romanLabels) {
		if (value <= 0 || value >= 4000) {
			return "-OOR-"; //$NON-NLS-1$
		}

		String str = ""; //$NON-NLS-1$
		for (int i = 0; i < romanLabels.length; i++) {
			while (value >= romanValues[i]) {
				value -= romanValues[i];
				str += romanLabels[i];
			}
		}

		return str;
	}

	/**
	 * The new page copies the settings of the page before it, so it continues that run's
	 * numbering. At index 0 it gets decimal numbering from 1.
	 */
	public void insertRange(int beforePageIndex) {
		labelCache = null;

		PageLabelRange range = null;
		if (beforePageIndex - 1 >= 0) {
			PageLabelRange oldRange = ranges.get(beforePageIndex - 1);
			range = new PageLabelRange(oldRange.style, oldRange.prefix, oldRange.start);
		} else {
			range = new PageLabelRange("D", null, 1); //$NON-NLS-1$
		}

		ranges.add(beforePageIndex, range);
		writeRanges();
	}

	/**
	 * After the page is removed, the page now at toIndex - 1 supplies its settings, so the moved
	 * page joins its new neighbour's run instead of keeping its own.
	 */
	public void moveRange(int fromIndex, int toIndex) {
		labelCache = null;

		ranges.remove(fromIndex);

		PageLabelRange range = null;
		if (toIndex - 1 >= 0) {
			PageLabelRange oldRange = ranges.get(toIndex - 1);
			range = new PageLabelRange(oldRange.style, oldRange.prefix, oldRange.start);
		} else {
			range = new PageLabelRange("D", null, 1); //$NON-NLS-1$
		}

		ranges.add(toIndex, range);
		writeRanges();
	}

	public void removeRange(int pageIndex) {
		labelCache = null;

		ranges.remove(pageIndex);
		writeRanges();
	}

	public String getLabel(int pageIndex) {
		return buildLabels().get(pageIndex);
	}

	/**
	 * Returns the page index for the given page label.
	 * 
	 * @param label
	 * @return page index that has the specified label or -1 if this label was not found
	 */
	public int indexOfLabel(String label) {
		return buildLabels().indexOf(label);
	}

	/**
	 * Counts the pages since the last change of prefix, style or start and adds that count to
	 * start; r, r, r followed by D gives i, ii, iii, 1. Two runs with identical settings merge
	 * into one continuous count.
	 */
	private List<String> buildLabels() {
		if (labelCache == null) {
			labelCache = new Vector<String>();

			if (ranges.size() > 0) {
				int i = 0;
				PageLabelRange prev = ranges.get(0);
				for (PageLabelRange r : ranges) {
					// The page numbering is reset when one of the three following changes.
					if (!PdfUtil.isEqual(r.prefix, prev.prefix) || !PdfUtil.isEqual(r.style, prev.style) || r.start != prev.start) {
						prev = r;
						i = 0;
					}

					String label = formatLabel((r.prefix != null ? r.prefix : ""), r.style, r.start + i++); //$NON-NLS-1$
					labelCache.add(label);
				}
			}
		}

		return labelCache;
	}

	/**
	 * The first comparison is the first range against itself, so index 0 is emitted only once. An
	 * empty list leaves the existing Nums untouched.
	 */
	private void writeRanges() {
		if (ranges.size() > 0) {
			PdfArray nums = new PdfArray();
			dict.put("Nums", nums); //$NON-NLS-1$

			PageLabelRange prev = ranges.get(0);
			nums.add(new PdfNumber(0));
			nums.add(rangeToDict(prev));
			for (int i = 0; i < ranges.size(); i++) {
				PageLabelRange r = ranges.get(i);
				// The page numbering is reset when one of the three following changes.
				if (!PdfUtil.isEqual(r.prefix, prev.prefix) || !PdfUtil.isEqual(r.style, prev.style) || r.start != prev.start) {
					nums.add(new PdfNumber(i));
					nums.add(rangeToDict(r));
					prev = r;
				}
			}
		}
	}

	private PdfDictionary rangeToDict(PageLabelRange range) {
		PdfDictionary rangeDict = new PdfDictionary();

		if (range.style != null) {
			rangeDict.put("S", new PdfName(range.style)); //$NON-NLS-1$
		}

		if (range.prefix != null) {
			rangeDict.put("P", new PDFString(range.prefix)); //$NON-NLS-1$
		}

		if (range.start > 1) {
			rangeDict.put("St", new PdfNumber(range.start)); //$NON-NLS-1$
		}

		return rangeDict;
	}

	/**
	 * Each index is checked just before its entry is replaced. An out-of-range index therefore
	 * throws after the earlier indexes have changed and before Nums is rewritten.
	 */
	public void setRange(int[] pageIndexes, String prefix, String style, int start) throws PDFException {
		labelCache = null;
		
		for (int i = 0; i < pageIndexes.length; ++i) {
			if (pageIndexes[i] < 0 || pageIndexes[i] >= ranges.size()) {
				throw new PDFException("Page index out of bounds");
			}
			ranges.set(pageIndexes[i], new PageLabelRange(style, prefix, start));
		}
		writeRanges();
	}
	
	public PageLabelRange getRange(int index) {
		return ranges.get(index);
	}
}
