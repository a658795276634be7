/*
 * A mutable holder for text state values. The fill, stroke and clip tests decode the render mode,
 * and clone copies every field, all primitives, so a saved copy changes independently of the
 * original.
 */
package com.solvalio.pdf.render;

/**
 * The text state that lays out the glyphs of a string: character and word spacing (in unscaled
 * text space units), horizontal scaling (scale, 1 for 100%), leading, rise and the text
 * rendering mode (Tr), which tells whether glyphs are filled, stroked and/or added to the clip.
 */
public class LayoutContext implements Cloneable {
	/**
	 * Public and also reached through get/setHorizontalScale; the default of 1 leaves glyph widths
	 * unscaled.
	 */
	public double scale = 1;

	private double charSpacing;
	private double wordSpacing;
	private double leading;
	private double rise;
	private int renderMode;

	public double getCharSpacing() {
		return charSpacing;
	}

	public void setCharSpacing(double charSpacing) {
		this.charSpacing = charSpacing;
	}

	public double getWordSpacing() {
		return wordSpacing;
	}

	public void setWordSpacing(double wordSpacing) {
		this.wordSpacing = wordSpacing;
	}

	public double getHorizontalScale() {
		return scale;
	}

	public void setHorizontalScale(double scale) {
		this.scale = scale;
	}

	public double getLeading() {
		return leading;
	}

	public void setLeading(double leading) {
		this.leading = leading;
	}

	public double getRise() {
		return rise;
	}

	public void setRise(double rise) {
		this.rise = rise;
	}

	public int getRenderMode() {
		return renderMode;
	}

	public void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
	}

	/**
	 * Modes 0, 2, 4 and 6 fill the glyphs.
	 */
	public boolean isFill() {
		// Mode 3 and mode 7 neither fill nor stroke: mode 7 is false here and in isStroke but true
		// in isClip. Values outside 0 to 7 are false in all three tests.
		return renderMode == 0 || renderMode == 2 || renderMode == 4 || renderMode == 6;
	}

	/**
	 * Modes 1, 2, 5 and 6 stroke the glyphs.
	 */
	public boolean isStroke() {
		return renderMode == 1 || renderMode == 2 || renderMode == 5 || renderMode == 6;
	}

	/**
	 * Modes 4 to 7 add the glyphs to the clipping path.
	 */
	public boolean isClip() {
		return renderMode >= 4 && renderMode <= 7;
	}

	@Override
	public Object clone() {
		// Cloneable is implemented, so the catch cannot run; it only satisfies the checked
		// exception.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
