/*
 * Turns PDF codes into Java glyph vectors, positions and widths. Every path decodes through the
 * encoding and builds glyphs with createGlyphs: by glyph index for an embedded program that gives
 * them, else by char through glyphChar. Each glyph then advances by glyphWidth plus the layout's
 * spacing, and the subclass's adjustPoint turns each running advance into a position. Only the
 * encoding can change after construction, through setEncoding.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.text.GlyphRun;
import com.solvalio.pdfViewer.encoding.Encoding;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The glyphs of a font taken from a Java font: the font program the PDF embeds, read by the JDK,
 * or a JDK font standing in for it. Codes are read through the encoding of the PDF font; each
 * glyph advances by the width the font dictionary gives its code (or else by the Java glyph's),
 * plus the character spacing, and the word spacing after the single-byte code 32.
 */
public abstract class VectorFont implements FontGlyphs {
	protected final FontBase typeFont;
	protected final Font font;
	protected final float size;
	protected Encoding encoding;
	protected final GlyphCodeTable glyphCodes;
	/**
	 * One render context, with the identity transform, antialiasing and fractional metrics, serves
	 * all internal measuring; createGlyphVector and createGlyphVectorFromArray take the caller's
	 * instead.
	 */
	protected final FontRenderContext fontContext = new FontRenderContext(null, true, true);

	/**
	 * @param typeFont the PDF font these glyphs are drawn for
	 * @param font the Java font; it is used at the given size
	 * @param codes the widths of the font dictionary, or null to use the Java glyphs' advances
	 */
	protected VectorFont(FontBase typeFont, Font font, float size, Encoding encoding, GlyphCodeTable codes) {
		this.typeFont = typeFont;
		// The given Font is kept as it is when it already has this size.
		this.font = font.getSize2D() == size ? font : font.deriveFont(size);
		this.size = size;
		this.encoding = encoding;
		this.glyphCodes = codes;
	}

	/**
	 * The glyphs of decoded codes: by their indices in the font program when the program is the
	 * one the PDF embeds and the encoding gives them, else by char.
	 */
	protected GlyphVector createGlyphs(FontRenderContext frc, GlyphCodes codes) {
		int[] ids = codes.getGlyphIds();
		// Glyph ids go straight to the font only for an embedded program; otherwise glyphs are
		// found by char.
		if (ids != null && typeFont != null && typeFont.isEmbedded())
			return font.createGlyphVector(frc, ids);
		char[] chars = codes.getGlyphChars(false);
		for (int i = 0; i < chars.length; i++)
			chars[i] = glyphChar(chars[i], codes.getCode(i));
		return font.createGlyphVector(frc, chars);
	}

	/**
	 * The char that finds a glyph in the font: the encoding's, or for an embedded program that
	 * lacks it the code itself where a symbolic font puts it (0xF000 plus the code, in its (3,0)
	 * cmap) or as it is.
	 */
	protected char glyphChar(char glyph, int code) {
		// Take an embedded program that cannot show the encoding's char for code 0x41: it is tried
		// at 0xF041, then at 0x41. Codes above 0xFF, and fonts that can show the char, keep it.
		if (typeFont == null || !typeFont.isEmbedded() || font.canDisplay(glyph) || code > 0xff)
			return glyph;
		if (font.canDisplay((char) (0xf000 + code)))
			return (char) (0xf000 + code);
		if (font.canDisplay((char) code))
			return (char) code;
		return glyph;
	}

	/**
	 * Places a glyph that starts at the given advance along the writing direction.
	 */
	protected abstract void adjustPoint(double advance, Point2D pt);

	public String getDisplayName() {
		return font.getFontName();
	}

	public String getFamilyName() {
		return font.getFamily();
	}

	public String getStyleName() {
		if (font.isBold() && font.isItalic())
			return "Bold Italic"; //$NON-NLS-1$
		if (font.isBold())
			return "Bold"; //$NON-NLS-1$
		if (font.isItalic())
			return "Italic"; //$NON-NLS-1$
		return "Regular"; //$NON-NLS-1$
	}

	public int getStyleFlags() {
		return font.getStyle();
	}

	public int getFontWeight() {
		return font.isBold() ? 700 : 400;
	}

