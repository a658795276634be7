/*
 * Answers java.awt.FontMetrics queries for a font read from a local font file, so AWT-style layout
 * code can measure text without an AWT Font. Every query goes to the FontProgram opened once in
 * the constructor and is scaled by the size given there. Leading, ascent, descent and height are
 * multiplied by the size directly. Bounding-box and max-advance values are divided by units per
 * em, and glyph widths are divided by 1000. The int methods round their results, while
 * measureWidth and the Rectangle2D methods keep fractional widths.
 */
package com.solvalio.pdf.font.local;

import com.solvalio.pdf.font.FontRef;
import com.solvalio.pdfViewer.fonts.ScalableMetrics;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.nio.charset.Charset;
import java.text.CharacterIterator;

public class LocalFontMetrics extends FontMetrics implements ScalableMetrics {
	private static final long serialVersionUID = -1;

	private FontProgram fontData;

	private float size;
	/**
	 * 
	 * @param fontData  -- Data about the font
	 * @param size      -- Font size
	 */
	public LocalFontMetrics(FontRef fontData, float size) {
		// No AWT Font is passed to FontMetrics, so getFont() returns null and toString prints
		// font=null.
		super(null);
		this.size = size;
		this.fontData = new FontProgram(fontData.getLocalFile());
	}

	@Override
	public int getLeading() {
		return Math.round(fontData.getLeading() * size);
	}

	@Override
	public int getAscent() {
		return Math.round(fontData.getAscent() * size);
	}

	@Override
	public int getDescent() {
		return Math.round(fontData.getDescent() * size);
	}

	@Override
	public int getHeight() {
		return Math.round(fontData.getHeight() * size);
	}

	@Override
	public int getMaxAscent() {
		// The bounding-box top in font units is scaled by size over units per em; a maxY of 1900
		// with 2048 units per em at size 12 gives 1900*12/2048 ≈ 11.13, which rounds to 11.
		return (int)Math.round(fontData.getBBox().getMaxY() * size / fontData.getUnitsPerEm());
	}
	
	/**
	 * Returns the maximum ascent.
	 * @return max ascent
	 */
	@Override
	public float getMaxAscentFloat() {
		return (float)(fontData.getBBox().getMaxY() * size / fontData.getUnitsPerEm());
	}

	@Override
	public int getMaxDescent() {
		// A bottom below the baseline has a negative minY, so negating it gives a positive
		// descent.
		return (int)Math.round(-fontData.getBBox().getMinY() * size / fontData.getUnitsPerEm());
	}

	@Override
	public int getMaxAdvance() {
		return Math.round((fontData.getMaxAdvance() * size) / fontData.getUnitsPerEm());
	}

	@Override
	public int charWidth(int iCharacter) {
		try {
			// Widths use a 1000-unit scale: a width of 500 at size 12 gives 500*12/1000 = 6.0,
			// which rounds to 6. Any exception from the lookup returns 0 instead of reaching the
			// caller.
			return Math.round(fontData.getCharWidth(iCharacter) * size / 1000);
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	public int charWidth(char cCharacter) {
		return charWidth((int)cCharacter);
	}

	@Override
	public int stringWidth(String s) {
		int len = s.length();
		char cArray[] = new char[len];
		s.getChars(0, len, cArray, 0);
		// Each character is rounded before the sum, so the result can differ from measureWidth,
		// which sums unrounded widths; three widths of 2.4 give 6 here but 7.2 there.
		return charsWidth(cArray, 0, len);
	}

	@Override
	public int charsWidth(char[] cArray, int iStart, int iLen) {
		int wd = 0;
		for(int i = iStart; i < iStart + iLen; i++) {
			wd += charWidth(cArray[i]);
		}
		return wd;
	}

	@Override
	public int bytesWidth(byte[] b, int off, int len) {
		return stringWidth(new String(b, Charset.forName("utf-8")));
	}

	@Override
	public int[] getWidths() {
		// Only char codes 0 to 255 are covered, and index i holds charWidth(i).
		int[] iChars = new int[256];
		for(char i = 0; i < iChars.length; i++) {
			iChars[i] = charWidth(i);
		}
		return iChars;
	}

	@Override
	public boolean hasUniformLineMetrics() {
		return true;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[local: font=" + getFont() + 
			"ascent=" + getAscent() + 
			", descent=" + getDescent() + 
			", height=" + getHeight() + "]";
	}


	@Override
	public LineMetrics getLineMetrics (String str, Graphics context) {
		// All four overloads ignore the text and range, because the returned line metrics depend
		// only on the font data and size.
		return new FontLineMetrics(fontData, size);
	}

	@Override
	public LineMetrics getLineMetrics(String str, int beginIndex, int limit, Graphics context) {
		return new FontLineMetrics(fontData, size);
	}
	
	@Override
	public LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, Graphics context) {
		return new FontLineMetrics(fontData, size);
	}
	
	@Override
	public LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int limit, Graphics context) {
		return new FontLineMetrics(fontData, size);
	}

	
	@Override
	public Rectangle2D getStringBounds(String str, Graphics context) {
		int height = getHeight();
		// The rectangle's y is height minus descent; with height 14 and descent 3 the box starts
		// at y 11 and is 14 tall.
		int bottom = height - getDescent();

		float width = measureWidth(str);

		int h = height;
		int b = bottom;

		return new Rectangle2D.Float(0, b, width, h);
	}
	
	public float measureWidth(String s) {
		float width = 0;
		for (int i = 0; i < s.length(); i++) {
			char currentChar = s.charAt(i);
			try {
				// This uses the same 1000-unit scale as charWidth but without rounding, and a
				// character whose lookup throws adds nothing.
				width += (fontData.getCharWidth(currentChar) * size) / 1000;
			} catch (Exception e) {
				// characters without a width are skipped
			}
		}
		return width;
	}

	@Override
	public Rectangle2D getStringBounds(String str, int beginIndex, int limit, Graphics context) {
		// limit is exclusive, as in String.substring.
		String substr = str.substring(beginIndex, limit);
		return getStringBounds(substr, context);

	}
	
	@Override
	public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, Graphics context) {
		String chString = "";
	    // Collects chars from beginIndex up to, but not including, limit.
	    for(int i=beginIndex; i<limit; i++)
	    	chString += chars[i];
	    
	    return getStringBounds(chString, context);
	}

	@Override
	public Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, Graphics context) {
		System.out.println("WARNING - FRC function in LocalFontMetrics - getStringBounds(CharacterIterator)");
		StringBuilder sb = new StringBuilder();
		// Copies characters from beginIndex until the iterator's index reaches limit.
		for (char c = ci.setIndex(beginIndex); ci.getIndex() < limit; c = ci.next()) {
			sb.append(c);
		}
		return getStringBounds(sb.toString(), context);
	}

	@Override
	public Rectangle2D getMaxCharBounds(Graphics context) {
		System.out.println("WARNING - FRC function in LocalFontMetrics - getMaxCharBounds()");
		// The box starts at -maxAscent, so its top lies above the baseline; its width is
		// maxAdvance and its height is maxAscent plus maxDescent.
		return new Rectangle2D.Float(0, -getMaxAscent(), getMaxAdvance(), getMaxAscent() + getMaxDescent());
	}

}
