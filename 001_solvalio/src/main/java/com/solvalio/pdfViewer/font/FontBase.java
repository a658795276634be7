/*
 * Holds a font's name, its parent FontDescriptor, a ToUnicodeCMap and a table of glyph widths, and
 * leaves drawing, measuring and metrics to subclasses. Widths are kept per unit of font size, so
 * lookups multiply them by getSize(). translate and encode go through the parent when there is
 * one.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.selection.TextRun;
import com.solvalio.pdfViewer.font.descriptor.FontDescriptor;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.resources.TextStyle;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public abstract class FontBase {
	
	public static final int DEFAULT_KIND = 1;
	
	protected FontDescriptor parent;
	protected String name;
	protected ToUnicodeCMap descriptor;
	/**
	 * -1 means no missing width was set; getWidthOrDefault and getAverageWidth test for it before
	 * using the value.
	 */
	protected int missingWidth = -1;
	protected int firstChar;
	protected int lastChar;
	protected double[] widths;
	
	private boolean flagged = false;
	
	protected FontBase(String name, FontDescriptor parent) {
		this.parent = parent;
		this.name = name;
	}
	
	public abstract FontBase withSize(float size);
	
	public String getName() {
		return name;
	}
	
	public FontDescriptor getParent() {
		return parent;
	}
	
	/**
	 * The first and last char are kept even when widths is null, and a null array leaves the
	 * earlier table as it was. Each entry is divided by 1000, so 500 is stored as 0.5.
	 */
	public void setWidths(int firstChar, int lastChar, double[] widths) {
		this.firstChar = firstChar;
		this.lastChar = lastChar;

		if (widths == null)
			return;

		this.widths = new double[widths.length];
		for (int i = 0; i < widths.length; i++)
			this.widths[i] = widths[i] / 1000;
	}

	public void setMissingWidth(int missingWidth) {
		this.missingWidth = missingWidth;
	}
	
	/**
	 * Without a parent, the same array is returned unchanged.
	 */
	public char[] translate(char[] chars) {		
		if (parent != null)
			return parent.translate(chars);
		
		return chars;
	}
	
	public void setDescriptor(ToUnicodeCMap cmap) {
		descriptor = cmap;
	}
	
	public ToUnicodeCMap getDescriptor() {
		return descriptor;
	}
	
	public abstract float getSize();

	public abstract double drawText(char[] chars, GraphicsContext gc,
			TextStyle textStyle, Stroke stroke, AffineTransform ctm);
	
	public abstract double measureText(char[] chars, TextStyle style);

	public abstract double charWidth(char c);

	public abstract double getAscent();
	
	public abstract double getDescent();
	
	public abstract double getLeading();
	
	public abstract AffineTransform transform(AffineTransform originalTransform);
	
	public abstract int getType();
	
	public abstract TextRun getGlyphs(char[] text, TextStyle textStyle);
	
	/**
	 * With firstChar 32 and three widths, c = 34 gives widths[2] * size. c = 40, or any char past
	 * the array's end even inside lastChar, gives missingWidth * size / 1000, or dflt when no
	 * missing width is set.
	 */
	protected double getWidthOrDefault(char c, double dflt) {
		if (widths == null) {
			return dflt;
		}

		// characters outside the widths range use the missing width when one is set
		if (c < firstChar || c > lastChar || c - firstChar >= widths.length) 
			if (missingWidth != -1) {
				return missingWidth * getSize() / 1000;
			} else {
				return dflt;
			}
		
		return widths[c - firstChar] * getSize();
	}
	
	/**
	 * Best guess at average character width
	 */
	public double getAverageWidth() {
		if (widths == null) {
			return missingWidth != -1 ? missingWidth * getSize() / 1000 : 0;
		}
		
		// This is the plain mean of the table entries times the size; the missing width only
		// counts when there is no table.
		double totalWidth = 0;
		for (int i=0; i<widths.length; i++)
			totalWidth += widths[i];
		
		return totalWidth * getSize() / (double)widths.length;
	}
	
	public boolean isFlagged() {
		return flagged;
	}
	
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}
	
	/**
	 * Without a parent there is nothing to encode with, so null is returned.
	 */
	public byte[] encode(String text, boolean flag) {
		if (parent != null)
			return parent.encode(text, flag);
		
		return null;
	}
}
