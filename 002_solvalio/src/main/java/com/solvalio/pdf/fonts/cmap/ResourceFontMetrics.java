/*
 * Gives AWT FontMetrics for a bundled font resource. Sizes are computed from the resource's own
 * program when it loads, and otherwise from the AWT font made for the same size. The program is
 * loaded once in the constructor. A null program sends every override back to the superclass.
 */
package com.solvalio.pdf.fonts.cmap;

import com.solvalio.pdf.font.FontRef;
import com.solvalio.pdf.font.opentype.OpenTypeFont;

import java.awt.FontMetrics;

/**
 * The metrics of a font program bundled with the application (a class-path resource) at a size,
 * read from the program's own tables (hhea/OS/2 and hmtx, in 1000 units per em). A resource that
 * cannot be read is measured as its AWT font.
 */
public class ResourceFontMetrics extends FontMetrics {
	private static final long serialVersionUID = 1L;

	private final float size;
	private OpenTypeFont program;

	public ResourceFontMetrics(FontRef source, float size) {
		super(source.getFont(size));
		this.size = size;
		OpenTypeFont font = new OpenTypeFont(source.getResName(), source.getResIndex());
		try {
			if (font.load())
				program = font;
		} catch (Exception e) {
			// an unreadable resource is measured as its AWT font
		}
	}

	private int scale(float units) {
		// Units are per 1000 em, so an ascent of 900 at size 12 gives 10.8, which rounds to 11.
		return Math.round(units * size / 1000f);
	}

	@Override
	public int getAscent() {
		return program != null ? scale(program.getAscent()) : super.getAscent();
	}

	@Override
	public int getDescent() {
		// the program's descent is below the baseline, so negative
		return program != null ? scale(Math.abs(program.getDescent())) : super.getDescent();
	}

	@Override
	public int getLeading() {
		return program != null ? scale(program.getLineGap()) : super.getLeading();
	}

	@Override
	public int getMaxAdvance() {
		return program != null ? scale(program.getMaxAdvance()) : super.getMaxAdvance();
	}

	@Override
	public int charWidth(char ch) {
		return program != null ? scale(program.getCharWidth(ch)) : super.charWidth(ch);
	}

	@Override
	public int charsWidth(char[] data, int off, int len) {
		if (program == null)
			return super.charsWidth(data, off, len);
		// Widths are summed in font units and rounded once. Two 250-unit characters at size 10
		// give 5, whereas adding two charWidth results gives 3 + 3 = 6.
		float units = 0;
		for (int i = off; i < off + len; i++)
			units += program.getCharWidth(data[i]);
		return scale(units);
	}

	@Override
	public int stringWidth(String str) {
		return charsWidth(str.toCharArray(), 0, str.length());
	}
}
