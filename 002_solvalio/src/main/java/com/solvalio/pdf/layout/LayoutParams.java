/*
 * Holds a line's spacing, gap, ascent and height, with parallel arrays of segments and their
 * offsets where index i of one matches index i of the other; every append returns a fresh
 * instance.
 */
package com.solvalio.pdf.layout;

/**
 * The layout of a line of text: its segments, each placed at an offset from the end of the one
 * before, with the spacing after every chunk (lineSpacing), the extra space after chunks flagged
 * with a gap (gapSize), and the ascent and height of the line. Immutable: append gives a new
 * layout sharing the segments.
 */
public class LayoutParams {
	private final double lineSpacing;
	private final double gapSize;
	private final double ascent;
	private final double lineHeight;
	private final LineSegments[] segments;
	private final double[] offsets;

	/**
	 * A new layout starts with no segments; they are added through append.
	 */
	public LayoutParams(double lineSpacing, double gapSize, double ascent, double lineHeight) {
		this(lineSpacing, gapSize, ascent, lineHeight, new LineSegments[0], new double[0]);
	}

	private LayoutParams(double lineSpacing, double gapSize, double ascent, double lineHeight, LineSegments[] segments,
			double[] offsets) {
		this.lineSpacing = lineSpacing;
		this.gapSize = gapSize;
		this.ascent = ascent;
		this.lineHeight = lineHeight;
		this.segments = segments;
		this.offsets = offsets;
	}

	public double getLineSpacing() {
		return lineSpacing;
	}

	public double getGapSize() {
		return gapSize;
	}

	public double getAscent() {
		return ascent;
	}

	public double getLineHeight() {
		return lineHeight;
	}

	/**
	 * This layout with a segment added at the offset from the end of the last one.
	 */
	public LayoutParams append(LineSegments segment, double offset) {
		// Both arrays are copied one element longer, so the receiver is unchanged and layouts
		// already built from it stay valid. For example, a layout of 2 segments gives one of 3,
		// with the new offset at index 2.
		int n = segments.length;
		LineSegments[] newSegments = new LineSegments[n + 1];
		System.arraycopy(segments, 0, newSegments, 0, n);
		newSegments[n] = segment;
		double[] newOffsets = new double[n + 1];
		System.arraycopy(offsets, 0, newOffsets, 0, n);
		newOffsets[n] = offset;
		return new LayoutParams(lineSpacing, gapSize, ascent, lineHeight, newSegments, newOffsets);
	}
}
