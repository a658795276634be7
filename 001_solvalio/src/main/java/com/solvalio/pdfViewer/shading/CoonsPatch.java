/*
 * Holds one Coons patch as sixteen control points and four corner colors, and breaks it into
 * smaller patches and then into colored triangles. A caller fills points 0 to 11 and the colors,
 * calls computeInnerPoints for points 12 to 15, then calls subdivide repeatedly. Each split
 * returns one half whose parent link leads to the other half and then to the old parent, so
 * pending pieces form a chain. Splitting stops when the corner shape asks for no more or a
 * direction has been halved six levels deep, and toPatch then turns a piece into triangles chained
 * onto a given Patch. Bounds, corners and flatness flags are copied into each clone, so children
 * keep what the parent had learned.
 */
package com.solvalio.pdfViewer.shading;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;

/**
 * Cloneable is what lets subdivideU and subdivideV copy a patch through super.clone before
 * rewriting its points.
 */
public class CoonsPatch implements Cloneable {
	/** control points and colors */
	public Point2D.Double[] controlPoints = new Point2D.Double[16];
	/**
	 * colors[i] belongs to the corner at controlPoints[i * 3]; interpolateColor reads colors[0] at
	 * parameter (0,0), colors[1] at (0,1), colors[2] at (1,1) and colors[3] at (1,0), where the
	 * first parameter runs from point 0 toward point 9.
	 */
	public float[][] colors = new float[4][];

	/** fields used during patch subdivision */
	private Point2D.Double[] corners = new Point2D.Double[4];
	/**
	 * corners[i] counts only while cornerSet[i] is true; otherwise chooseSubdivision and toPatch
	 * use controlPoints[i * 3]. A corner gets pinned by a flat edge or by a straight-line midpoint
	 * during a split.
	 */
	private boolean[] cornerSet = new boolean[4];

	/**
	 * This piece's range of the two patch parameters inside the unit square; each split halves one
	 * side of it.
	 */
	private Rectangle2D bounds = new Rectangle2D.Double(0, 0, 1, 1);

	/**
	 * flatN records that edge N passed isFlat, where edge 0 is points 0 to 3, edge 1 is 3 to 6,
	 * edge 2 is 6 to 9 and edge 3 is 0, 11, 10, 9. Once true it stays true in this patch and its
	 * clones, except on the edge a split turns into the new cut.
	 */
	private boolean flat0 = false, flat2 = false, flat1 = false, flat3 = false;
	/**
	 * When true, subdivide also tests the inner curves before it stops splitting in a direction.
	 */
	private boolean strictFlatness = false;
	/**
	 * Splits already made in each direction along this patch's ancestry; clones inherit the count,
	 * and a split at 6 is refused.
	 */
	private int splitDepthU, splitDepthV;

	/**
	 * Next pending patch in the chain; subdivideU and subdivideV rewire it so both halves sit
	 * ahead of the old parent.
	 */
	public CoonsPatch parent = null;

	public CoonsPatch(boolean strictFlatness) {
		this.strictFlatness = strictFlatness;
	}

	/**
	 * Needs points 0 to 11 set. Each edge is gathered so its indices 0 and 3 are corners; point 12
	 * is computed at (1/3,1/3), 13 at (1/3,2/3), 14 at (2/3,2/3) and 15 at (2/3,1/3).
	 */
	public void computeInnerPoints() {
		Point2D.Double[] left = { controlPoints[0], controlPoints[11], controlPoints[10], controlPoints[9] };
		Point2D.Double[] right = { controlPoints[3], controlPoints[4], controlPoints[5], controlPoints[6] };
		Point2D.Double[] top = { controlPoints[0], controlPoints[1], controlPoints[2], controlPoints[3] };
		Point2D.Double[] bottom = { controlPoints[9], controlPoints[8], controlPoints[7], controlPoints[6] };

		controlPoints[12] = computeInnerPoint(1, 1, left, right, top, bottom);
		controlPoints[13] = computeInnerPoint(1, 2, left, right, top, bottom);
		controlPoints[14] = computeInnerPoint(2, 2, left, right, top, bottom);
		controlPoints[15] = computeInnerPoint(2, 1, left, right, top, bottom);
	}

