/*
 * ZapfDingbats at size 1000: its ascent equals its box top, 820, and its descent equals its box
 * bottom, 143.
 */
package com.solvalio.pdfViewer.font;

/**
 * The metrics of the standard ZapfDingbats font; it has no ascender or descender of its own, so
 * those are its bounding box.
 */
public class ZapfDingbats {
	public static final StdFontMetrics REGULAR = new StdFontMetrics("ZapfDingbats", 820, 143, 820, 143); //$NON-NLS-1$
}
