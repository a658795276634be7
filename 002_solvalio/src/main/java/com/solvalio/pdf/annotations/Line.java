/*
 * Exposes both endpoints, the line endings by name or by number, and the intent of a line
 * annotation.
 */
package com.solvalio.pdf.annotations;

/**
 * A line annotation (subtype /Line).
 */
public interface Line extends ShapeAnnotation {

	/**
	 * The endpoints are (X1, Y1) and (X2, Y2).
	 */
	public double getX1();

	public double getY1();

	public double getX2();

	public double getY2();

	public void setX1(double x1);

	public void setY1(double y1);

	public void setX2(double x2);

	public void setY2(double y2);

	/** True if the intent is /LineArrow. */
	public boolean isIntentArrow();

	/** True if the intent is /LineDimension. */
	public boolean isIntentDimension();

	/** The line ending at the start (/LE), as a name such as OpenArrow. */
	public void setLineStartStyle(String startStyle);

	public void setLineEndStyle(String endStyle);

	/**
	 * Numeric counterparts of the name setters for the line endings.
	 */
	public void setEndStyle(int lineEndStyle);

	public void setStartStyle(int lineStartStyle);

	public void revalidateRectangle();

	public String getIntent();

	public String getIntentName();

	public boolean isEditable();
}
