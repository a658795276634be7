/*
 * Turns baselines into one skew angle: each line's angle and length is measured, lines steeper
 * than 45 degrees are left out, and the median of what is left, weighted by length, is returned.
 */
package com.solvalio.core.deskew;

import java.awt.geom.Line2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Finds how far the lines of text of a page are turned from the horizontal.
 */
public class SkewDetector {
	/**
	 * Lines turned further than this (in radians) from the horizontal are taken for vertical or
	 * turned text, not for skew.
	 */
	private static final double MAX_SKEW = Math.PI / 4;

	/**
	 * The skew of the lines (baselines from their start to their end, in an image's space, y
	 * going down), in radians counterclockwise: positive when the lines rise to the right. It is
	 * the median of the lines' angles, each line weighted by its length, so that a few stray
	 * lines do not move it; 0 when no line is within 45 degrees of the horizontal.
	 */
	public static double detectSkew(List<Line2D> lines) {
		// Room for every line, though only the first count entries are filled.
		double[][] angles = new double[lines.size()][];
		int count = 0;
		double total = 0;
		for (int i = 0; i < lines.size(); i++) {
			Line2D line = lines.get(i);
			double dx = line.getX2() - line.getX1();
			double dy = line.getY2() - line.getY1();
			double length = Math.sqrt(dx * dx + dy * dy);
			// y goes down, so a line rising to the right has a negative dy
			double angle = Math.atan2(-dy, dx);
			// A line of zero length has no direction and is skipped.
			if (length == 0 || Math.abs(angle) > MAX_SKEW)
				continue;
			angles[count++] = new double[] { angle, length };
			total += length;
		}
		if (count == 0)
			return 0;

		double[][] sorted = Arrays.copyOf(angles, count);
		Arrays.sort(sorted, new Comparator<double[]>() {
			public int compare(double[] a, double[] b) {
				return Double.compare(a[0], b[0]);
			}
		});
		// The angle at which half the total length is reached; with angles 0.01 (length 100), 0.02
		// (50) and 0.3 (30), half of 180 is 90, reached at the first line, so 0.01 is returned.
		double half = total / 2;
		double sum = 0;
		for (int i = 0; i < count; i++) {
			sum += sorted[i][1];
			if (sum >= half)
				return sorted[i][0];
		}
		// Reached only when rounding leaves the sum just under half.
		return sorted[count - 1][0];
	}
}
