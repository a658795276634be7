/*
 * A plain holder of three device-space corners and their color values. MeshShading.paint fills
 * every triangle it reaches by following parent from a chain's head until null, and
 * TriangleShading makes one-triangle chains with u and v of 1.
 */
package com.solvalio.pdfViewer.shading;

import java.awt.geom.Point2D;

/**
 * A triangle of a patch mesh with a color at each corner, chained to the triangles made before it
 * through parent.
 */
public class Patch {
	public Point2D.Double p0, p1, p2;
	public float[] c0, c1, c2;
	/**
	 * Upper ends of the parameter range of the Coons patch piece the triangle was cut from.
	 */
	public float u, v;
	public Patch parent;

	public Patch(Point2D.Double p0, Point2D.Double p1, Point2D.Double p2, float[] c0, float[] c1, float[] c2, float u, float v, Patch parent) {
		this.p0 = p0;
		this.p1 = p1;
		this.p2 = p2;
		this.c0 = c0;
		this.c1 = c1;
		this.c2 = c2;
		this.u = u;
		this.v = v;
		this.parent = parent;
	}
}
