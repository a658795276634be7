/*
 * Compares by Line2D.ptSegDist, the distance to the closest point on the finite segment, so
 * sorting puts the nearest segment first. Elements that are not Line2D fail the cast.
 */
package com.solvalio.pdfNotes.measure;

import java.awt.geom.Line2D;
import java.util.Comparator;

/**
 * Orders line segments nearest first by their distance from a point.
 */
public class SegmentDistanceComparator implements Comparator {

	private int originX;
	private int originY;

	public SegmentDistanceComparator(int originX, int originY) {
		this.originX = originX;
		this.originY = originY;
	}

	public int compare(Object o1, Object o2) {
		return Double.compare(((Line2D) o1).ptSegDist(originX, originY), ((Line2D) o2).ptSegDist(originX, originY));
	}
}
