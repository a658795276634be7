/*
 * Symbol at size 1000: its ascent equals its box top, 1010, and its descent equals its box bottom,
 * 293.
 */
package com.solvalio.pdfViewer.font;

/**
 * The metrics of the standard Symbol font; it has no ascender or descender of its own, so those
 * are its bounding box.
 */
public class Symbol {
	public static final StdFontMetrics REGULAR = new StdFontMetrics("Symbol", 1010, 293, 1010, 293); //$NON-NLS-1$
}
