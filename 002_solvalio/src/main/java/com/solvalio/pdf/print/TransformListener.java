/*
 * Because the calls come as a pair, a listener can compare the zoom and transform it is given
 * before with those given after.
 */
package com.solvalio.pdf.print;

import java.awt.geom.AffineTransform;

/**
 * Told when the zoom or rotation of a page component changes: once before the new transform is
 * made (with the old zoom and transform) and once after (with the new ones).
 */
public interface TransformListener {
	public void transformChanging(double zoom, AffineTransform transform);

	public void transformChanged(double zoom, AffineTransform transform);
}
