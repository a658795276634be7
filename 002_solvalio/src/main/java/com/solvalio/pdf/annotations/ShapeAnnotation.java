/*
 * Declares the outline stroke and interior fill color that the shape annotation types share;
 * Square extends it directly.
 */
package com.solvalio.pdf.annotations;

import java.awt.BasicStroke;
import java.awt.Color;

/**
 * An annotation drawn as a shape: a line, square, circle, polygon, polyline or ink drawing.
 */
public interface ShapeAnnotation extends Annotation {

	/** The stroke of the outline. */
	public BasicStroke getStroke();

	public void setStroke(BasicStroke stroke);

	/** The fill color (/IC). */
	public void setInternalColor(Color c);
}
