/*
 * Holds the decoded glyphs of one PDF string as parallel arrays indexed by glyph: code, byte
 * offset, font-program char and Unicode text. size() is the length of codes, and every other array
 * is read at the same index, so all of them must be at least that long. Callers choose how to
 * address the glyphs: raw codes or glyph chars, and codes or byte offsets. isWordSpace uses the
 * offsets and the byte length to find a single-byte code 32.
 */
package com.solvalio.pdfViewer.font;

/**
 * A string of a font decoded into its glyphs: for each, the code (the bytes of the string it was
 * read from), the char that finds its glyph in the font program, and its Unicode text.
 */
public class GlyphCodes {
	private final int[] codes;
	private final int[] byteOffsets;
	private final char[] glyphChars;
	private final String[] texts;
	private final boolean valid;
	/**
	 * Byte length of the source string; it serves as the end of the last glyph.
	 */
	private int length;
	/**
	 * Stays null when the five-argument constructor is used.
	 */
	private int[] glyphIds;

	/**
	 * @param codes the code of each glyph
	 * @param byteOffsets where each code starts in the string
	 * @param glyphChars the char of each glyph in the font program
	 * @param texts the Unicode text of each glyph (null where there is none)
	 * @param valid false when some bytes were not a code of the font
	 */
	public GlyphCodes(int[] codes, int[] byteOffsets, char[] glyphChars, String[] texts, boolean valid) {
		this.codes = codes;
		this.byteOffsets = byteOffsets;
		this.glyphChars = glyphChars;
		this.texts = texts;
		this.valid = valid;
		// Without a given length, the string is taken to end one byte past the start of the last
		// code. That is exact only when the last code is one byte long: offsets {0,2} give 3.
		this.length = byteOffsets.length > 0 ? byteOffsets[byteOffsets.length - 1] + 1 : 0;
	}

	/**
	 * The glyphs of a string of length bytes, given by their indices in the font program as well
	 * (CIDs mapped through CIDToGIDMap); glyphIds may be null.
	 */
	public GlyphCodes(int[] codes, int[] byteOffsets, int length, char[] glyphChars, int[] glyphIds, String[] texts, boolean valid) {
		this(codes, byteOffsets, glyphChars, texts, valid);
		// Replaces that estimate with the real byte length of the string.
		this.length = length;
		this.glyphIds = glyphIds;
	}

	/**
	 * The indices of the glyphs in the font program, or null when the glyphs are found by char.
	 */
	public int[] getGlyphIds() {
		return glyphIds;
	}

	/**
	 * Whether the glyph is shown by the single byte 32, the code word spacing applies to.
	 */
	public boolean isWordSpace(int index) {
		// A glyph's byte length runs to the next glyph's offset, or to length for the last glyph.
		// With offsets {0,1,3} and length 4, glyph 1 is two bytes long, so even a code of 32 there
		// is not a word space.
		int end = index + 1 < byteOffsets.length ? byteOffsets[index + 1] : length;
		return end - byteOffsets[index] == 1 && codes[index] == 32;
	}

	public int size() {
		return codes.length;
	}

	public int getCode(int index) {
		return codes[index];
	}

	public String getText(int index) {
		return texts[index];
	}

	/**
	 * The Unicode text of all glyphs; glyphs without text give nothing.
	 */
	public String getText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] != null)
				sb.append(texts[i]);
		}
		return sb.toString();
	}

	/**
	 * The chars to find the glyphs with: the codes themselves when raw, else the glyph chars.
	 */
	public char[] getGlyphChars(boolean raw) {
		if (!raw)
			return glyphChars.clone();
		char[] chars = new char[codes.length];
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) codes[i];
		return chars;
	}

	/**
	 * For each glyph, the code (its offset in the widths of the font), or where its code starts in
	 * the string, in bytes, when inBytes.
	 */
	public char[] getOffsets(boolean inBytes) {
		char[] offsets = new char[codes.length];
		for (int i = 0; i < offsets.length; i++)
			offsets[i] = (char) (inBytes ? byteOffsets[i] : codes[i]);
		return offsets;
	}

	public boolean isValid() {
		return valid;
	}
}