	/**
	 * Blend of left and right edge points at index i, plus blend of top and bottom at index j,
	 * minus the bilinear blend of the four corners, which both blends count. For i = j = 1, u = v
	 * = 1/3 and points 11, 4, 1 and 8 get weights 2/3, 1/3, 2/3 and 1/3.
	 */
	private Point2D.Double computeInnerPoint(int i, int j, Point2D.Double[] left, Point2D.Double[] right, Point2D.Double[] top, Point2D.Double[] bottom) {
		double u = i / 3.0;
		double v = j / 3.0;
		double x = (1 - v) * left[i].x + v * right[i].x + ((1 - u) * top[j].x + u * bottom[j].x)
				- ((1 - v) * ((1 - u) * left[0].x + u * left[3].x) + v * ((1 - u) * right[0].x + u * right[3].x));
		double y = (1 - v) * left[i].y + v * right[i].y + ((1 - u) * top[j].y + u * bottom[j].y)
				- ((1 - v) * ((1 - u) * left[0].y + u * left[3].y) + v * ((1 - u) * right[0].y + u * right[3].y));

		return new Point2D.Double(x, y);
	}

	private CoonsPatch subdivideU() {
		CoonsPatch left = null;
		CoonsPatch right = null;

		// Post-increment: the old count is compared and the raised count is what both clones
		// inherit; a patch already at 6 gets null and no split.
		if (splitDepthU++ >= 6)
			return null;

		try {
			left = (CoonsPatch) this.clone();
			right = (CoonsPatch) this.clone();
		} catch (CloneNotSupportedException e) {
		}

		// chain the new patches through their parent links
		left.parent = right;
		// The chain becomes left, then right, then the old parent, and left is returned as its
		// head.
		right.parent = parent;

		// Halves the four curves running from the point-0 side to the point-9 side, so left keeps
		// the half toward points 0 to 3 and right the half toward 6 to 9.
		subdivideCurve(this, left, right, 3, 4, 5, 6);
		subdivideCurve(this, left, right, 2, 13, 14, 7);
		subdivideCurve(this, left, right, 1, 12, 15, 8);
		subdivideCurve(this, left, right, 0, 11, 10, 9);

		double xMin = bounds.getMinX();
		double yMin = bounds.getMinY();
		double height = bounds.getHeight();
		double xMax = bounds.getMaxX();
		double xCenter = xMin + bounds.getWidth() / 2;

		// Example: bounds (0,0,1,1) give left (0,0,0.5,1) and right (0.5,0,0.5,1) as x, y, width,
		// height.
		left.bounds = new Rectangle2D.Double(xMin, yMin, xCenter - xMin, height);
		right.bounds = new Rectangle2D.Double(xCenter, yMin, xMax - xCenter, height);

		// The cut curve is a new bottom edge for left and a new top edge for right, so its
		// flatness is unknown and the corners on it are cleared.
		left.flat2 = false;
		left.corners[3] = left.corners[2] = null;
		left.cornerSet[3] = left.cornerSet[2] = false;

		right.flat0 = false;
		right.corners[1] = right.corners[0] = null;
		right.cornerSet[1] = right.cornerSet[0] = false;

		// A flat side gets its shared corner as the straight-line midpoint of the old corners, so
		// both halves keep a straight common edge rather than the curve midpoint.
		if (flat1) {
			left.corners[2] = right.corners[1] = midpoint(corners[1], corners[2]);
			left.cornerSet[2] = right.cornerSet[1] = true;
		}

		if (flat3) {
			left.corners[3] = right.corners[0] = midpoint(corners[0], corners[3]);
			left.cornerSet[3] = right.cornerSet[0] = true;
		}

		return left;
	}

	private CoonsPatch subdivideV() {
		CoonsPatch left = null;
		CoonsPatch right = null;

		// Same depth rule as subdivideU, counted separately for the second parameter.
		if (splitDepthV++ >= 6)
			return null;

		try {
			left = (CoonsPatch) this.clone();
			right = (CoonsPatch) this.clone();
		} catch (CloneNotSupportedException e) {
		}

		// chain the new patches through their parent links
		right.parent = left;
		// Here the chain is right, then left, then the old parent, and right is returned.
		left.parent = parent;

		// right is passed in the left slot, so it takes the half of each curve toward points 0,
		// 11, 10 and 9, matching its lower second-parameter range.
		subdivideCurve(this, right, left, 0, 1, 2, 3);
		subdivideCurve(this, right, left, 11, 12, 13, 4);
		subdivideCurve(this, right, left, 10, 15, 14, 5);
		subdivideCurve(this, right, left, 9, 8, 7, 6);

		double xMin = bounds.getMinX();
		double yMin = bounds.getMinY();
		double xMax = bounds.getMaxX();
		double yMax = bounds.getMaxY();
		double yCenter = (yMin + yMax) / 2;

		left.bounds = new Rectangle2D.Double(xMin, yCenter, xMax - xMin, yMax - yCenter);
		right.bounds = new Rectangle2D.Double(xMin, yMin, xMax - xMin, yCenter - yMin);

		// The cut is a new edge 3 for left and a new edge 1 for right.
		left.flat3 = false;
		left.corners[0] = left.corners[3] = null;
		left.cornerSet[0] = left.cornerSet[3] = false;

		right.flat1 = false;
		right.corners[1] = right.corners[2] = null;
		right.cornerSet[1] = right.cornerSet[2] = false;

		if (flat0) {
			left.corners[0] = right.corners[1] = midpoint(corners[0], corners[1]);
			left.cornerSet[0] = right.cornerSet[1] = true;
		}

		if (flat2) {
			left.corners[3] = right.corners[2] = midpoint(corners[3], corners[2]);
			left.cornerSet[3] = right.cornerSet[2] = true;
		}

		return right;
	}

