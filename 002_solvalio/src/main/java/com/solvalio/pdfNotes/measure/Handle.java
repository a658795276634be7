/*
 * A plain mutable holder. Its ordering compares x, then y, and ignores vertex, so a vertex and a
 * projected point at the same spot compare as equal.
 */
package com.solvalio.pdfNotes.measure;

/**
 * A point the measuring tools snap to, in screen space: a vertex of a path on the page, or the
 * point of a path segment nearest the mouse. Handles sort by x, then y, so that PathSearch can
 * find the ones near a point in a sorted list.
 */
public class Handle implements Comparable<Handle> {
	/**
	 * Public and writable; changing x or y of a handle already in a sorted list breaks the order
	 * PathSearch depends on.
	 */
	public double x;
	public double y;
	/**
	 * True for a vertex of a path (drawn filled), false for a point projected onto a segment
	 * (drawn as an outline).
	 */
	public boolean vertex;

	public Handle(double x, double y, boolean vertex) {
		this.x = x;
		this.y = y;
		this.vertex = vertex;
	}

	@Override
	public int compareTo(Handle other) {
		if (x != other.x) {
			return x < other.x ? -1 : 1;
		}
		if (y != other.y) {
			return y < other.y ? -1 : 1;
		}
		return 0;
	}
}
