/*
 * Exposes the text, font, colors, alignment, border and rotation of a free text annotation, along
 * with the scale and rotations of its component on a page view. Callout and typewriter annotations
 * share this interface and are told apart by the intent.
 */
package com.solvalio.pdf.annotations;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * A free text annotation (subtype /FreeText): text shown on the page itself.
 */
public interface FreeText extends Annotation {

	/**
	 * An intent name such as FreeTextTypewriter or FreeTextCallout, which isIntentTypeWriter
	 * tests.
	 */
	public void setIntent(String intent);

	/** True if the intent is /FreeTextTypewriter. */
	public boolean isIntentTypeWriter();

	public void setBorderColor(Color c);

	public void setTextColor(Color c);

	/** The font of the text, by name and size in points. */
	public void setPDFFont(String name, float size);

	public void setAlignHorizontal(int align);

	public void setAlignVertical(int align);

	public void setStroke(BasicStroke stroke);

	public String getDefaultStyle();

	public double getComponentScale();

	public int getDisplayRotation();

	public int getPageRotationAngle();

	public int getComponentRotation();

	public String getIntent();

	public int getRotation();

	public void setRotation(int rotation_);

	public Rectangle2D.Double getBorderRect();

	public void setBorderRect(Rectangle2D.Double rect);

	public String getFontName();

	public float getFontSize();

	public Shape getBoundingShape();

	public boolean isTextBased();
}