	/**
	 * Looks only at the four corners: d[i] is the chord from the previous corner to corner i, and
	 * turn[i] is the sign of the cross product of consecutive chords. Returns null when no split
	 * is wanted.
	 */
	private CoonsPatch chooseSubdivision(boolean forceRatio) {
		Point2D.Double corner[] = new Point2D.Double[4];
		Point2D.Double d[] = new Point2D.Double[4];
		int turn[] = new int[4];

		for (int i = 0; i < 4; i++) {
			corner[i] = (cornerSet[i] ? corners[i] : controlPoints[i * 3]);
		}
		for (int i = 0; i < 4; i++) {
			int prev = (i - 1) & 3;
			d[i] = new Point2D.Double(corner[i].x - corner[prev].x, corner[i].y - corner[prev].y);
		}

		for (int i = 0; i < 4; i++) {
			int next = (i + 1) & 3;
			double zcross = d[i].y * d[next].x - d[i].x * d[next].y;
			if (zcross == 0) {
				// sides lie along same vector; no point in subdividing
				return null;
			} else if (zcross > 0) {
				turn[i] = 1;
			} else {
				turn[i] = -1;
			}
		}

		// if the shape is like an hourglass, we'd be missing areas using
		// midpoint color interpolation. But, if it is like a diamond
		// orthogonal subdivision would let us approximate it accurately using
		// four sub-patches, each triangular

		if (turn[0] == turn[3]
				&& turn[1] == turn[2]
				&& (d[0].x * d[0].x + d[0].y * d[0].y > 2
						|| d[2].x * d[2].x + d[2].y * d[2].y > 2)) {
			// Reached when corners 0 and 3 turn alike, corners 1 and 2 turn alike, and the chord
			// into corner 0 or corner 2 has squared length above 2.
			return subdivideV();
		} else if (!forceRatio && turn[0] == turn[1] && turn[2] == turn[3]) {
			// Skipped when forceRatio is true, so a forced call can only split the second
			// parameter or stop.
			if (turn[0] == turn[2]) {
				// all corners turn the same way
				return null;
			} else if (d[1].x * d[1].x + d[1].y * d[1].y > 2 || d[3].x * d[3].x + d[3].y * d[3].y > 2) {
				// Example: a chord of (1,1) has squared length 2, not above 2, so it is already
				// short enough and causes no split.
				return subdivideU();
			} else {
				// sides are already small enough
				return null;
			}
		}

		return null;
	}

	/**
	 * One de Casteljau step at t = 1/2 on the cubic given by the four indices, read only from
	 * source, whose arrays the clones no longer share. Example: points 0, 3, 6, 9 on a line give
	 * left 0, 1.5, 3, 4.5 and right 4.5, 6, 7.5, 9.
	 */
	private static void subdivideCurve(CoonsPatch source, CoonsPatch left, CoonsPatch right,
			int nStart, int nOuter1, int nOuter2, int nEnd) {
		Point2D.Double cpCenter = midpoint(source.controlPoints[nOuter1], source.controlPoints[nOuter2]);

		left.controlPoints[nStart] = source.controlPoints[nStart];
		right.controlPoints[nEnd] = source.controlPoints[nEnd];
		left.controlPoints[nOuter1] = midpoint(source.controlPoints[nStart], source.controlPoints[nOuter1]);
		right.controlPoints[nOuter2] = midpoint(source.controlPoints[nOuter2], source.controlPoints[nEnd]);

		left.controlPoints[nOuter2] = midpoint(left.controlPoints[nOuter1], cpCenter);
		right.controlPoints[nOuter1] = midpoint(right.controlPoints[nOuter2], cpCenter);

		left.controlPoints[nEnd] = right.controlPoints[nStart] = midpoint(left.controlPoints[nOuter2], right.controlPoints[nOuter1]);
	}

