package com.solvalio.pdf.annotations;

import java.awt.geom.Rectangle2D;

/**
 * A free text annotation with a callout line (intent /FreeTextCallout).
 */
public interface Callout extends FreeText {

	/** Sets the box of the text inside the annotation's rectangle (its /RD margins). */
	public void setInnerRect(Rectangle2D r);

	/** The box of the text inside the annotation's rectangle. */
	public Rectangle2D getInnerRect();

	/** Sets the points of the callout line (/CL), x and y pairs relative to the rectangle. */
	public void setArrow(double[] points);

	/** The points of the callout line, x and y pairs relative to the rectangle. */
	public double[] getArrow();
}
