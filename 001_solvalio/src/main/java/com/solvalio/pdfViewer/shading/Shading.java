package com.solvalio.pdfViewer.shading;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A smooth shading, painted pixel by pixel into a device-space area.
 */
public abstract class Shading {

	/**
	 * Paints the shading over the bounds of the given device-space shape. The graphics draws in
	 * device pixels; userSpace maps a device point back to the shading's coordinate space.
	 */
	public abstract void paint(Graphics2D g, Shape bboxClip, AffineTransform userSpace);
}
