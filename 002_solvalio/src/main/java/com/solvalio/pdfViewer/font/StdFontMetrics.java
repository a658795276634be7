/*
 * Each constant is built at size 1000 with no maps. The first width query or getFont call loads
 * the glyph table once, and getFont hands the same two maps to every sized copy, so one table
 * serves all sizes. Widths stay in thousandths keyed by glyph name. A char is measured through the
 * first glyph name whose Unicode value it is, then scaled to the size.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdfViewer.encoding.GlyphNameTable;
import com.solvalio.util.DebugLog;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The metrics of one of the 14 standard fonts at a size: the widths of its glyphs, its ascent and
 * descent and its bounding box, in units of the size (the constants of Courier, Helvetica,
 * TimesRoman, Symbol and ZapfDingbats are at size 1000, so in thousandths of text space). The
 * widths are read from metrics/NAME.txt beside this class on first use. As AWT font metrics, they
 * stand for no AWT font (getFont() is null): text is measured by the widths of the glyphs that
 * show its Unicode chars.
 */
public class StdFontMetrics extends FontMetrics {
	private static final long serialVersionUID = -1;

	private final String fontName;
	private final float size;
	private final int ascent;
	private final int descent;
	private final int maxAscent;
	private final int maxDescent;
	/**
	 * Null until loaded; once non-null it marks the table as loaded, and sized copies share this
	 * same map.
	 */
	private Map<String, Integer> widths;
	/**
	 * For each Unicode char that GlyphNameTable gives for a name, the first such glyph name met in
	 * the file.
	 */
	private Map<Character, String> namesByChar;

	/**
	 * @param ascent the height of the ascenders above the baseline, at size 1000
	 * @param descent the depth of the descenders below it, positive, at size 1000
	 * @param maxAscent the top of the font's bounding box, at size 1000
	 * @param maxDescent the depth of the bottom of its bounding box, positive, at size 1000
	 */
	StdFontMetrics(String fontName, int ascent, int descent, int maxAscent, int maxDescent) {
		this(fontName, 1000, ascent, descent, maxAscent, maxDescent, null, null);
	}

	private StdFontMetrics(String fontName, float size, int ascent, int descent, int maxAscent, int maxDescent,
			Map<String, Integer> widths, Map<Character, String> namesByChar) {
		super(null);
		this.fontName = fontName;
		this.size = size;
		this.ascent = ascent;
		this.descent = descent;
		this.maxAscent = maxAscent;
		this.maxDescent = maxDescent;
		this.widths = widths;
		this.namesByChar = namesByChar;
	}

	/**
	 * The same metrics at another size.
	 */
	public StdFontMetrics getFont(float newSize) {
		// Loading first makes the copy share the loaded maps, so no size reads the file again.
		load();
		return new StdFontMetrics(fontName, newSize, ascent, descent, maxAscent, maxDescent, widths, namesByChar);
	}

	public String getFontName() {
		return fontName;
	}

	public float getSize() {
		return size;
	}

	/**
	 * Synchronized so threads sharing one constant read the file only once.
	 */
	private synchronized void load() {
		if (widths != null)
			return;
		Map<String, Integer> table = new HashMap<String, Integer>();
		Map<Character, String> names = new HashMap<Character, String>();
		// Without the resource both maps stay empty, so every width is -1 or 0 and every string
		// has zero width.
		InputStream in = StdFontMetrics.class.getResourceAsStream("metrics/" + fontName + ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
		if (in != null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII")); //$NON-NLS-1$
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line is a glyph name, one space and a width in thousandths. Blank
					// lines, lines starting with '#' and lines with no space are skipped. A name
					// that appears twice keeps its last width.
					if (line.length() == 0 || line.charAt(0) == '#')
						continue;
					int space = line.indexOf(' ');
					if (space < 0)
						continue;
					String name = line.substring(0, space);
					table.put(name, Integer.valueOf(line.substring(space + 1).trim()));
					Integer unicode = GlyphNameTable.getUnicode(name);
					if (unicode != null && !names.containsKey(Character.valueOf((char) unicode.intValue())))
						names.put(Character.valueOf((char) unicode.intValue()), name);
				}
				reader.close();
			} catch (IOException e) {
				DebugLog.log(e);
			}
		}
		// namesByChar is set before widths because load returns early as soon as widths is
		// non-null.
		namesByChar = names;
		widths = table;
	}

	private int scale(double value) {
		// Width 556 at size 12 gives 6.672, which rounds to 7.
		return (int) Math.round(value * size / 1000);
	}

	/**
	 * The width of the glyph of that name, or -1 when the font has no such glyph.
	 */
	public int getWidth(String glyphName) {
		load();
		Integer width = glyphName == null ? null : widths.get(glyphName);
		return width == null ? -1 : scale(width.intValue());
	}

	/**
	 * Whether the font has a glyph of that name.
	 */
	public boolean hasGlyph(String glyphName) {
		load();
		return glyphName != null && widths.containsKey(glyphName);
	}

	/**
	 * The width of the glyph that shows the Unicode char, 0 when the font has none.
	 */
	public int charWidth(char ch) {
		load();
		// A char with no glyph name gives a null name, which getWidth turns into -1 and this
		// method into 0.
		String name = namesByChar.get(Character.valueOf(ch));
		int width = getWidth(name);
		return width < 0 ? 0 : width;
	}

	public int charWidth(int ch) {
		return charWidth((char) ch);
	}

	public int getAscent() {
		return scale(ascent);
	}

	public int getDescent() {
		return scale(descent);
	}

	public int getMaxAscent() {
		return scale(maxAscent);
	}

	public int getMaxDescent() {
		return scale(maxDescent);
	}

	/**
	 * The advance of the text, rounded once.
	 */
	@Override
	public int stringWidth(String str) {
		// Rounding the sum once differs from adding charWidth values: two glyphs of 556 at size 12
		// give 13.344, so 13, where charWidth gives 7 + 7 = 14.
		return (int) Math.round(getStringBounds(str, null).getWidth());
	}

	/**
	 * The logical bounds of the text: its advance (the exact widths, not rounded a char at a
	 * time) and the height from the ascent above the baseline to the descent below it.
	 */
	@Override
	public Rectangle2D getStringBounds(String str, Graphics context) {
		load();
		double width = 0;
		for (int i = 0; i < str.length(); i++) {
			Integer w = widths.get(namesByChar.get(Character.valueOf(str.charAt(i))));
			if (w != null)
				width += w.intValue();
		}
		// The rectangle starts at the ascent above the baseline, with y growing downwards as in
		// AWT; the context is not used.
		return new Rectangle2D.Double(0, -ascent * size / 1000.0, width * size / 1000,
				(ascent + descent) * size / 1000.0);
	}
}
