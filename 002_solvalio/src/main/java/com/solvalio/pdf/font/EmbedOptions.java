/*
 * Holds the settings the font factory reads when it adds a font: a mode taken from MODE_DEFAULT,
 * MODE_ARCHIVE or NO_EMBED, an output format, an encoding name, and flags for subsetting,
 * compacting, keeping glyph names and the descriptor's symbolic, nonsymbolic and vertical bits. A
 * new instance embeds in the default mode and format, has no encoding and has every flag false.
 */
package com.solvalio.pdf.font;

/**
 * How the font factory adds a font to a document: whether it embeds the font program (and how
 * strictly), in which encoding the text is written (a simple encoding such as WinAnsiEncoding, or
 * a CMap name such as Identity-H for a composite font), whether the program is cut down to the
 * characters used, and how the font descriptor flags it.
 */
public class EmbedOptions {
	/** Embed the program; a font missing some of the characters is still embedded. */
	public static final int MODE_DEFAULT = 0;
	/** Embed the program for archiving: every character must be in the font. */
	public static final int MODE_ARCHIVE = 1;
	/** Refer to the font by name only, without its program. */
	public static final int NO_EMBED = 2;

	/** The font program is written in the format it was read in. */
	public static final int DEFAULT_FORMAT = 0;

	/**
	 * The mode is stored as given; setMode does not check it against the constants.
	 */
	private int mode = MODE_DEFAULT;
	private int format = DEFAULT_FORMAT;
	private String encoding;
	private boolean subset;
	private boolean compact;
	private boolean keepNames;
	private boolean symbolic;
	private boolean nonsymbolic;
	private boolean vertical;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	/**
	 * The encoding name, or null for the font's standard encoding.
	 */
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Whether only the glyphs of the characters used (or of the encoding) go into the document.
	 */
	public boolean isSubset() {
		return subset;
	}

	public void setSubset(boolean subset) {
		this.subset = subset;
	}

	public boolean isCompact() {
		return compact;
	}

	/**
	 * Whether a subset keeps the glyph names of the program.
	 */
	public boolean isKeepNames() {
		return keepNames;
	}

	public void setSymbolic(boolean symbolic) {
		this.symbolic = symbolic;
	}

	public void setNonsymbolic(boolean nonsymbolic) {
		this.nonsymbolic = nonsymbolic;
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}
}
