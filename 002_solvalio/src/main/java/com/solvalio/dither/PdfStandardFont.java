/*
 * Makes an AWT font named after a standard PDF font chosen by index, and measures it with that
 * font's standard metrics rather than AWT's. getFontMetrics looks those metrics up by the font's
 * name and scales them to its fractional size.
 */
package com.solvalio.dither;

import com.solvalio.pdf.font.PdfFontFactory;
import com.solvalio.pdfViewer.font.FontFactory;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * An AWT font standing for one of the 14 standard PDF fonts, by its index in PdfFontFactory
 * (0 Times-Roman, 1 Times-Bold, 2 Times-Italic, 3 Times-BoldItalic, 4 Helvetica, ...). It is
 * measured with the font's standard metrics, as a page draws it without embedding it.
 */
public class PdfStandardFont extends Font {
	private static final long serialVersionUID = 1L;

	public PdfStandardFont(int fontIndex, int style, int size) {
		super(PdfFontFactory.standardFontName(fontIndex), style, size);
	}

	/**
	 * The standard metrics of the font at its size.
	 */
	public FontMetrics getFontMetrics() {
		return FontFactory.getStandardMetrics(getName()).getFont(getSize2D());
	}
}
