/*
 * Draws Type 3 glyphs by running each glyph's content stream through the render context's painter.
 * Each stream is placed at its running advance, in a transform built from the size and the font
 * matrix. When that path is unavailable it falls back to the inherited drawing.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.render.RenderContext;
import com.solvalio.pdfViewer.encoding.Encoding;
import com.solvalio.pdfViewer.encoding.SimpleEncoding;
import com.solvalio.util.DebugLog;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * The glyphs of a Type 3 font: each is a content stream of its /CharProcs, found by the glyph name
 * its code has in the encoding, and drawn in the glyph space that the font matrix takes to text
 * space. The painter of the render context runs the streams; without one the glyphs are drawn
 * with the JDK font standing in. Widths come from /Widths, already in text space.
 */
public class Type3Glyphs extends GlyphVectorFont {
	private final PdfDictionary charProcs;
	private final PdfDictionary resources;
	private final AffineTransform fontMatrix;

	public Type3Glyphs(FontBase typeFont, Font font, float size, Encoding encoding, GlyphCodeTable codes,
			PdfDictionary charProcs, PdfDictionary resources, AffineTransform fontMatrix) {
		super(typeFont, font, size, encoding, codes, 0, 0);
		this.charProcs = charProcs;
		this.resources = resources;
		this.fontMatrix = fontMatrix;
	}

	@Override
	public double drawText(char[] chars, RenderContext rc, Stroke stroke, AffineTransform at) {
		RenderContext.GlyphProcedurePainter painter = rc.getGlyphPainter();
		// The stream path needs a painter, the procedures and a SimpleEncoding to name each code;
		// if any is missing, the superclass draws instead.
		if (painter == null || charProcs == null || !(encoding instanceof SimpleEncoding))
			return super.drawText(chars, rc, stroke, at);

		// Each byte of the string is treated as one code.
		byte[] bytes = PDFString.stringToBytes(new String(chars));
		Graphics2D g = rc.graphics;
		AffineTransform start = g.getTransform();
		double x = 0;
		for (int i = 0; i < bytes.length; i++) {
			int code = bytes[i] & 0xff;
			String name = ((SimpleEncoding) encoding).getGlyphName(code);
			try {
				PdfObject proc = name != null ? charProcs.get(name) : null;
				if (proc instanceof PDFStream) {
					// The transform is rebuilt from the start for each glyph so scaling never
					// compounds. With size 12 and a font matrix scaling by 0.001, 1000 glyph units
					// span 12.
					g.setTransform(start);
					g.translate(x, 0);
					g.scale(size, size);
					g.transform(fontMatrix);
					painter.paintGlyph((PDFStream) proc, resources, g);
				}
			} catch (PDFException e) {
				// a broken glyph procedure leaves its glyph out
				DebugLog.log(e);
			}
			// A glyph with no procedure, or a failed one, still advances, so later glyphs keep
			// their places. Char spacing, and word spacing after code 32, apply only when the
			// state has a text state.
			x += getCharWidth((char) code);
			if (rc.getState().textState != null) {
				x += rc.getState().textState.getCharSpacing();
				if (code == ' ')
					x += rc.getState().textState.getWordSpacing();
			}
		}
		// The graphics transform is restored, and the returned advance is in the units of that
		// starting transform.
		g.setTransform(start);
		return x;
	}

	@Override
	public FontGlyphs deriveFont(FontBase src, Encoding enc, float ptSize) {
		return new Type3Glyphs(src, font, ptSize, enc, glyphCodes, charProcs, resources, fontMatrix);
	}
}
