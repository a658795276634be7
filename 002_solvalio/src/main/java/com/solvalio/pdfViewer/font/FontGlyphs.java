/*
 * Defines how callers measure and draw PDF strings in a font at one size without knowing the
 * font's format. The encoding set through setEncoding decides how the chars of later strings are
 * read as codes. Ascent, advances and outlines all come back in text space with the size already
 * applied. deriveFont returns the same glyphs under another font, encoding and size.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.render.RenderContext;
import com.solvalio.pdf.text.GlyphRun;
import com.solvalio.pdfViewer.encoding.Encoding;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

/**
 * The glyphs of a font at one size: measures and draws the strings shown with the font, their
 * codes read through its encoding. Lengths are in text space units (the size of the font applied).
 */
public interface FontGlyphs {
	String getDisplayName();

	String getFamilyName();

	String getStyleName();

	/**
	 * These are the style flags and the weight that the implementation reports.
	 */
	int getStyleFlags();

	int getFontWeight();

	boolean isFixedPitch();

	/**
	 * The codes of strings passed to the later measure, draw and lookup calls are read through
	 * this encoding.
	 */
	void setEncoding(Encoding encoding);

	/**
	 * The size of the font.
	 */
	float getScale();

	/**
	 * Like every length here, this is in text space units with the font size applied.
	 */
	double getAscent();

	double getDescent();

	double getLeading();

	/**
	 * 0 for horizontal, 1 for vertical writing.
	 */
	int getWritingMode();

	/**
	 * Draws the string (one char per byte) at the origin of the graphics and gives its advance.
	 */
	double drawText(char[] chars, RenderContext rc, Stroke stroke, AffineTransform at);

	/**
	 * The advance of the string (one char per byte), horizontal scaling applied.
	 */
	double measureChars(char[] chars, LayoutContext layout);

	/**
	 * The advance of one single-byte code.
	 */
	double getCharWidth(char code);

	/**
	 * The outline of the glyph of a code, at the size of the font, in text space (y upwards).
	 */
	Shape getGlyphOutline(char code);

	/**
	 * Measures the glyphs of the string under the layout and returns their bounds as a GlyphRun.
	 */
	GlyphRun getGlyphBounds(char[] chars, LayoutContext layout);

	/**
	 * Builds the glyphs of a single string for the render context; TJ arrays use
	 * createGlyphVectorFromArray instead.
	 */
	GlyphVectorInfo createGlyphVector(LayoutContext layout, FontRenderContext frc, char[] chars);

	/**
	 * The glyphs of a TJ array: its strings, moved by its numbers (thousandths of text space).
	 */
	GlyphVectorInfo createGlyphVectorFromArray(LayoutContext layout, FontRenderContext frc, PdfArray array);

	/**
	 * Checks whether the font has glyphs for all of the text, or for one char in containsChar.
	 */
	boolean containsString(String text);

	boolean containsChar(char ch);

	/**
	 * The same glyphs for another font, encoding and size.
	 */
	FontGlyphs deriveFont(FontBase font, Encoding encoding, float size);
}
