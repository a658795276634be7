/*
 * Extends the layout values with the current font, the text matrix and two coordinate pairs, one
 * for the text position and one for the start of its line. clone gives each copy its own matrix,
 * so copies can change it independently, while the font object stays shared between them.
 */
package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdfViewer.font.FontBase;

import java.awt.geom.AffineTransform;

/**
 * The text state of a graphics state: the layout values with the font, the text matrix and the
 * positions of the text (textX, textY) and of the start of its line (lineX, lineY).
 */
public class TextStyle extends LayoutContext {
	public double textX;
	public double textY;
	public double lineX;
	public double lineY;

	private FontBase font;
	private AffineTransform textMatrix = new AffineTransform();

	public FontBase getFont() {
		return font;
	}

	public void setFont(FontBase font) {
		this.font = font;
	}

	public AffineTransform getTextMatrix() {
		return textMatrix;
	}

	public void setTextMatrix(AffineTransform textMatrix) {
		this.textMatrix = textMatrix;
	}

	public double getHorizontalScaling() {
		// Gives the inherited horizontal scale under a second name.
		return getHorizontalScale();
	}

	@Override
	public Object clone() {
		// Only the matrix is copied explicitly here; the font reference is the same in both
		// copies.
		TextStyle copy = (TextStyle) super.clone();
		copy.textMatrix = new AffineTransform(textMatrix);
		return copy;
	}
}