	private static Point2D.Double midpoint(Point2D p1, Point2D p2) {
		return new Point2D.Double((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2);
	}

	/**
	 * Copies the patch with its own point, corner, bounds, color and flag
	 * arrays.
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies the flags, depth counters, strictFlatness and parent link; every
		// array is replaced below so each half can be rewritten without touching the other.
		CoonsPatch ctp = (CoonsPatch) super.clone();

		// deep copy of control points and corners, which are modified during
		// the decomposition
		ctp.controlPoints = new Point2D.Double[this.controlPoints.length];
		for (int i = 0; i < controlPoints.length; i++) {
			if (controlPoints[i] != null) {
				ctp.controlPoints[i] = (Point2D.Double) controlPoints[i].clone();
			}
		}
		ctp.corners = new Point2D.Double[this.corners.length];
		for (int i = 0; i < corners.length; i++) {
			if (corners[i] != null) {
				ctp.corners[i] = (Point2D.Double) corners[i].clone();
			}
		}
		ctp.bounds = (Rectangle2D) this.bounds.clone();

		ctp.colors = new float[this.colors.length][];
		for (int i = 0; i < colors.length; i++) {
			if (colors[i] != null) {
				ctp.colors[i] = colors[i].clone();
			}
		}

		// Without this copy, clearing cornerSet in one half would clear it in the other too.
		ctp.cornerSet = cornerSet.clone();

		return ctp;
	}

	/**
	 * Test for the flatness of a curve defined by the points specified.
	 */
	private static boolean isFlat(Point2D.Double from, Point2D.Double outer1, Point2D.Double outer2, Point2D.Double to) {
		// determine a point 1/3 along the line between the 'from' and 'to'
		// points
		double div3x = (to.x - from.x) / 3;
		double div3y = (to.y - from.y) / 3;
		double onethirdx = from.x + div3x;
		double onethirdy = from.y + div3y;

		// based on that point, measure the distance between the point and
		// the control points (outer1 and outer2)
		double outer1dx = outer1.x - onethirdx;
		double outer1dy = outer1.y - onethirdy;
		// Both tests allow squared distance up to 2. Example: from (0,0) to (3,0), outer1 (1,1) is
		// at squared distance 1 from (1,0) and passes, but outer2 (2,2) is at 4 from (2,0) and
		// fails.
		if (outer1dx * outer1dx + outer1dy * outer1dy > 2) {
			return false;
		}

		// Adding another third gives the two-thirds point along the chord, against which the
		// second point is measured.
		double outer2dx = onethirdx + div3x - outer2.x;
		double outer2dy = onethirdy + div3y - outer2.y;

		return outer2dx * outer2dx + outer2dy * outer2dy <= 2;
	}

	/**
	 * @return a new patch if subdivision was successful, or null otherwise.
	 */
	CoonsPatch subdivide(boolean forceRatio) {
		// Each edge test is skipped once its flag is true; a flat edge pins its end corners unless
		// they were already pinned, as by a split midpoint.
		flat0 = flat0
				|| isFlat(controlPoints[0], controlPoints[1], controlPoints[2], controlPoints[3]);
		if (flat0) {
			if (!cornerSet[0]) {
				corners[0] = controlPoints[0];
				cornerSet[0] = true;
			}
			if (!cornerSet[1]) {
				corners[1] = controlPoints[3];
				cornerSet[1] = true;
			}
		}

		flat2 = flat2
				|| isFlat(controlPoints[9], controlPoints[8], controlPoints[7], controlPoints[6]);
		if (flat2) {
			if (!cornerSet[2]) {
				corners[2] = controlPoints[6];
				cornerSet[2] = true;
			}
			if (!cornerSet[3]) {
				corners[3] = controlPoints[9];
				cornerSet[3] = true;
			}
		}

		flat1 = flat1
				|| isFlat(controlPoints[3], controlPoints[4], controlPoints[5], controlPoints[6]);
		if (flat1) {
			if (!cornerSet[1]) {
				corners[1] = controlPoints[3];
				cornerSet[1] = true;
			}
			if (!cornerSet[2]) {
				corners[2] = controlPoints[6];
				cornerSet[2] = true;
			}
		}

		flat3 = flat3
				|| isFlat(controlPoints[0], controlPoints[11], controlPoints[10], controlPoints[9]);
		if (flat3) {
			if (!cornerSet[0]) {
				corners[0] = controlPoints[0];
				cornerSet[0] = true;
			}
			if (!cornerSet[3]) {
				corners[3] = controlPoints[9];
				cornerSet[3] = true;

			}
		}

		// Splits the first parameter while edge 1 or 3 is curved, or under strictFlatness while
		// curve 1-12-15-8 or 2-13-14-7 is; forceRatio skips this, so a forced call never reaches
		// subdivideU.
		if (!forceRatio
				&& (!flat1 || !flat3 || (strictFlatness && (!isFlat(controlPoints[1], controlPoints[12], controlPoints[15], controlPoints[8]) || !isFlat(
						controlPoints[2], controlPoints[13], controlPoints[14], controlPoints[7]))))) {
			return subdivideU();
		} else if (flat0 && flat2
				&& (!strictFlatness || (isFlat(controlPoints[11], controlPoints[12], controlPoints[13], controlPoints[4]) && isFlat(
						controlPoints[10], controlPoints[15], controlPoints[14], controlPoints[5])))) {
			// Edges 0 and 2 are flat too, so only the corner shape decides whether to split more.
			return chooseSubdivision(forceRatio);
		} else {
			// Reached when edge 0 or 2 is still curved, when a strict inner test failed, or when
			// forceRatio skipped the first branch.
			return subdivideV();
		}
	}

	/**
	 * Select a suitable triangular patch decomposition based on this Coons
	 * patch.
	 * 
	 * @param parent the patch the new triangles are chained to
	 * @return the last triangle created, or parent if none was created
	 */
	Patch toPatch(Patch parent) {
		// Colors come from the corners of bounds, since a piece covers only part of the parameter
		// square. Example: bounds (0,0.5,0.5,0.5) interpolate at (0,0.5), (0,1), (0.5,1) and
		// (0.5,0.5).
		float xMin = (float) bounds.getMinX();
		float yMin = (float) bounds.getMinY();
		float xMax = (float) bounds.getMaxX();
		float yMax = (float) bounds.getMaxY();
		float[][] color = new float[4][];
		int[] zcross = new int[4];
		int i, j;

		for (i = 0; i < 4; i++) {
			// Fills unpinned corners from the control points without marking them set.
			if (!cornerSet[i]) {
				corners[i] = controlPoints[i * 3];
			}
		}
		color[0] = interpolateColor(xMin, yMin);
		color[1] = interpolateColor(xMin, yMax);
		color[2] = interpolateColor(xMax, yMax);
		color[3] = interpolateColor(xMax, yMin);

		int pos = 0;
		int neg = 0;
		for (i = 0; i < 4; i++) {
			int prev = (i - 1) & 3;
			int next = (i + 1) & 3;
			// Cross product of the chord into corner i with the chord out of it; pos and neg count
			// turns each way.
			double zlen = ((corners[i].x - corners[prev].x)
					* (corners[next].y - corners[i].y)
					- (corners[i].y - corners[prev].y) * (corners[next].x - corners[i].x));
			if (zlen == 0) {
				zcross[i] = 0;
			} else if (zlen > 0) {
				zcross[i] = 1;
				pos++;
			} else {
				zcross[i] = -1;
				neg++;
			}
		}

		if (pos == 4 || neg == 4) {
			// all four bounding vectors turn same direction
			Patch p1 = new Patch(corners[0], corners[1], corners[2], color[0], color[1],
					color[2], xMax, yMax, parent);
			// Both triangles share the diagonal from corner 0 to 2; the first is chained to parent
			// and the returned second to the first.
			return new Patch(corners[2], corners[3], corners[0], color[2], color[3],
					color[0], xMax, yMax, p1);
		}

		// Flipping signs makes pos the larger count, so later cases handle only pos of 3 or 2.
		if (neg > pos) {
			for (i = 0; i < 4; i++) {
				zcross[i] = -zcross[i];
			}
			int t = neg;
			neg = pos;
			pos = t;
		}

		// Exactly one corner has zcross of 0 or less, and the quad is cut along the diagonal from
		// it to the opposite corner.
		if (pos == 3) {
			for (i = 0; i < 4; i++) {
				if (zcross[i] <= 0) {
					int next = (i + 1) & 3;
					int oppose = (i + 2) & 3;
					Patch poppose = new Patch(corners[i], corners[next], corners[oppose],
							color[i], color[next], color[oppose], xMax, yMax, parent);
					int prev = (i - 1) & 3;
					Patch p2 = new Patch(corners[i], corners[prev], corners[oppose],
							color[i], color[prev], color[oppose], xMax, yMax, poppose);

					return p2;
				}
			}
		}
		// With two turns each way, corners 0 and 1 turning alike give triangles 0-1-3 and 2-3-0;
		// otherwise 0-1-3 and 2-1-0.
		if (pos == 2) {
			if (neg == 2) {
				if (zcross[0] == zcross[1]) {
					Patch p1 = new Patch(corners[0], corners[1], corners[3], color[0],
							color[1], color[3], xMax, yMax, parent);
					Patch p2 = new Patch(corners[2], corners[3], corners[0], color[2],
							color[3], color[0], xMax, yMax, p1);
					return p2;
				} else {
					Patch p1 = new Patch(corners[0], corners[1], corners[3], color[0],
							color[1], color[3], xMax, yMax, parent);
					Patch p2 = new Patch(corners[2], corners[1], corners[0], color[2],
							color[1], color[0], xMax, yMax, p1);
					return p2;
				}
			}

			// Reached when some corner has zcross 0; the first adjacent pair with equal zcross
			// forms triangles with the opposite and the previous corner. If no pair matches, or
			// pos is below 2, parent is returned with no triangle added.
			for (i = 0; i < 4; i++) {
				j = (i + 1) & 3;
				if (zcross[i] == zcross[j]) {
					int oppose = (i + 2) & 3;
					Patch poppose = new Patch(corners[i], corners[j], corners[oppose],
							color[i], color[j], color[oppose], xMax, yMax, parent);
					int prev = (i - 1) & 3;
					Patch p2 = new Patch(corners[i], corners[j], corners[prev], color[i],
							color[j], color[prev], xMax, yMax, poppose);

					return p2;
				}
			}
		}

		return parent;
	}

	/**
	 * At an exact corner the stored array itself is returned and so shared; elsewhere the result
	 * blends colors 0 and 3 by u, colors 1 and 2 by u, then those two by v. Example: u = 0.5, v =
	 * 0 gives the average of colors[0] and colors[3].
	 */
	private float[] interpolateColor(float u, float v) {
		if (v == 0) {
			if (u == 0)
				return colors[0];
			else if (u == 1)
				return colors[3];
		} else if (v == 1) {
			if (u == 1)
				return colors[2];
			else if (u == 0)
				return colors[1];
		}

		float[] c00 = colors[0];
		float[] c01 = colors[1];
		float[] c11 = colors[2];
		float[] c10 = colors[3];
		float[] color = new float[c00.length];
		float[] interp = new float[c00.length];

		float u1 = 1 - u;
		float v1 = 1 - v;

		for (int i = 0; i < color.length; i++) {
			color[i] = u1 * c00[i] + u * c10[i];
			interp[i] = u1 * c01[i] + u * c11[i];

			color[i] = v1 * color[i] + v * interp[i];
		}

		return color;
	}

	public Enumeration enumerate(AffineTransform at) {
		return new PatchEnumeration(this, at);
	}

	/**
	 * Stops at the first null point or color, and prints only the first three components of each
	 * color.
	 */
	public String toString() {
		String ret = "TPatch: ";

		ret += "\n\tbbox[" + bounds.getMinX() + "," + bounds.getMinY() + ","
				+ bounds.getMaxX() + "," + bounds.getMaxY() + "]";
		ret += "\n\tcontrols [";
		for (int i = 0; i < controlPoints.length; i++) {
			if (controlPoints[i] == null) {
				break;
			}
			ret += "[" + controlPoints[i].x + "," + controlPoints[i].y + "]";
			if (i < controlPoints.length - 1) {
				ret += ",";
			}
		}
		ret += "]";

		ret += "\n\tcolors [";
		for (int i = 0; i < colors.length; i++) {
			if (colors[i] == null) {
				break;
			}
			ret += "[" + colors[i][0] + "," + colors[i][1] + "," + colors[i][2] + "]";
			if (i < colors.length - 1) {
				ret += ",";
			}
		}
		ret += "]";

		return ret;
	}

	/*
	 * prints this patch and then each patch along the parent links
	 */
	public void dump() {
		CoonsPatch p = this;
		while (p != null) {
			System.out.println(p);
			p = p.parent;
		}
	}

}
