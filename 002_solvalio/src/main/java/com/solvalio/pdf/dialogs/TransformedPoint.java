/*
 * Pairs a point with an affine transform in two public fields.
 */
package com.solvalio.pdf.dialogs;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class TransformedPoint {
	public Point2D point;
	public AffineTransform transform;
}
