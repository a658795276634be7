/*
 * Holds a run of byte chunks on one line, with each chunk's width and whether an extra gap follows
 * it. append, subSegments and fitToRegion each build new instances with freshly copied arrays,
 * while the chunk byte arrays themselves stay shared. Positions are measured by adding, for each
 * chunk, its width plus the line spacing, plus the gap size after flagged chunks. The find methods
 * walk the same sums to locate a chunk, and fitToRegion splits the line around a rectangle into
 * LayoutParams entries.
 */
package com.solvalio.pdf.layout;

import java.awt.geom.Rectangle2D;

/**
 * This class is an immutable collection of Layoutable chunks that are
 * logically or literally on the same line. Immutable means the chunks and
 * various modifiers in LayoutParams can be shared by multiple LineSegments.
 * We should always use the append method to add new chunks.
 */
public class LineSegments {
	/**
	 * The three arrays are parallel: index i in each describes the same chunk, and every instance
	 * built here keeps their lengths equal.
	 */
	private byte chunks[][] = new byte[0][];
	private double widths[] = new double[0];
	private boolean gapFlags[] = new boolean[0];

	// immutable but constructor is private
	// can only be instantiated and appended by the class itself
	private LineSegments(byte newchunks[][], double newwidths[], boolean newgapFlags[]) {
		chunks = newchunks;
		widths = newwidths;
		gapFlags = newgapFlags;
	}

	// this method can create an empty LineSegments
	public LineSegments() {
	}

	// make a new LineSegments only by appending one chunk
	public LineSegments append(byte[] newchunk, double newwidth, boolean newgapFlag) {
		// Copies every array into one a slot longer, so the receiver is left untouched; appending
		// n chunks one at a time costs O(n²) copying.
		int oldlen = chunks.length;

		byte[][] newchunks = new byte[oldlen + 1][];
		System.arraycopy(chunks, 0, newchunks, 0, oldlen);
		newchunks[oldlen] = newchunk;

		double[] newwidths = new double[oldlen + 1];
		System.arraycopy(widths, 0, newwidths, 0, oldlen);
		newwidths[oldlen] = newwidth;

		boolean[] newgapFlags = new boolean[oldlen + 1];
		System.arraycopy(gapFlags, 0, newgapFlags, 0, oldlen);
		newgapFlags[oldlen] = newgapFlag;

		return new LineSegments(newchunks, newwidths, newgapFlags);
	}

	// make a new LineSegments by appending another LineSegments
	public LineSegments append(LineSegments ls) {
		// Puts this line's chunks before those of ls; either side may be empty, in which case the
		// result holds the other's entries in new arrays.
		int oldlen = chunks.length;
		int newlen = oldlen + ls.chunks.length;

		byte[][] newchunks = new byte[newlen][];
		System.arraycopy(chunks, 0, newchunks, 0, oldlen);
		System.arraycopy(ls.chunks, 0, newchunks, oldlen, newlen - oldlen);

		double[] newwidths = new double[newlen];
		System.arraycopy(widths, 0, newwidths, 0, oldlen);
		System.arraycopy(ls.widths, 0, newwidths, oldlen, newlen - oldlen);

		boolean[] newgapFlags = new boolean[newlen];
		System.arraycopy(gapFlags, 0, newgapFlags, 0, oldlen);
		System.arraycopy(ls.gapFlags, 0, newgapFlags, oldlen, newlen - oldlen);

		return new LineSegments(newchunks, newwidths, newgapFlags);
	}

	/**
	 * Returns the smallest offset, starting from 0, at which a chunk of this
	 * line starts, given the spacing after each chunk and the extra gap size
	 * after chunks flagged with a gap.
	 */
	public double minOffset(double lineSpacing, double gapSize) {
		// Records each chunk's start before advancing past it, so the position after the last
		// chunk is never considered. Only a negative spacing or gap can pull a start below 0: with
		// spacing -3 and widths [2, 2], the starts are 0 and -1, giving -1.
		double ans = 0;
		double trailing = 0;

		for (int i = 0; i < widths.length; i++) {
			ans = Math.min(ans, trailing);
			trailing = trailing + lineSpacing + widths[i];
			if (gapFlags[i]) {
				trailing = trailing + gapSize;
			}
		}
		return ans;
	}

	public double maxOffset(double lineSpacing, double gapSize) {
		// Tracks the running end after each chunk, spacing and gap included. For widths [10, 20],
		// spacing 2, gap 5 and a gap flag only on the first chunk, the ends are 17 and then 39, so
		// the result is 39.
		double maxOffset = 0;
		double width = 0;
		for (int i = 0; i < widths.length; i++) {
			width = width + lineSpacing + widths[i];
			if (gapFlags[i]) {
				width = width + gapSize;
			}
			maxOffset = Math.max(maxOffset, width);
		}
		return maxOffset;
	}

	// end is exclusive
	double measureFirst(int end, double lineSpacing, double gapSize) {
		// Uses the same per-chunk advance as maxOffset over the first end chunks; with the example
		// above, end=0 gives 0, end=1 gives 17 and end=2 gives 39.
		double width = 0;
		for (int i = 0; i < end; i++) {
			width = width + lineSpacing + widths[i];
			if (gapFlags[i]) {
				width = width + gapSize;
			}
		}
		return width;
	}

	/**
	 * Measures the width of the whole line.
	 */
	public double measure(double lineSpacing, double gapSize) {
		return measureFirst(widths.length, lineSpacing, gapSize);
	}

