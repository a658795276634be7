package com.solvalio.pdf.dialogs;

import java.util.List;

/**
 * Computes the page sequence for a duplex print job, where each sheet of paper carries two
 * pages. Pages are numbered from 0 to PAGES - 1, sheets are numbered from 0 to SHEETS - 1.
 * Positions past the last page are returned as -1.
 */

public class DuplexPageSequence implements PageSequence {

	public static final DuplexMode2 BOTH_SIDES = new DuplexMode2(Messages.LocalizedStrings.getString("BothSides")); //$NON-NLS-1$

	public static final DuplexMode2 FRONT_ONLY = new DuplexMode2(Messages.LocalizedStrings.getString("FrontOnly")); //$NON-NLS-1$

	public static final DuplexMode2 BACK_ONLY = new DuplexMode2(Messages.LocalizedStrings.getString("BackOnly")); //$NON-NLS-1$

	public static final DuplexMode LEFT = new DuplexMode(Messages.LocalizedStrings.getString("Left")); //$NON-NLS-1$

	public static final DuplexMode RIGHT = new DuplexMode(Messages.LocalizedStrings.getString("Right")); //$NON-NLS-1$


	/** The page numbers to print. */
	private final List<Integer> pages;

	/**
	 * Modes are compared by identity. The private constructors keep these constants the only
	 * possible values.
	 */
	private DuplexMode2 duplexMode = BOTH_SIDES;

	private DuplexMode binding = LEFT;

	/**
	 * Whether the sheets are returned from last to first.
	 */
	private boolean reversed = false;

	public DuplexPageSequence(List<Integer> aPages, DuplexMode2 aDuplexMode) {
		// The list is kept, not copied, so later changes to it change the sequence.
		pages = aPages;
		duplexMode = aDuplexMode;
	}

	/**
	 * Booklet ordering. With 5 pages padded to 8, sheet 0 holds positions 7 and 0 and sheet 1
	 * holds 1 and 6. Positions 5 to 7 come back as -1.
	 */
	@Override
	public int[] getPagesForSheet(int aSheetNo) {

		// Are we in reverse mode?
		if (reversed)
			aSheetNo = getSheetCount() - 1 - aSheetNo;

		// Front-only keeps the even positions and back-only the odd ones, by mapping sheet n to
		// position 2n or 2n+1.
		if (duplexMode == FRONT_ONLY)
			aSheetNo = aSheetNo * 2;
		else if (duplexMode == BACK_ONLY)
			aSheetNo = aSheetNo * 2 + 1;

		// Round the page count up to a multiple of four.
		int nImaginaryEndingSheet = 4;
		// Zero pages still pad to 4.
		while (nImaginaryEndingSheet < pages.size())
			nImaginaryEndingSheet += 4;

		// Compute the front and back page indices.
		int nFrontIndex, nBackIndex;
		if (aSheetNo % 2 == 0) {
			nFrontIndex = nImaginaryEndingSheet - 1 - aSheetNo;
			nBackIndex = aSheetNo;
		} else {
			nFrontIndex = aSheetNo;
			nBackIndex = nImaginaryEndingSheet - 1 - aSheetNo;
		}
		int[] nSheetPages = new int[2];

		// RIGHT binding swaps the two slots of the result.
		if (binding == LEFT) {
			nSheetPages[0] = nFrontIndex < pages.size() ? pages.get(nFrontIndex) : -1;
			nSheetPages[1] = nBackIndex < pages.size() ? pages.get(nBackIndex) : -1;
		} else {
			nSheetPages[1] = nFrontIndex < pages.size() ? pages.get(nFrontIndex) : -1;
			nSheetPages[0] = nBackIndex < pages.size() ? pages.get(nBackIndex) : -1;
		}
		return nSheetPages;

	}

	@Override
	public int getSheetCount() {
		// One page needs one sheet. Otherwise 5 pages pad to 8, giving 4 sheets for both sides or
		// 2 for front or back only. Zero pages give 2.
		if (pages.size() == 1) {
			// Print on a single page
			return 1;
		}

		// Round the page count up to a multiple of four.
		int nImaginaryEndingSheet = 4;
		while (nImaginaryEndingSheet < pages.size())
			nImaginaryEndingSheet += 4;

		if (duplexMode == FRONT_ONLY || duplexMode == BACK_ONLY)
			return nImaginaryEndingSheet / 4;
		else
			return nImaginaryEndingSheet / 2;

	}

	@Override
	public int getSidesPerSheet() {
		return 2;
	}

	@Override
	public void setReversed(boolean aReverse) {
		reversed = aReverse;
	}

	@Override
	public int getPageCount() {
		return pages.size();
	}

	/**
	 * Get the index of the sheet that includes a given a page.
	 * 
	 * @param aPage
	 *            A page number index.
	 * @return The index of the sheet that includes the given page.
	 */
	@Override
	public int getSheetForPage(int aPage) {
		for (int s = 0; s < getSheetCount(); s++) {
			int[] pages = getPagesForSheet(s);
			for (int p = 0; p < pages.length; p++)
				if (pages[p] == aPage)
					return s;
		}
		return 0;
	}

	/**
	 * Set the binding side.
	 */
	public void setBinding(DuplexMode aBinding) {
		binding = aBinding;
	}
	
	/**
	 * Binding side, either {@link DuplexPageSequence#RIGHT} or
	 * {@link DuplexPageSequence#LEFT}.
	 */
	public static final class DuplexMode {
		private final String label;

		private DuplexMode(String aLabel) {
			label = aLabel;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Holds values for which pages are to be printed, either {@link DuplexPageSequence#BOTH_SIDES},
	 * {@link DuplexPageSequence#FRONT_ONLY} or {@link DuplexPageSequence#BACK_ONLY}
	 */
	public static final class DuplexMode2 {
		private final String label;

		private DuplexMode2(String aLabel) {
			label = aLabel;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
