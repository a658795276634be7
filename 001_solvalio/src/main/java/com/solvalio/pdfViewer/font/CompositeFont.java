/*
 * Wraps an array of fonts as a single font and forwards every metric, drawing, glyph and encoding
 * call to the first element, so the other fonts are only carried along and resized. Resizing
 * rebuilds every member and wraps the new array in a fresh instance, leaving this one unchanged.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.selection.TextRun;
import com.solvalio.pdfViewer.resources.TextStyle;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.font.descriptor.FontDescriptor;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public class CompositeFont extends FontBase {
	/**
	 * Member fonts in order; index 0 answers every call, so every method except encode needs a
	 * non-empty array.
	 */
	private FontBase[] fonts;
	
	public CompositeFont(String fontName, float size, FontBase[] fonts) {
		super(fontName, null);
		this.fonts = fonts;
	}
	
	/**
	 * Each member is resized on its own into a new array of the same length; the new instance then
	 * reports its size through its resized first member.
	 */
	public FontBase withSize(float size) {
		FontBase[] resultFonts = new FontBase[fonts.length];
		
		for (int f=0;f < fonts.length;f++) {
			resultFonts[f] = fonts[f].withSize(size);
		}
		
		return new CompositeFont(getName(), size, resultFonts);
	}

	
	public float getSize() {
		return fonts[0].getSize();
	}

	public double drawText(char[] charCodes, GraphicsContext ctxII,
			TextStyle styleII, Stroke styleIII, AffineTransform affineII) {
		return fonts[0].drawText(charCodes, ctxII, styleII, styleIII, affineII);
	}

	public double measureText(char[] string, TextStyle params) {
		return fonts[0].measureText(string, params);
	}

	public double charWidth(char char1) {
		return fonts[0].charWidth(char1);
	}

	public TextRun getGlyphs(char[] rawChars, TextStyle style) {
		return fonts[0].getGlyphs(rawChars, style);
	}

	public double getAscent() {
		return fonts[0].getAscent();
	}

	public double getLeading() {
		return fonts[0].getLeading();
	}

	public double getDescent() {
		return fonts[0].getDescent();
	}

	public AffineTransform transform(AffineTransform m) {
		return fonts[0].transform(m);
	}

	public int getType() {
		return fonts[0].getType();
	}
	
	public void setDescriptor(ToUnicodeCMap cmap) {
		fonts[0].setDescriptor(cmap);
	}
	
	public boolean isFlagged() {
		return fonts[0].isFlagged();
	}
	
	public FontDescriptor getParent() {
		return fonts[0].getParent();
	}
	
	/**
	 * Only method that checks for an empty array; with no members it uses the inherited encoding
	 * instead of indexing into the array.
	 */
	public byte[] encode(String inStr, boolean bForce) {
		if (fonts.length > 0)
			return fonts[0].encode(inStr, bForce);
		else
			return super.encode(inStr, bForce);
	}
}
