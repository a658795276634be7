/*
 * Plain holder of font metrics in public fields that callers fill and read directly; nothing here
 * checks them.
 */
package com.solvalio.font.metrics;

/**
 * A metric set of a font in thousandths of its size: the bounds (maxX, maxY), ascent and descent
 * and the advance width of each of the 256 single-byte codes.
 */
public class FontMetrics {
	public int maxX;
	public int maxY;
	public int ascent;
	public int descent;
	public int[] widths;
}
