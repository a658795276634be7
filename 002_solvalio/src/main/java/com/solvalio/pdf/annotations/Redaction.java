/*
 * Describes the areas to redact (their quads and the shape drawn for them), the fill color, and an
 * optional overlay text with its color, alignment, repetition and font. Setting the font can fail
 * with PDFException.
 */
package com.solvalio.pdf.annotations;

import com.solvalio.pdf.PDFException;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * A redaction annotation (subtype /Redact).
 */
public interface Redaction extends Annotation {

	public void setFillColor(Color c);

	public Color getFillColor();

	public Shape getAppearanceShape();

	public Vector<Point2D[]> getQuadList();

	public void setOverlayText(String text);

	public String getOverlayText();

	public void setOverlayTextColor(Color color);

	public Color getOverlayTextColor();

	public void setOverlayTextAlignment(int alignment);

	public int getOverlayTextAlignment();

	/**
	 * When true, the overlay text repeats to fill the area.
	 */
	public void setOverlayTextRepeats(boolean repeats);

	public boolean isOverlayTextRepeats();

	public String getOverlayFontName();

	public float getOverlayFontSize();

	public void setOverlayFont(String fontName, float fontSize) throws PDFException;
}
