/*
 * Maps each code c to 0xF000 + c, so for example 0x41 becomes 0xF041, and supplies no glyph names.
 */
package com.solvalio.pdfViewer.encoding;

/**
 * The encoding of the Wingdings symbol font: each code is found in the font at 0xF000 plus the
 * code, where symbol fonts put their glyphs.
 */
public class WingdingsEncoding extends FontEncoding {
	private static final char[] TABLE = new char[256];

	static {
		for (int ix = 0; ix < 256; ++ix) {
			TABLE[ix] = (char) (0xf000 + ix);
		}
	}

	public WingdingsEncoding() {
		// Null names make SimpleEncoding.getGlyphName return null for every code.
		super(TABLE.clone(), null, "Wingdings"); //$NON-NLS-1$
	}
}
