/*
 * Searches the Nums array of one number-tree dictionary, which holds alternating integer keys and
 * values. It returns the pair whose key is the largest that does not exceed the requested number,
 * as a key plus its dictionary value. The scan relies on the keys being in ascending order.
 */
package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;

public class NumberTreeLookup {

	public static NumberTreeEntry findNumEntry(PdfDictionary dict, int num) throws PDFException {
		PdfObject pdfObject = dict.get("Nums");
		if (pdfObject != null && pdfObject instanceof PdfArray) {
			PdfArray nums = (PdfArray) pdfObject;
			if (nums.size() < 2) {
				// no entries
				return null;
			}
			int valueNumber;
			PdfObject nextEntryValue;
			// Example: with Nums [0 d0 5 d5 10 d10], asking for 7 stops at key 10 and returns key
			// 5. Asking for 12 ends the loop and returns the last pair, and asking for -1 gives
			// null.
			for (valueNumber = 0; valueNumber < nums.size() - 1; valueNumber = valueNumber + 2) {
				nextEntryValue = nums.get(valueNumber);
				if (nextEntryValue instanceof PdfNumber && nextEntryValue.intValue() > num) {
					if (valueNumber > 0) {
						return entryAt(valueNumber - 2, nums);
					} else {
						// number didn't match
						return null;
					}

				}
			}
			return entryAt(nums.size() - 2, nums);
		} else {
			return null;
		}
	}

	private static NumberTreeEntry entryAt(int valueNumber, PdfArray nums) throws PDFException {
		PdfObject val;
		int keyNumber;
		NumberTreeEntry entry;
		keyNumber = nums.get(valueNumber).intValue();
		val = nums.get(valueNumber + 1);
		// A value that is not a dictionary gives null, even when its key is the right one.
		if (val instanceof PdfDictionary) {
			entry = new NumberTreeEntry(keyNumber, (PdfDictionary) val);
			return entry;
		} else {
			return null;
		}
	}

	public static class NumberTreeEntry {
		public int key;
		public PdfDictionary value;

		public NumberTreeEntry(int k, PdfDictionary v) {
			key = k;
			value = v;
		}
	}
}
