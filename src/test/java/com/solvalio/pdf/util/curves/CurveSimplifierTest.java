/*
 * Tests the hand-drawn stroke pipeline. A point list is first smoothed, then simplified into cubic
 * segments. A nearly straight stroke must collapse to a single curve between its end points. A
 * right angle must survive as a shared end point of two curves.
 */
package com.solvalio.pdf.util.curves;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.CubicCurve2D;
import java.awt.geom.Point2D;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A stroke drawn by hand, as ink annotations smooth it: smoothed, then reduced to the points that
 * matter and joined by curves through them.
 */
public class CurveSimplifierTest {

	/**
	 * Builds points from x, y pairs. Integer division drops a trailing odd value: five numbers
	 * give two points.
	 */
	private static Point2D.Double[] points(double... xy) {
		Point2D.Double[] p = new Point2D.Double[xy.length / 2];
		for (int i = 0; i < p.length; i++) {
			p[i] = new Point2D.Double(xy[2 * i], xy[2 * i + 1]);
		}
		return p;
	}

	@Test
	public void aShakyLineBecomesOneCurveAndACornerIsKept() {
		// a line from (0,0) to (40,0) with a jitter of at most 1 unit
		List<CurveSimplifier.Segment> line = CurveSimplifier.simplify(
				CurveSmoother.smooth(points(0, 0, 10, 1, 20, -1, 30, 0.5, 40, 0), 0.1), 10.0);
		// The jitter of at most 1 unit stays well under the 10.0 passed to simplify, so only the
		// two end points remain and one segment joins them.
		assertEquals(1, line.size());
		CubicCurve2D curve = (CubicCurve2D) line.get(0).toShape();
		assertEquals(new Point2D.Double(0, 0), curve.getP1());
		assertEquals(new Point2D.Double(40, 0), curve.getP2());

		// an L: along x, then up; the corner at (40,0) stays a point of the curve
		List<CurveSimplifier.Segment> corner = CurveSimplifier.simplify(
				CurveSmoother.smooth(points(0, 0, 20, 0, 40, 0, 40, 20, 40, 40), 0.1), 10.0);
		assertEquals(2, corner.size());
		CubicCurve2D first = (CubicCurve2D) corner.get(0).toShape();
		CubicCurve2D second = (CubicCurve2D) corner.get(1).toShape();
		// The two segments meet, so the end of the first is exactly the start of the second.
		assertEquals(first.getP2(), second.getP1());
		// smoothing pulls the corner a tenth of the way toward its neighbours' midpoint (30,10)
		assertEquals(39, first.getX2(), 1e-9);
		assertEquals(1, first.getY2(), 1e-9);
	}
}
