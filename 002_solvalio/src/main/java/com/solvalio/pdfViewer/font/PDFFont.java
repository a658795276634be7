/*
 * Wraps a FontGlyphs with the flags, descriptor, encoding name, weight and the embedded, standard
 * and vertical bits of a PDF font. A FontProperties fills these fields and getProperties copies
 * them back out. withSize uses that round trip to build a sibling font at another size with a
 * cloned encoding. Widths, advances and glyph tests all ask the metrics, whose getScale() is the
 * font's size.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdfViewer.encoding.Encoding;

import java.awt.Shape;

/**
 * A font of a PDF's font dictionaries: its encoding reads the strings shown with it, its metrics
 * (the font program the PDF embeds, or a JDK font standing in) measure and draw their glyphs.
 */
public class PDFFont extends FontBase {
	protected int flags;
	protected FontDescriptor descriptor;
	protected String encodingName;
	protected int weight;
	protected boolean identityMap;
	protected boolean embedded;
	protected boolean standard;
	protected boolean vertical;

	public PDFFont(String name, FontGlyphs metrics, Encoding encoding, PDFReference fontDict, FontProperties properties) {
		super(name, metrics, encoding, fontDict);
		// A null properties leaves every flag 0 or false and the descriptor and encoding name
		// null.
		if (properties != null) {
			flags = properties.flags;
			descriptor = properties.descriptor;
			encodingName = properties.encodingName;
			fontIndex = properties.index;
			weight = properties.weight;
			embedded = properties.embedded;
			standard = properties.standard;
			vertical = properties.vertical;
		}
	}

	protected FontProperties getProperties() {
		FontProperties properties = new FontProperties();
		properties.flags = flags;
		properties.descriptor = descriptor;
		properties.encodingName = encodingName;
		properties.index = fontIndex;
		properties.weight = weight;
		properties.embedded = embedded;
		properties.standard = standard;
		properties.vertical = vertical;
		return properties;
	}

	@Override
	public FontBase withSize(float size) {
		// The encoding is cloned so the sized font gets its own copy. The font is built with null
		// metrics because deriveFont takes the new font itself, and metrics must be set before any
		// size or width is asked.
		Encoding enc = encoding.clone();
		PDFFont font = new PDFFont(getName(), null, enc, getFontDict(), getProperties());
		font.metrics = metrics.deriveFont(font, enc, size);
		font.setFakeBold(getFakeBold());
		font.setItalic(getItalic());
		return font;
	}

	public FontDescriptor getDescriptor() {
		return descriptor;
	}

	public int getFlags() {
		return flags;
	}

	public String getEncodingName() {
		return encodingName;
	}

	@Override
	public int getFontWeight() {
		return weight;
	}

	@Override
	public boolean isEmbedded() {
		return embedded;
	}

	@Override
	public double getSize() {
		return metrics.getScale();
	}

	/**
	 * The width of the glyph of a code at the given size.
	 */
	@Override
	protected double getGlyphWidth(char c, double size) {
		// Metrics widths are at the metrics' own scale: width 6 at scale 12, asked at size 24,
		// gives 6 * 24 / 12 = 12.
		return metrics.getCharWidth(c) * size / metrics.getScale();
	}

	@Override
	public boolean isStandard() {
		return standard;
	}

	/**
	 * Whether the code shows a glyph that moves the text.
	 */
	@Override
	protected boolean hasGlyph(char c) {
		// A zero or negative width counts as no glyph, whether or not an outline exists.
		return metrics.getCharWidth(c) > 0;
	}

	/**
	 * Whether the glyph of a code marks the page.
	 */
	@Override
	protected boolean hasBoundsFor(char c, double size) {
		Shape outline = metrics.getGlyphOutline(c);
		return outline != null && !outline.getBounds2D().isEmpty();
	}

	/**
	 * How far the glyph of a code moves the text: its width, or in vertical writing the size (the
	 * default vertical advance of 1000 thousandths).
	 */
	@Override
	protected double getCharAdvance(char c, double size) {
		return vertical ? size : getGlyphWidth(c, size);
	}

	@Override
	public boolean isVertical() {
		return vertical;
	}
}
