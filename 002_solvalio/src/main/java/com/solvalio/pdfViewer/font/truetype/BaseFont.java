/*
 * Abstract base for font programs whose glyphs are found by name. Subclasses supply
 * getGlyphIndexForName, and by default getCodeForGlyph returns that index as the code, -1
 * included.
 */
package com.solvalio.pdfViewer.font.truetype;

import java.io.IOException;

/**
 * The base of the font programs read from font files: finds glyphs by name and code.
 */
public abstract class BaseFont {

	/**
	 * The index of the glyph of that name in the font, or -1 when the font has none.
	 */
	public abstract int getGlyphIndexForName(String glyphName) throws IOException;

	/**
	 * The code that shows the glyph of that name, or -1; the fonts address their glyphs by index.
	 */
	public int getCodeForGlyph(String glyphName) throws IOException {
		return getGlyphIndexForName(glyphName);
	}
}
