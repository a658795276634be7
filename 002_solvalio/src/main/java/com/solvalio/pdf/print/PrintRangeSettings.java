/*
 * Print settings that add a page-range selection, held as one of the string constants, plus a
 * public scale factor that defaults to 1.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.PrintSettings;

public class PrintRangeSettings extends PrintSettings {

	public static final String ALL_PAGES = "AllPages";
	/**
	 * Print only the current page.
	 */
	public static final String CURRENT_PAGE = "CurrentPage";

	/**
	 * Print only the current view
	 */
	public static final String CURRENT_VIEW = "CurrentView";

	/**
	 * Print the selected pages.
	 */
	public static final String SELECTED_PAGES = "SelectedPages";

	public static final String PAGE_RANGE = "PageRange";

	/**
	 * Starts as ALL_PAGES; setSelection stores any string without checking it against the
	 * constants.
	 */
	private String selection = ALL_PAGES;

	public double scale = 1;

	public PrintRangeSettings() {
	}

	public PrintRangeSettings(boolean enableCurrent, boolean enableSelected, boolean enableAll, boolean enableCustom) {
		super(enableCurrent, enableSelected, enableAll, enableCustom);
	}

	public void setSelection(String selectedString) {
		selection = selectedString;
	}

	public String getSelection() {
		return selection;
	}
}
