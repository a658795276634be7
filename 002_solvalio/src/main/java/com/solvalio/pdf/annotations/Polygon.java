package com.solvalio.pdf.annotations;

/**
 * A polygon annotation (subtype /Polygon), its vertices closed.
 */
public interface Polygon extends ShapeAnnotation {

	/** The intent (/IT), or null. */
	public String getIntent();

	/** True if the intent is /PolygonDimension. */
	public boolean isIntentDimension();
}
