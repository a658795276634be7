/*
 * Four Helvetica faces at size 1000, their widths read from metrics/<name>.txt. Plain and oblique
 * share ascent 718, descent 207 and bounding box, and the bold faces differ from them only in a
 * taller, deeper box.
 */
package com.solvalio.pdfViewer.font;

/**
 * The metrics of the standard Helvetica fonts.
 */
public class Helvetica {
	public static final StdFontMetrics REGULAR = new StdFontMetrics("Helvetica", 718, 207, 931, 225); //$NON-NLS-1$
	public static final StdFontMetrics BOLD = new StdFontMetrics("Helvetica-Bold", 718, 207, 962, 228); //$NON-NLS-1$
	public static final StdFontMetrics OBLIQUE = new StdFontMetrics("Helvetica-Oblique", 718, 207, 931, 225); //$NON-NLS-1$
	public static final StdFontMetrics BOLD_OBLIQUE = new StdFontMetrics("Helvetica-BoldOblique", 718, 207, 962, 228); //$NON-NLS-1$
}