	public LayoutParams fitToRegion(Rectangle2D region, LayoutParams p) {
		double lastX = 0;
		double offset = 0;
		int i = 0;
		// Walks runs of consecutive chunks that agree on whether they overlap region. Runs outside
		// the region are copied into a new LineSegments and appended to p with the distance from
		// the end of the previously kept run. Runs inside the region are dropped, and their width
		// becomes part of that distance.
		while (i < widths.length) {
			boolean lastChunkFitsRegion = overlapsRegion(region, offset, widths[i], p);
			// increment i and advance offset past chunk i
			int segmentStart = i;
			double segmentOffset = offset;
			offset = offset + widths[i] + p.getLineSpacing();
			if (gapFlags[i]) {
				offset = offset + p.getGapSize();
			}
			i++;
			while (i < widths.length) {
				boolean chunkFitsRegion = overlapsRegion(region, offset, widths[i], p);
				if (lastChunkFitsRegion == chunkFitsRegion) {
					offset = offset + widths[i] + p.getLineSpacing();
					if (gapFlags[i]) {
						offset = offset + p.getGapSize();
					}
					i++;
				} else {
					break;
				}
			}
			if (segmentStart < i) {
				if (!lastChunkFitsRegion) {
					LineSegments ls = new LineSegments();
					for (int j = segmentStart; j < i; j++) {
						ls = ls.append(chunks[j], widths[j], gapFlags[j]);
					}
					p = p.append(ls, segmentOffset - lastX);
					lastX = offset;
				}
			}
		}
		// empty chunk to add space at the end
		if (lastX < offset) {
			LineSegments ls = new LineSegments();
			p = p.append(ls, offset - lastX);
		}
		return p;
	}

	/**
	 * Checks whether the chunk overlaps the region: an empty chunk counts if
	 * it intersects the region, otherwise more than 30% of its area must lie
	 * inside the region.
	 */
	private boolean overlapsRegion(Rectangle2D region, double offset, double w, LayoutParams p) {
		// The chunk's box starts at its offset and spans vertically from -ascent over one line
		// height.
		Rectangle2D r2 = new Rectangle2D.Double(offset, -p.getAscent(), w, p.getLineHeight());
		if (region.intersects(r2)) {
			if (r2.isEmpty()) {
				return true;
			}
			double area = r2.getWidth() * r2.getHeight();
			assert (area > 0);
			Rectangle2D intersection = region.createIntersection(r2);
			// The overlap must exceed 30 percent of the area: for a 10×10 box, a 5×10 intersection
			// counts, but 3×10 is exactly 0.3 and does not.
			if ((intersection.getHeight() * intersection.getWidth()) / area > .3) {
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty() {
		if (chunks.length == 0)
			return true;
		else
			return false;
	}

	public byte[] toBytes() {
		// Concatenates all chunk bytes in order into one new array; an empty line gives a
		// zero-length array.
		int total = 0;
		for (int i = 0; i < chunks.length; i++) {
			total += chunks[i].length;
		}
		byte[] ret = new byte[total];
		int index = 0;
		for (int i = 0; i < chunks.length; i++) {
			for (int j = 0; j < chunks[i].length; j++) {
				ret[index++] = chunks[i][j];
			}
		}
		return ret;
	}

	int count() {
		return chunks.length;
	}

	byte[] getChunk(int i) {
		return chunks[i];
	}

	double getWidth(int i) {
		return widths[i];
	}

	public boolean hasGapAfter(int i) {
		return gapFlags[i];
	}

	/**
	 * Find on which chunk in this line that a cut would be made if we start the
	 * next line the position which is centerInLine pixels to the right after
	 * xStart. Returns the index of that chunk.
	 */
	int findIndexAtCenter(double centerInLine, double lineSpacing, double gapSize) {
		// Subtracts each chunk's full advance from centerInLine until the remainder falls within
		// the first half of a chunk. For widths [10, 20], spacing 2 and centerInLine 14: 5 is
		// below 14, leaving 2, and chunk 1's half of 10 is at least 2, so the result is 1. A
		// position past every chunk returns count().
		for (int i = 0; i < chunks.length; i++) {
			double w = widths[i] / 2;
			if (w >= centerInLine) {
				return i;
			}
			centerInLine -= widths[i] + lineSpacing;
			if (gapFlags[i]) {
				centerInLine = centerInLine - gapSize;
			}
		}
		return chunks.length;
	}

	/**
	 * Find on which chunk in this line that a cut would be made if we start the
	 * next line the position which is centerInLine pixels to the right after
	 * xStart. Returns the index of <b>the next</b> chunk. The difference from
	 * {@link #findIndexAtCenter} is the half part uses strictly greater than.
	 */
	int findIndexPastCenter(double centerInLine, double lineSpacing, double gapSize) {
		for (int i = 0; i < chunks.length; i++) {
			double w = widths[i] / 2;
			// This differs from findIndexAtCenter only at an exact half. With centerInLine 5 and
			// the same widths, findIndexAtCenter returns 0 but this returns 1, because 5 > 5 fails
			// and the remainder, -7, is below chunk 1's half.
			if (w > centerInLine) {
				return i;
			}
			centerInLine -= widths[i] + lineSpacing;
			if (gapFlags[i]) {
				centerInLine = centerInLine - gapSize;
			}
		}
		return chunks.length;
	}

	/**
	 * Returns a new LineSegments holding length chunks starting at index.
	 */
	LineSegments subSegments(int index, int length) {
		// A negative length passes this check and yields an empty result.
		if (index < 0 || index + length > count()) {
			throw new IllegalArgumentException("index or length out of range");
		}
		LineSegments ret = new LineSegments();
		for (int i = index; i < index + length; i++) {
			ret = ret.append(chunks[i], widths[i], gapFlags[i]);
		}
		return ret;
	}
}
