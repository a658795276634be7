/*
 * Four Times faces at size 1000, all with ascent 683 and descent 217. Only the bounding box
 * differs between them, and widths come from metrics/<name>.txt.
 */
package com.solvalio.pdfViewer.font;

/**
 * The metrics of the standard Times fonts.
 */
public class TimesRoman {
	public static final StdFontMetrics REGULAR = new StdFontMetrics("Times-Roman", 683, 217, 898, 218); //$NON-NLS-1$
	public static final StdFontMetrics BOLD = new StdFontMetrics("Times-Bold", 683, 217, 935, 218); //$NON-NLS-1$
	public static final StdFontMetrics ITALIC = new StdFontMetrics("Times-Italic", 683, 217, 883, 217); //$NON-NLS-1$
	public static final StdFontMetrics BOLD_ITALIC = new StdFontMetrics("Times-BoldItalic", 683, 217, 921, 218); //$NON-NLS-1$
}
