/*
 * Checks SkewDetector.detectSkew on made-up lines in image coordinates, where y grows downwards,
 * so the helper subtracts the sine term to make a positive angle rise to the right. Expected
 * values are in radians and must match within 1e-9, or exactly when no skew is found.
 */
package com.solvalio.core.deskew;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Line2D;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The skew of lines of text in an image's space (y going down).
 */
public class SkewDetectorTest {

	private static Line2D line(double length, double degrees) {
		double a = Math.toRadians(degrees);
		// y goes down: a line rising to the right has a falling y
		return new Line2D.Double(100, 500, 100 + length * Math.cos(a), 500 - length * Math.sin(a));
	}

	@Test
	public void linesRisingToTheRightGiveAPositiveSkewAndFallingOnesANegative() {
		// Both lines are at 3 degrees but of different lengths, so the result is 3 degrees however
		// they are weighted.
		assertEquals(Math.toRadians(3), SkewDetector.detectSkew(Arrays.asList(line(400, 3), line(300, 3))), 1e-9);
		assertEquals(Math.toRadians(-2), SkewDetector.detectSkew(Arrays.asList(line(400, -2))), 1e-9);
	}

	@Test
	public void theLongerLinesOutweighAFewStrayOnes() {
		// two short lines at 10 degrees against one long line at 1 degree: the median by length
		assertEquals(Math.toRadians(1), SkewDetector.detectSkew(Arrays.asList(line(50, 10), line(600, 1), line(50, 10))), 1e-9);
	}

	@Test
	public void verticalTurnedAndEmptyLinesGiveNoSkew() {
		// Lines at 90 and 180 degrees and a zero-length line are all expected to be left out,
		// which leaves a skew of 0.
		assertEquals(0, SkewDetector.detectSkew(Arrays.asList(line(400, 90), line(400, 180), line(0, 0))), 0);
		assertEquals(0, SkewDetector.detectSkew(Collections.<Line2D> emptyList()), 0);
		// a vertical line next to a level one leaves the level one alone
		assertEquals(Math.toRadians(2), SkewDetector.detectSkew(Arrays.asList(line(100, 2), line(900, -90))), 1e-9);
	}
}
