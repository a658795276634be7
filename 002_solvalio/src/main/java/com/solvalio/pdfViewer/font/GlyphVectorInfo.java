/*
 * Holds a glyph vector whose glyph positions are already set, with its total advance;
 * VectorFont.createGlyphVector gives that advance before the layout's horizontal scale.
 */
package com.solvalio.pdfViewer.font;

import java.awt.font.GlyphVector;

/**
 * Glyphs laid out by a font: the glyph vector, its glyphs placed by the text state, and its
 * advance in text space units.
 */
public class GlyphVectorInfo {
	private final GlyphVector glyphs;
	private final double advance;

	public GlyphVectorInfo(GlyphVector glyphs, double advance) {
		this.glyphs = glyphs;
		this.advance = advance;
	}

	public GlyphVector getGlyphs() {
		return glyphs;
	}

	public double getAdvance() {
		return advance;
	}
}
