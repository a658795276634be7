/*
 * Builds runs of glyphs from PDF string text and keeps them in glyphRuns, one run for each addText
 * call. The font-specific subclass supplies the character mapper, glyph creation, character widths
 * and the code/Unicode validity test. Each added glyph also grows the inherited textBounds.
 * Geometry depends on isVertical: horizontal text advances along positive x, and vertical text is
 * centred on x = 0 and advances along negative y.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.parser.TokenState;
import com.solvalio.pdfViewer.font.encoding.CharMapper;
import com.solvalio.pdfViewer.font.encoding.CharMapping;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Supports the layout of glyphs (as opposed to character codes).  This
 * should be used only as an abstract base class.
 */
public abstract class GlyphLayout extends TextLayout {
		
	protected java.util.List<java.util.List<TextLayout.Glyph>> glyphRuns;

	public GlyphLayout(TokenState tokenState) {
		super(tokenState);
		
		glyphRuns = new ArrayList<List<TextLayout.Glyph>>();
	}
	
	@Override
	protected GlyphRunGroup createGlyphRun() {		
		// Copies each run list so that later addText calls do not change a group already handed
		// out; the Glyph objects themselves are shared, not copied.
		List<List<TextLayout.Glyph>> copy = new ArrayList<List<TextLayout.Glyph>>();
		for (java.util.List<Glyph> glyphRun : glyphRuns) {
			copy.add(new ArrayList<TextLayout.Glyph>(glyphRun));
		}
		
		if (isVertical()) {
			return new VerticalRunGroup(new TextLayout.BasicRunGroup(copy));
		} else {
			return new BasicRunGroup(copy);
		}
	}
		
	protected void addText(char[] text) {
 		glyphRuns.add(layoutText(text));
	}	
	
	/**
	 * The chars go to bytes through PDFString and are mapped as a whole. A glyph is made for each
	 * CID only while glyph names remain. createGlyph receives the run list, but this method never
	 * adds to that list itself.
	 */
	private java.util.List<TextLayout.Glyph> layoutText(char[] text) {
		java.util.List<TextLayout.Glyph> glyphs = new ArrayList<TextLayout.Glyph>();

		if (text == null)
			return glyphs;
		
		String inStr = new String(text);
		byte[] bytes = PDFString.stringToBytes(inStr);

		CharMapper charMapper = getCharMapper();
		CharMapping charMapping = charMapper.map(bytes);
		char[] cids = charMapping.getCids(false);
		char[] unicodes = charMapping.getMappedChars(false);
		List<String> glyphNames = charMapping.getGlyphNames();
		boolean[] unicodeMappings = charMapping.getUnicodeFlags();
		
		Iterator<String> iNames = glyphNames.iterator();
		try {
			for (int i = 0; i < cids.length; i++) {
				if (iNames.hasNext()) {
					String name = iNames.next();
					Glyph glyph = createGlyph(cids[i], unicodes[i], name, glyphs, unicodeMappings[i]);
					
					// A box of zero width and zero height counts as empty, so the first glyph's
					// box replaces it rather than being merged with it.
					if (textBounds.getWidth() == 0 && textBounds.getHeight() == 0) {
						textBounds = getGlyphBounds(glyph);
					} else {
						Rectangle2D glyphBounds = getGlyphBounds(glyph);
						textBounds.add(glyphBounds);
					}
				}
			}
		} catch (GlyphException e) {
			if (DebugLog.isEnabled()) {
				System.out.println("inStr: " + inStr); //$NON-NLS-1$
				e.printStackTrace();
			}
		}
		
		return glyphs;
	}

	/**
	 * Creates an appropriate glyph instance according to the font type.
	 */
	protected abstract Glyph createGlyph(char cid, char unicode, String glyphName, List<Glyph> glyphs, boolean ignoreEncoding) throws GlyphException;

	protected abstract CharMapper getCharMapper();

	public Point2D getOrigin(double localWidth) {
		if (isVertical()) {
			// The x offset of minus half the font size centres the glyph on the vertical line. The
			// y value moves down by the advance so far plus the font run's vertical origin.
			return new Point2D.Double(-getFontSize() / 2, -localWidth - getFontRun().getVerticalOriginY());
		} else { 
			return new Point2D.Double(localWidth, 0); 
		}	
	}

	/**
	 * Return a rectangle describing the position and size of this Glyph.
	 */
	public Rectangle2D getGlyphBounds(Glyph glyph) {
		if (isVertical()) {
			Point2D origin = new Point2D.Double(-getFontSize() / 2, -glyph.offset - getGlyphHeight(glyph));
			return new Rectangle2D.Double(origin.getX(), origin.getY(), getGlyphWidth(glyph), getGlyphHeight(glyph));
		} else {
			Point2D origin = getOrigin(glyph.offset);
			// The top edge sits at minus the run's ascent, so the box hangs from the baseline
			// origin upward. The height is the inherited extent for every glyph.
			return new Rectangle2D.Double(origin.getX(), origin.getY() - getFontRun().getAscent(), getGlyphWidth(glyph), getGlyphHeight(glyph));	
		}
	}

	private double getGlyphHeight(Glyph glyph) {
		return extent;
	}

	private double getGlyphWidth(Glyph glyph) {
		if (isVertical()) {
			return getFontSize();
		} else {
			return glyph.width;
		}
	}
	
	protected double getFontSize() {
		FontRun meta = getFontRun();
		if (meta instanceof CompositeFontRun) {
			// Only a composite run yields a size, scaled in thousandths; for example,
			// verticalWidth 1000 at size 12 gives 12. Every other run gives 0.
			return ((CompositeFontRun) meta).verticalWidth * getFontRun().getSize() / 1000f;
		}
		return 0;
	}

	@Override
	public double getSpaceWidth() {
		char spaceByte = ' ';
		CharMapper charMapper = getCharMapper();
		CharMapping spaceMapping = charMapper.map(" "); //$NON-NLS-1$
		// The first CID of the space, when mapping returns one, replaces the plain ' ' code before
		// the width lookup.
		char[] spaceCID = spaceMapping.getCids(true);		
		if (spaceCID != null)
			spaceByte = spaceCID[0];
		
		double w = getCharWidth(spaceByte);

		// A width of 0 falls back to the font run's default space width.
		if(w ==0) return getFontRun().getDefaultSpaceWidth();
		return w;
	}

	protected abstract double getCharWidth(char cid);

	@Override
	public double[] getExtentVector() {
		if (isVertical()) {
			return new double[] {0, -extent};
		}
		return new double[] {extent, 0};
	}

	@Override
	public boolean isFullyMapped() {
		for (List<Glyph> glyphRun : glyphRuns) {
			for (Glyph glyph : glyphRun) {
				// Stops at the first glyph whose pair fails the test; with no runs or no glyphs,
				// the result is true.
				if (!isValidPair(glyph.code, glyph.unicode)) {
					return false;
				}
			}
		}

		return true;
	}
	
	protected abstract boolean isValidPair(char code, char unicode);

	@Override
	public List<List<Glyph>> getGlyphRuns() {
		// Returns the live list, unlike createGlyphRun, so changes made by a caller affect this
		// layout.
		return glyphRuns;
	}

}
