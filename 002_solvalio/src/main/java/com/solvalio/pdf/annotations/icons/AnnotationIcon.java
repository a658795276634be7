/*
 * The contract the icon classes share: set a color, then call draw, which writes paths sized to
 * getWidth and getHeight into the appearance builder.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;

/**
 * An icon that an annotation draws into its appearance stream, scaled to the width and height it
 * was made with.
 */
public interface AnnotationIcon {

	public void setColor(Color color);

	public double getWidth();

	public double getHeight();

	/**
	 * Writes the icon's drawing operators into the given appearance.
	 */
	public void draw(AppearanceBuilder appearanceBuilder);
}
