/*
 * Reduces a hand-drawn polyline to cubic segments: markKept flags the surviving points
 * recursively, simplify collects them in order, and then builds one Bezier curve for each pair of
 * neighbouring kept points.
 */
package com.solvalio.pdf.util.curves;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a polyline drawn by hand into a few smooth curve segments: the points that matter are
 * kept (Douglas-Peucker: a point is dropped when it lies closer than the tolerance to the chord of
 * the points kept around it), and the kept points are joined by cubic curves that pass through
 * each of them with a continuous tangent (Catmull-Rom).
 */
public class CurveSimplifier {

	/**
	 * One cubic curve of the simplified polyline.
	 */
	public static class Segment {
		/**
		 * The start and end are the caller's own point objects, not copies, and neighbouring
		 * segments share them.
		 */
		private final Point2D.Double start;
		private final Point2D.Double control1;
		private final Point2D.Double control2;
		private final Point2D.Double end;

		Segment(Point2D.Double start, Point2D.Double control1, Point2D.Double control2, Point2D.Double end) {
			this.start = start;
			this.control1 = control1;
			this.control2 = control2;
			this.end = end;
		}

		public Shape toShape() {
			return new CubicCurve2D.Double(start.x, start.y, control1.x, control1.y, control2.x, control2.y, end.x, end.y);
		}
	}

	/**
	 * @param points
	 *            the polyline, at least two points
	 * @param tolerance
	 *            the square of the greatest distance a dropped point may lie from the simplified
	 *            line
	 * @return the segments, in order, each starting where the one before ends
	 */
	public static List<Segment> simplify(Point2D.Double[] points, double tolerance) {
		// Both end points always survive; a single point yields no segments.
		boolean[] keep = new boolean[points.length];
		keep[0] = true;
		keep[points.length - 1] = true;
		markKept(points, 0, points.length - 1, tolerance, keep);

		List<Point2D.Double> kept = new ArrayList<Point2D.Double>();
		for (int i = 0; i < points.length; i++) {
			if (keep[i]) {
				kept.add(points[i]);
			}
		}

		List<Segment> segments = new ArrayList<Segment>();
		for (int i = 0; i < kept.size() - 1; i++) {
			// At either end the missing neighbour is the end point itself. Example: with kept
			// points (0,0), (6,0), (12,6), the first segment has p0 = p1 = (0,0), so c1 = (1,0)
			// and c2 = (6 - 12/6, 0 - 6/6) = (4,-1).
			Point2D.Double p0 = kept.get(Math.max(0, i - 1));
			Point2D.Double p1 = kept.get(i);
			Point2D.Double p2 = kept.get(i + 1);
			Point2D.Double p3 = kept.get(Math.min(kept.size() - 1, i + 2));
			// Catmull-Rom tangents as Bezier control points
			Point2D.Double c1 = new Point2D.Double(p1.x + (p2.x - p0.x) / 6, p1.y + (p2.y - p0.y) / 6);
			Point2D.Double c2 = new Point2D.Double(p2.x - (p3.x - p1.x) / 6, p2.y - (p3.y - p1.y) / 6);
			segments.add(new Segment(p1, c1, c2, p2));
		}
		return segments;
	}

	private static void markKept(Point2D.Double[] points, int first, int last, double tolerance, boolean[] keep) {
		// Adjacent first and last points leave no inner point to test.
		if (last - first < 2) {
			return;
		}
		double farthest = -1;
		int index = -1;
		for (int i = first + 1; i < last; i++) {
			double d = squaredDistanceToSegment(points[i], points[first], points[last]);
			if (d > farthest) {
				farthest = d;
				index = i;
			}
		}
		// Compared with a squared distance, so keeping points more than 2 units off the chord
		// takes a tolerance of 4; a point exactly at the tolerance is dropped.
		if (farthest > tolerance) {
			keep[index] = true;
			markKept(points, first, index, tolerance, keep);
			markKept(points, index, last, tolerance, keep);
		}
	}

	private static double squaredDistanceToSegment(Point2D.Double p, Point2D.Double a, Point2D.Double b) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double lengthSq = dx * dx + dy * dy;
		// A chord of zero length, as when a stroke ends where it began, measures the distance to
		// its start point.
		if (lengthSq == 0) {
			return p.distanceSq(a);
		}
		// The projection is clamped to the chord's ends, so the distance is to the segment:
		// a=(0,0), b=(10,0), p=(15,3) gives t = 1.5, clamped to 1, and 25 + 9 = 34.
		double t = Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSq));
		return p.distanceSq(a.x + t * dx, a.y + t * dy);
	}
}
