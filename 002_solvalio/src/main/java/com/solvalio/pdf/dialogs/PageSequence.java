/*
 * Defines how pages map onto printed sheets. A caller asks getSheetCount, then getPagesForSheet
 * for each sheet; getSheetForPage answers the reverse question, and setReversed changes both
 * mappings.
 */
package com.solvalio.pdf.dialogs;

/**
 * The order in which a print job puts the pages of a document onto sheets of paper. Pages and
 * sheets are numbered from 0; a position on a sheet that holds no page is -1.
 */
public interface PageSequence {
	/**
	 * The pages on one sheet, one for each side.
	 */
	public int[] getPagesForSheet(int sheet);

	public int getSheetCount();

	public int getSidesPerSheet();

	/**
	 * Whether the sheets come out from the last to the first.
	 */
	public void setReversed(boolean reversed);

	/**
	 * The number of pages to print.
	 */
	public int getPageCount();

	/**
	 * The sheet that holds the page.
	 */
	public int getSheetForPage(int page);
}
