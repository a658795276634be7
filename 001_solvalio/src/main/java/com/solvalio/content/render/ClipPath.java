/*
 * Holds a clip path together with the transform that was current when it was set, so that its
 * page-space shape can be made later.
 */
package com.solvalio.content.render;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

/**
 * A clipping path as set by the W or W* operator: the path in user space with its winding rule,
 * and the transform that was current when it was set.
 */
public class ClipPath {
	private GeneralPath path;
	private AffineTransform transform;

	public ClipPath(GeneralPath path, AffineTransform transform) {
		this.path = path;
		// Copied so that a later cm, which concatenates onto the state's transform in place,
		// cannot move a clip that is already set.
		this.transform = new AffineTransform(transform);
	}

	/**
	 * The path in page space, keeping its winding rule.
	 */
	public Shape getShape() {
		return path.createTransformedShape(transform);
	}
}
