/*
 * Keeps an ordered Vector of VertexPoint objects, each created with a reference back to this list,
 * and a modified flag that every mutating method here sets. The flag stays set until setModified
 * clears it; nothing in this class clears it on its own.
 */
package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annotations.appearance.VertexPoint;

import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * The points of a polygon, a polyline or one stroke of an ink annotation, in page space. Adding,
 * removing or moving a point flags the list as modified, so its annotation rewrites /Vertices or
 * /InkList when it is saved.
 */
public class Vertices {

	private Vector<VertexPoint> points = new Vector<VertexPoint>();

	private boolean modified = false;

	public Vertices() {
	}

	/**
	 * Appends a point at (x, y).
	 */
	public void addVertex(double x, double y) {
		points.add(new VertexPoint(this, x, y));
		modified = true;
	}

	/**
	 * Removes the point at the index.
	 */
	public void removeVertex(int index) {
		// Vector.remove throws ArrayIndexOutOfBoundsException for an index outside 0 to count - 1,
		// and the flag is then left unchanged.
		points.remove(index);
		modified = true;
	}

	/**
	 * Removes all the vertices.
	 */
	public void clear() {
		points.clear();
		modified = true;
	}

	/**
	 * The point at the index; moving it with setLocation flags this list as modified.
	 */
	public Point2D getVertex(int index) {
		return points.get(index);
	}

	public int getVertexCount() {
		return points.size();
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
