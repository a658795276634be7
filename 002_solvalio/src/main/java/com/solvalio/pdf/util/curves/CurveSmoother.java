/*
 * Makes a smoothed copy of a polyline in one pass, moving inner points toward their neighbours'
 * midpoint and copying the end points.
 */
package com.solvalio.pdf.util.curves;

import java.awt.geom.Point2D;

/**
 * Smooths a polyline drawn by hand: each inner point is moved toward the midpoint of its two
 * neighbours, the end points stay where they are.
 */
public class CurveSmoother {

	/**
	 * @param points
	 *            the polyline
	 * @param factor
	 *            how far each inner point moves toward the midpoint of its neighbours, 0 (not at
	 *            all) to 1 (onto it)
	 * @return a new array of new points; the given points are left unchanged
	 */
	public static Point2D.Double[] smooth(Point2D.Double[] points, double factor) {
		Point2D.Double[] smoothed = new Point2D.Double[points.length];
		for (int i = 0; i < points.length; i++) {
			if (i == 0 || i == points.length - 1) {
				smoothed[i] = new Point2D.Double(points[i].x, points[i].y);
			} else {
				// Neighbours are read from the input, not from points already moved, so order does
				// not matter: (0,0), (2,4), (4,0) with factor 0.5 moves (2,4) to (2,2).
				double midX = (points[i - 1].x + points[i + 1].x) / 2;
				double midY = (points[i - 1].y + points[i + 1].y) / 2;
				smoothed[i] = new Point2D.Double(points[i].x + factor * (midX - points[i].x), points[i].y + factor * (midY - points[i].y));
			}
		}
		return smoothed;
	}
}
