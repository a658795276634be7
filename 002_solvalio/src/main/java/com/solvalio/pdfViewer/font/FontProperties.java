/*
 * Plain mutable holder filled while a font dictionary is read; callers set its public fields
 * directly.
 */
package com.solvalio.pdfViewer.font;

/**
 * What a font dictionary tells about its font besides its glyphs: the flags and descriptor, the
 * name of its encoding, its weight, its index in the document's fonts, and whether its program
 * is embedded or it is one of the 14 standard fonts shown without one.
 */
public class FontProperties {
	public int flags;
	public FontDescriptor descriptor;
	public String encodingName;
	/**
	 * Stays -1 until the font is given an index among the document's fonts.
	 */
	public int index = -1;
	/**
	 * 400 is the normal weight on the usual 100 to 900 scale.
	 */
	public int weight = 400;
	public boolean embedded;
	public boolean standard;
	public boolean vertical;
}
