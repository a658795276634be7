/*
 * Lays out and draws text whose character codes are first converted by getCharCodes and then
 * mapped through the encoder to Unicode before Java2D builds a glyph vector. Each glyph is then
 * repositioned along one axis: horizontally for writing mode 0, vertically otherwise. Each step
 * uses an advance adjusted for its original code, plus character and word spacing. drawGlyphs
 * renders that layout, and measure and scaledWidth reuse it to report sizes. All layout work locks
 * on one static render context, and derived fonts copy every state field of the source.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.selection.TextRun;
import com.solvalio.pdfViewer.font.descriptor.FontDescriptor;
import com.solvalio.pdfViewer.render.GraphicsContext;
import com.solvalio.pdfViewer.resources.TextStyle;

import java.awt.Font;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class LayoutFont extends BaseFont {
	/**
	 * The FontRenderContext we're using
	 */
	private static final FontRenderContext renderContext = new FontRenderContext(new AffineTransform(), true, true);
	
	public LayoutFont(Font awtFont, String baseName, CharMapper charMap, FontDescriptor fiDescriptor) {
		super(awtFont, baseName, charMap, fiDescriptor);
	}

	public PdfFont withSize(float fontSize) {
		return copyWithFont(awtFont.deriveFont(fontSize), fontSize);
	}

	/**
	 * Replaces the family with SansSerif and sets extra-light weight; the size is read back from
	 * the derived font, so it stays unchanged.
	 */
	public PdfFont extraLightFont() {
		Map mapAttrFonts = new HashMap();
		mapAttrFonts.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_EXTRA_LIGHT);
		mapAttrFonts.put(TextAttribute.FAMILY, "SansSerif");
		Font derivedFont = this.awtFont.deriveFont(mapAttrFonts);
		return copyWithFont(derivedFont, derivedFont.getSize2D());
	}

	/**
	 * The constructor receives a null char map, and charMap is assigned afterwards; object fields
	 * such as the encoder are shared by reference with the source font.
	 */
	private LayoutFont copyWithFont(Font f, float fontSize) {
		LayoutFont outFont = new LayoutFont(f, getBaseName(), null, getDescriptor()); 
		outFont.baseOffset = baseOffset;
		outFont.glyphScale = glyphScale;
		outFont.charMap = charMap;
		outFont.extraSpacing = extraSpacing;
		outFont.skew = skew;
		outFont.widthScale = widthScale;
		outFont.horizontalOffset = horizontalOffset;
		outFont.verticalOffset = verticalOffset;
		outFont.rise = rise;
		outFont.leading = leading;
		outFont.encoder = encoder;
		outFont.ascentOverride = ascentOverride;
		outFont.descentOverride = descentOverride;
		outFont.bias = bias;
		outFont.transform = transform;
		
		return outFont;
	}
	
	@Override
	public double drawGlyphs(char[] glyphs, GraphicsContext gc, TextStyle textStyle, Stroke lineStroke,
			AffineTransform textTransform) {
		// Saved so the offset, flip and advance translations below are all undone at the end.
		AffineTransform at = gc.graphics.getTransform();
		// Char map mode 1 shifts the origin by the offsets, e.g. font size 12 and horizontalOffset
		// 500 gives a left shift of 500*12/2000 = 3.
		if (charMap.getMode() == 1) {
			gc.graphics.translate(-horizontalOffset * getFontSize()/2000.0f, verticalOffset * getFontSize()/1000.0f);
		}
		gc.graphics.setFont(awtFont);

		gc.graphics.scale(1, -1);
		GlyphLayout gl = layoutGlyphs(glyphs, textStyle, renderContext);
		if (textStyle.isFill()) {
			gc.fillGlyphs(gl.vector, 0.0f, 0.0f);
		}
		if (textStyle.isStroke()) {
			gc.graphics.setStroke(lineStroke);
			gc.stroke(gl.vector.getOutline());
		}
		if (textStyle.isClip()) {
			gc.addClip(gl.vector.getOutline());
		}
		
		// writing mode 0 is horizontal, otherwise vertical
		if (getWritingMode() == 0) {
			gc.graphics.translate(gl.advance, 0.0d);
		} else {
			gc.graphics.translate(0.0d, gl.advance);
		}
		
		gc.graphics.setTransform(at);
		
		// The caller moves the text position by this advance, which is in unscaled layout units.
		return gl.advance;
	}

	public TextRun measure(char[] glyphs, TextStyle textStyle) {
		char[] charCodes = getCharCodes(glyphs);
		GlyphLayout gl = layoutGlyphs(glyphs, textStyle, renderContext);
		Vector gp = new Vector();
		for (int i = 0; i < gl.vector.getNumGlyphs(); ++i) {
			// Dividing by font size makes positions per unit size, e.g. x 18 at size 12 becomes
			// 1.5.
			double x = gl.vector.getGlyphPosition(i).getX() / getFontSize();

			// vertical writing mode uses the y position
			if (getWritingMode() == 1) {
				x = gl.vector.getGlyphPosition(i).getY() / getFontSize();
			}

			gp.add(new Double(x));
		}
		
		double w = gl.advance / getFontSize();
		double ws = getCharWidth(' ') / getFontSize();
		double maxAscent = getAscent() / getFontSize();
		double minDescent = getDescent() / getFontSize();
		return new TextRun(new String(charCodes), w, gp, maxAscent, minDescent, ws); 
	}

	/**
	 * The pre-mapping codes are kept because advance adjustment and word spacing depend on them;
	 * when mapping produces more characters than codes, alignCodes stretches the codes to match.
	 */
	protected GlyphLayout layoutGlyphs(char[] charCodes, TextStyle textStyle, FontRenderContext fc) {
		synchronized (renderContext) {
			char[] chars = getCharCodes(charCodes);
			char[] codes = chars;
			chars = mapChars(chars);
			GlyphVector gv = awtFont.layoutGlyphVector(fc, chars, 0, chars.length, Font.LAYOUT_LEFT_TO_RIGHT);
			if (chars.length != codes.length) {
				codes = alignCodes(codes, chars.length);
			}
			double nAdvance = positionGlyphs(gv, codes, 0, textStyle, 0);
			return new GlyphLayout(gv, nAdvance);
		}
	}

	/**
	 * Repeats each code once per character its own mapping yields, e.g. codes [a,b] with a mapping
	 * to two characters give [a,a,b]. Any remaining slots take the last code, or a space when
	 * codes is empty.
	 */
	private char[] alignCodes(char[] codes, int length) {
		char[] aligned = new char[length];
		int pos = 0;
		for (int i = 0; i < codes.length && pos < length; ++i) {
			int n = mapChars(new char[] { codes[i] }).length;
			for (int j = 0; j < n && pos < length; ++j) {
				aligned[pos++] = codes[i];
			}
		}
		while (pos < length) {
			aligned[pos++] = codes.length > 0 ? codes[codes.length - 1] : ' ';
		}
		return aligned;
	}

	/**
	 * Glyphs are laid out one after another: with advances 5 and 3 and character spacing 1,
	 * positions are 0 and 6 and the total is 10. A space code also adds word spacing.
	 */
	protected double positionGlyphs(GlyphVector gv, char[] origChars, int offset, TextStyle textStyle, int textRise) {	
		double nAdvance = 0.0d;
		for (int i = 0; i < gv.getNumGlyphs(); ++i) {			
			Point2D pt = gv.getGlyphPosition(i);
			if (getWritingMode() == 0) {
				pt.setLocation(nAdvance, pt.getY());
			} else {
				pt.setLocation(0, nAdvance);
			}
			gv.setGlyphPosition(i, pt);
			GlyphMetrics gm = gv.getGlyphMetrics(i);
			// Expects origChars to hold one original code per glyph, repeated where a code maps
			// to several characters.
			double w = adjustAdvance(origChars[i + offset], gm.getAdvance()) + textStyle.getCharSpacing();
			if (origChars[i + offset] == ' ') {
				w += textStyle.getWordSpacing();
			}
			nAdvance += w;
		}
		return nAdvance;
	}
	
	protected static class GlyphLayout {
		public GlyphVector vector;
		public double advance;
		
		public GlyphLayout(GlyphVector vec, double adv) {
			vector = vec;
			advance = adv;
		}
	}
	
	public void setEncoder(ToUnicodeCMap encoder) {
		this.encoder = encoder;
	}
	
	/**
	 * The encoder must be set before any layout, measurement or encoding.
	 */
	public char[] mapChars(char[] itext) {
		return encoder.map(itext).toCharArray();
	}
	
	/**
	 * E.g. a layout advance of 100 with horizontal scaling 0.5 gives 50.
	 */
	public double scaledWidth(char[] text, TextStyle textStyle) {
		double width = layoutGlyphs(text, textStyle, renderContext).advance;
		return width * textStyle.getHorizontalScaling();
	}
	
	/**
	 * For each Unicode character, uses the first candidate code that the char map encodes to
	 * something other than a space; otherwise a space. The result is two bytes per character,
	 * big-endian, with the platform default charset as fallback.
	 */
	public byte[] encodeUtf16(String in, boolean forJava) {
		char[] out = new char[in.length()];
		for (int i = 0; i < in.length(); ++i) {
			char[] enc = this.encoder.getCodes(in.charAt(i));
			char charCode = ' ';
			for (int j = 0; j < enc.length; ++j) {
				char encoded = charMap.encode(enc[j]);
				if (encoded != ' ') {
					charCode = encoded; 
					break;
				}				
			}
			out[i] = charCode;
		}
		String str  = new String (out);
		byte[] unused = null;
		byte[] result;
		try {
			result = str.getBytes("UTF-16BE");
		} catch (UnsupportedEncodingException e) {
			result = str.getBytes();				
		}
		return result;
	}		
}
