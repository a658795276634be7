package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.render.RenderContext;
import com.solvalio.pdfViewer.encoding.Encoding;
import com.solvalio.pdfViewer.encoding.SimpleEncoding;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * The glyphs of a font whose embedded program is CFF (FontFile3 /Type1C or /CIDFontType0C), which
 * the JDK cannot read: their outlines come from the program's charstrings. A glyph is found by the
 * name its code has in the encoding (simple fonts; else by the program's own encoding) or by its
 * CID (composite fonts). Glyphs are placed as the other fonts place them, by the widths of the
 * font dictionary; the JDK font standing in is used only where those give none.
 */
public class CffGlyphs extends GlyphVectorFont {
	/**
	 * Parsed once and shared by every font derived from this one.
	 */
	private final CffOutlines program;

	public CffGlyphs(FontBase typeFont, Font font, float size, Encoding encoding, GlyphCodeTable codes, CffOutlines program) {
		super(typeFont, font, size, encoding, codes, 0, 0);
		this.program = program;
	}

	/**
	 * The index in the program of the glyph of decoded code i.
	 */
	private int glyphIndex(GlyphCodes codes, int i) {
		int code = codes.getCode(i);
		if (encoding instanceof SimpleEncoding) {
			// A name missing from the charset, or a null name, gives glyph 0 (.notdef).
			int gid = program.getGlyphForName(((SimpleEncoding) encoding).getGlyphName(code));
			// When the name lookup gives 0, the program's built-in encoding is tried. For example,
			// a Wingdings code, which has no name, always goes through codeToGid.
			return gid != 0 ? gid : program.getGlyphForCode(code);
		}
		// Composite fonts: the code is taken as a CID.
		return program.getGlyphForCid(code);
	}

	/**
	 * The outline of glyph i placed at the origin of text space, at the size of the font.
	 */
	private Shape outline(GlyphCodes codes, int i) {
		AffineTransform at = AffineTransform.getScaleInstance(size, size);
		// Font matrix first, then size. With the default 0.001 matrix and size 12, a point 500
		// units out in glyph space lands 6 units out in text space.
		at.concatenate(program.getFontMatrix());
		return at.createTransformedShape(program.getGlyph(glyphIndex(codes, i)));
	}

	@Override
	public double drawText(char[] chars, RenderContext rc, Stroke stroke, AffineTransform at) {
		// Chars are treated as bytes here, the same way Encoding.decodeString treats them.
		GlyphCodes codes = encoding.decodeCodes(PDFString.stringToBytes(new String(chars)));
		LayoutContext layout = rc.getState().textState;
		GlyphVector placed = createGlyphs(fontContext, codes);
		// The returned width comes from the JDK placement, not from the outlines that are drawn.
		double width = measureGlyphs(placed, codes.getOffsets(false), layout);

		Graphics2D g = rc.graphics;
		// Saved so that the vertical-writing translate below is undone at the end.
		AffineTransform start = g.getTransform();
		// vertical writing: the glyphs hang from their vertical origin, half an em to the left
		if (getWritingMode() == 1)
			g.translate(-size / 2, 0);
		// Each glyph is painted with its own fill, stroke and clip calls, in that order.
		for (int i = 0; i < codes.size(); i++) {
			Point2D pt = placed.getGlyphPosition(i);
			// the positions grow downwards for vertical writing, as Java glyphs do
			Shape glyph = AffineTransform.getTranslateInstance(pt.getX(), -pt.getY()).createTransformedShape(outline(codes, i));
			// A null layout context means fill only.
			if (layout == null || layout.isFill())
				g.fill(glyph);
			if (layout != null && layout.isStroke()) {
				Stroke old = g.getStroke();
				if (stroke != null)
					g.setStroke(stroke);
				// The given stroke replaces the current one only for this glyph, and the previous
				// stroke is restored afterwards.
				rc.strokeShape(glyph);
				g.setStroke(old);
			}
			// The clip grows one glyph at a time through the render context.
			if (layout != null && layout.isClip())
				rc.clipShape(glyph);
		}
		// Restores the transform so the translate does not carry over to later drawing.
		g.setTransform(start);
		return width;
	}

	@Override
	public Shape getGlyphOutline(char code) {
		GlyphCodes codes = encoding.decodeChars(new char[] { code });
		// A char that decodes to no glyph gives an empty path rather than an error.
		if (codes.size() == 0)
			return new java.awt.geom.GeneralPath();
		return outline(codes, 0);
	}

	@Override
	public FontGlyphs deriveFont(FontBase src, Encoding enc, float ptSize) {
		// Keeps the same CFF program and glyph code table; only the source font, the encoding and
		// the size change.
		return new CffGlyphs(src, font, ptSize, enc, glyphCodes, program);
	}
}
