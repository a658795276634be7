/*
 * Holds fixed metric sets for the four standard Courier faces as shared constants.
 */
package com.solvalio.pdfViewer.font;

/**
 * The metrics of the standard Courier fonts.
 */
public class Courier {
	/**
	 * Only the third value differs between the bold and non-bold faces; all the numbers go to
	 * StdFontMetrics as they stand.
	 */
	public static final StdFontMetrics REGULAR = new StdFontMetrics("Courier", 629, 157, 805, 250); //$NON-NLS-1$
	public static final StdFontMetrics BOLD = new StdFontMetrics("Courier-Bold", 629, 157, 801, 250); //$NON-NLS-1$
	public static final StdFontMetrics OBLIQUE = new StdFontMetrics("Courier-Oblique", 629, 157, 805, 250); //$NON-NLS-1$
	public static final StdFontMetrics BOLD_OBLIQUE = new StdFontMetrics("Courier-BoldOblique", 629, 157, 801, 250); //$NON-NLS-1$
}
