package com.solvalio.pdf.encoding;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Holds a transform together with a point.
 */
public class RotationResult {
	/**
	 * Both fields stay null until a caller sets them.
	 */
	public AffineTransform xform;
	public Point2D point;
}