	public boolean isFixedPitch() {
		// 'i' and 'W' are compared as codes, through the dictionary widths when present.
		return getCharWidth('i') == getCharWidth('W');
	}

	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}

	public float getScale() {
		return size;
	}

	private LineMetrics lineMetrics() {
		// Ascent, descent and leading come from the line metrics of a sample string at this size;
		// getLeading gives the full line height.
		return font.getLineMetrics("Xg", fontContext); //$NON-NLS-1$
	}

	public double getAscent() {
		return lineMetrics().getAscent();
	}

	public double getDescent() {
		return lineMetrics().getDescent();
	}

	public double getLeading() {
		LineMetrics lm = lineMetrics();
		return lm.getAscent() + lm.getDescent() + lm.getLeading();
	}

	public int getWritingMode() {
		return typeFont != null && typeFont.isVertical() ? 1 : 0;
	}

	/**
	 * The advance of the glyph of a code, without spacing: the width of the font dictionary, or
	 * the Java glyph's; in vertical writing the size.
	 */
	protected double glyphWidth(int code, GlyphVector glyphs, int index) {
		// vertical writing advances by the default vertical displacement, one em
		if (getWritingMode() == 1)
			return size;
		// Dictionary widths are thousandths of the size, so width 500 at size 12 gives 6. A code
		// without one uses the Java glyph at index, so index must be that code's glyph.
		if (glyphCodes != null && glyphCodes.hasWidth(code))
			return glyphCodes.getWidth(code) * size / 1000;
		return glyphs.getGlyphMetrics(index).getAdvance();
	}

	/**
	 * Places the glyphs one after another and gives their advance, without horizontal scaling.
	 *
	 * @param offsets the code of each glyph
	 */
	protected double measureGlyphs(GlyphVector glyphs, char[] offsets, LayoutContext layout) {
		double advance = 0;
		Point2D.Double pt = new Point2D.Double();
		for (int i = 0; i < offsets.length; i++) {
			// Each glyph sits at the advance before it. One more position, after the last glyph,
			// marks the full advance.
			adjustPoint(advance, pt);
			glyphs.setGlyphPosition(i, pt);
			advance += glyphWidth(offsets[i], glyphs, i);
			if (layout != null) {
				advance += layout.getCharSpacing();
				// Word spacing goes only to code 32, the offset being the code.
				if (offsets[i] == ' ')
					advance += layout.getWordSpacing();
			}
		}
		adjustPoint(advance, pt);
		glyphs.setGlyphPosition(offsets.length, pt);
		return advance;
	}

	public double measureChars(char[] chars, LayoutContext layout) {
		GlyphCodes codes = encoding.decodeChars(chars);
		GlyphVector glyphs = createGlyphs(fontContext, codes);
		double width = measureGlyphs(glyphs, codes.getOffsets(false), layout);
		// Horizontal scaling is applied to the total after spacing was added, so spacing is scaled
		// too.
		return layout != null ? width * layout.scale : width;
	}

	public double getCharWidth(char code) {
		// A dictionary width answers without building glyphs. Otherwise one code is decoded and
		// its Java glyph's advance taken, or 0 when it decodes to no glyph.
		if (glyphCodes != null && glyphCodes.hasWidth(code))
			return glyphCodes.getWidth(code) * size / 1000;
		GlyphCodes codes = encoding.decodeChars(new char[] { code });
		GlyphVector glyphs = createGlyphs(fontContext, codes);
		return glyphs.getNumGlyphs() > 0 ? glyphs.getGlyphMetrics(0).getAdvance() : 0;
	}

	public Shape getGlyphOutline(char code) {
		GlyphCodes codes = encoding.decodeChars(new char[] { code });
		// A code that decodes to nothing gives an empty path instead of failing at glyph 0.
		if (codes.size() == 0)
			return new GeneralPath();
		Shape outline = createGlyphs(fontContext, codes).getGlyphOutline(0);
		// Java glyphs grow downwards; text space grows upwards
		return AffineTransform.getScaleInstance(1, -1).createTransformedShape(outline);
	}

	public GlyphRun getGlyphBounds(char[] chars, LayoutContext layout) {
		// Codes are decoded from the string's bytes so each glyph can be given the exact bytes it
		// came from.
		byte[] bytes = PDFString.stringToBytes(new String(chars));
		GlyphCodes codes = encoding.decodeCodes(bytes);
		char[] offsets = codes.getOffsets(false);
		char[] starts = codes.getOffsets(true);
		GlyphVector glyphs = createGlyphs(fontContext, codes);
		double scale = layout != null ? layout.scale : 1;

		byte[][] glyphBytes = new byte[offsets.length][];
		String[] texts = new String[offsets.length];
		double[] advances = new double[offsets.length];
		for (int i = 0; i < offsets.length; i++) {
			// starts holds each glyph's first byte, and its bytes run to the next start or the
			// end. For bytes 00 41 00 42 with starts 0 and 2, the glyphs get 00 41 and 00 42.
			int end = i + 1 < starts.length ? starts[i + 1] : bytes.length;
			glyphBytes[i] = new byte[end - starts[i]];
			System.arraycopy(bytes, starts[i], glyphBytes[i], 0, glyphBytes[i].length);
			texts[i] = codes.getText(i);
			double advance = glyphWidth(offsets[i], glyphs, i);
			if (layout != null) {
				advance += layout.getCharSpacing();
				// Word spacing here follows the decoder's isWordSpace, not the code value as in
				// measureGlyphs.
				if (codes.isWordSpace(i))
					advance += layout.getWordSpacing();
			}
			// Unlike createGlyphVector, each advance here includes the horizontal scale.
			advances[i] = advance * scale;
		}
		return new GlyphRun(glyphBytes, texts, advances);
	}

	public GlyphVectorInfo createGlyphVector(LayoutContext layout, FontRenderContext frc, char[] chars) {
		GlyphCodes codes = encoding.decodeChars(chars);
		GlyphVector glyphs = createGlyphs(frc, codes);
		// The returned advance excludes the layout's horizontal scale.
		double width = measureGlyphs(glyphs, codes.getOffsets(false), layout);
		return new GlyphVectorInfo(glyphs, width);
	}

	public GlyphVectorInfo createGlyphVectorFromArray(LayoutContext layout, FontRenderContext frc, PdfArray array) {
		List<Character> glyphChars = new ArrayList<Character>();
		List<Character> offsets = new ArrayList<Character>();
		List<Double> moves = new ArrayList<Double>();
		List<Integer> ids = new ArrayList<Integer>();
		// Glyph ids are used only when the font is embedded and every string in the array gives
		// ids. One string without them switches the whole run to chars.
		boolean byIds = typeFont != null && typeFont.isEmbedded();
		double pendingMove = 0;
		for (int i = 0; i < array.size(); i++) {
			PdfObject item = array.getEntry(i);
			if (item instanceof PdfNumber) {
				// A number moves the next glyph back by its value in thousandths of the size: 250
				// at size 12 gives -3, and -250 gives +3.
				pendingMove -= ((PdfNumber) item).doubleValue() * size / 1000;
			} else if (item instanceof PDFString) {
				GlyphCodes codes = encoding.decodeCodes(((PDFString) item).getBytes());
				char[] gc = codes.getGlyphChars(false);
				char[] oc = codes.getOffsets(false);
				int[] gids = codes.getGlyphIds();
				byIds &= gids != null;
				for (int j = 0; j < gc.length; j++) {
					if (gids != null)
						ids.add(Integer.valueOf(gids[j]));
					glyphChars.add(Character.valueOf(glyphChar(gc[j], codes.getCode(j))));
					offsets.add(Character.valueOf(oc[j]));
					// Consecutive numbers add up and go to the next glyph; a string that decodes
					// to nothing leaves them pending.
					moves.add(Double.valueOf(pendingMove));
					pendingMove = 0;
				}
			}
		}
		char[] chars = new char[glyphChars.size()];
		for (int i = 0; i < chars.length; i++)
			chars[i] = glyphChars.get(i).charValue();
		GlyphVector glyphs;
		if (byIds) {
			int[] glyphIds = new int[ids.size()];
			for (int i = 0; i < glyphIds.length; i++)
				glyphIds[i] = ids.get(i).intValue();
			glyphs = font.createGlyphVector(frc, glyphIds);
		} else {
			glyphs = font.createGlyphVector(frc, chars);
		}

		double advance = 0;
		Point2D.Double pt = new Point2D.Double();
		for (int i = 0; i < chars.length; i++) {
			advance += moves.get(i).doubleValue();
			adjustPoint(advance, pt);
			glyphs.setGlyphPosition(i, pt);
			char code = offsets.get(i).charValue();
			advance += glyphWidth(code, glyphs, i);
			if (layout != null) {
				advance += layout.getCharSpacing();
				if (code == ' ')
					advance += layout.getWordSpacing();
			}
		}
		// A move after the last string still counts in the total advance and the end position.
		advance += pendingMove;
		adjustPoint(advance, pt);
		glyphs.setGlyphPosition(chars.length, pt);
		return new GlyphVectorInfo(glyphs, advance);
	}

	public boolean containsString(String text) {
		// Containment asks only the encoding, and means encodeString gives a result for the whole
		// text.
		return encoding.encodeString(text, true) != null;
	}

	public boolean containsChar(char ch) {
		return containsString(String.valueOf(ch));
	}
}
