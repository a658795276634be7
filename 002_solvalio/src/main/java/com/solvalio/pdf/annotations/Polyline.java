/*
 * An open-path shape annotation with an intent and line endings at its first and last vertex.
 */
package com.solvalio.pdf.annotations;

/**
 * A polyline annotation (subtype /PolyLine), its vertices open.
 */
public interface Polyline extends ShapeAnnotation {

	/** True if the intent is /PolyLineDimension. */
	public boolean isIntentDimension();
	public String getIntent();

	public void setLineStartStyle(String startStyle);

	public void setLineEndStyle(String endStyle);
}
