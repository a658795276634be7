/*
 * Adapts one viewer font for writing a simple font's widths. The encoder names each code's
 * character, and getCharWidth gives its advance at getEmSize(). Scaling by getUnitsPerEm() /
 * getEmSize() turns that advance into glyph units, e.g. an advance of 6 at size 12 becomes 500.
 */
package com.solvalio.pdfViewer.text;

import com.solvalio.pdfViewer.encoding.DefaultTextCodec;
import com.solvalio.pdfViewer.encoding.Encoding;
import com.solvalio.pdfViewer.encoding.FontEncoder;
import com.solvalio.pdfViewer.encoding.FontEncoding;
import com.solvalio.pdfViewer.encoding.SimpleEncoding;
import com.solvalio.pdfViewer.encoding.StandardEncoding;
import com.solvalio.pdfViewer.font.FontBase;

/**
 * What the widths of a simple font are written from: the advance of the glyph of each code of a
 * font of the viewer at its size, and the encoding that tells the character of each code.
 */
public class FontMetricsProvider {
	/** Glyph space of a simple font's /Widths: 1000 units to the em. */
	private static final int GLYPH_UNITS_PER_EM = 1000;

	private final FontBase font;

	public FontMetricsProvider(FontBase font) {
		this.font = font;
	}

	/**
	 * Maps the codes of the font to their characters: its encoding, StandardEncoding for a font
	 * without a simple one.
	 */
	public FontEncoder getEncoder() {
		Encoding encoding = font.getEncoding();
		// Any encoding that is not a SimpleEncoding, null included, falls back to
		// StandardEncoding, so the codec always gets an encoding.
		FontEncoding fontEncoding = encoding instanceof SimpleEncoding ? ((SimpleEncoding) encoding).getFontEncoding()
				: StandardEncoding.getInstance();
		return new DefaultTextCodec(fontEncoding, null, false);
	}

	/**
	 * The advance of the glyph of a code at the font size (getEmSize()).
	 */
	public double getCharWidth(char code) {
		return font.getCharWidth(code);
	}

	/**
	 * The size the advances are measured at.
	 */
	public double getEmSize() {
		return font.getSize();
	}

	/**
	 * The units of an em that widths are written in.
	 */
	public int getUnitsPerEm() {
		return GLYPH_UNITS_PER_EM;
	}
}
