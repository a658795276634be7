/*
 * Extends OpenTypeFont to read a font straight from a path on disk, and adds the questions asked
 * before embedding it. Embedding permissions come from masking the OS/2 fsType value: the low four
 * bits give the level, and separate bits forbid subsetting or allow only bitmaps. Symbol detection
 * and TrueType detection defer to the superclass's cmap and font-type readings. The two format
 * sets are fixed, shared and unmodifiable.
 */
package com.solvalio.pdf.font.opentype;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An OpenType/TrueType font file of the file system, read as OpenTypeFont reads a program, with
 * what the font factory asks before embedding it: the embedding permissions of its OS/2 table,
 * and which 'cmap' subtable formats can give its Unicode characters.
 */
public class CmapSupport extends OpenTypeFont {
	/** fsType: the font must not be embedded (Restricted License embedding). */
	private static final int FS_TYPE_RESTRICTED = 0x0002;
	/** fsType: the bits that tell the embedding level (0 is installable embedding). */
	private static final int FS_TYPE_LEVEL_MASK = 0x000F;
	/** fsType: the font must not be subset before embedding. */
	private static final int FS_TYPE_NO_SUBSETTING = 0x0100;
	/** fsType: only the bitmaps of the font may be embedded. */
	private static final int FS_TYPE_BITMAP_ONLY = 0x0200;

	private static final Set<Integer> SUPPORTED_FORMATS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(4, 12)));
	private static final Set<Integer> FALLBACK_FORMATS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(6, 13)));

	private final String filePath;

	/**
	 * @param filePath
	 *            the font file
	 * @param faceIndex
	 *            the face of a font collection (.ttc), -1 or 0 for the first
	 */
	public CmapSupport(String filePath, int faceIndex) {
		super(filePath, faceIndex);
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	protected byte[] readProgram() throws IOException {
		// The whole file is read into memory, including every face of a collection; the face index
		// goes to the superclass constructor.
		return Files.readAllBytes(Paths.get(filePath));
	}

	/**
	 * The 'cmap' subtable formats whose Unicode mappings are read: 4 (segments of the BMP) and 12
	 * (segments of all planes).
	 */
	public static Set<Integer> getSupportedFormats() {
		return SUPPORTED_FORMATS;
	}

	/**
	 * The formats read when no Unicode subtable of a supported format exists: 6 (a trimmed table)
	 * and 13 (many codes to one glyph).
	 */
	public static Set<Integer> getFallbackFormats() {
		return FALLBACK_FORMATS;
	}

	/**
	 * Whether the glyphs are TrueType outlines ('glyf'), not CFF ones.
	 */
	public boolean isTrueType() {
		return getFontType() != null && getFontType().startsWith("TrueType"); //$NON-NLS-1$
	}

	/**
	 * Whether the font is a symbol font: its characters are mapped by a Windows Symbol 'cmap'
	 * subtable rather than by Unicode.
	 */
	public boolean isSymbolic() {
		return hasSymbolCmap();
	}

	/**
	 * False when the licence of the font forbids embedding it (restricted license).
	 */
	public boolean isEmbeddingAllowed() {
		// Only level 2 refuses embedding. An fsType of 0x0004 or 0x0008 masks to another level and
		// is allowed, while 0x0102 masks to 2 and is refused whatever the other bits are.
		return (getFsType() & FS_TYPE_LEVEL_MASK) != FS_TYPE_RESTRICTED;
	}

	public boolean isSubsetAllowed() {
		// This bit is independent of the embedding level, so 0x0102 reports subsetting forbidden
		// as well as embedding.
		return (getFsType() & FS_TYPE_NO_SUBSETTING) == 0;
	}

	/**
	 * True when only the bitmaps of the font may be embedded, not its outlines.
	 */
	public boolean isBitmapOnly() {
		return (getFsType() & FS_TYPE_BITMAP_ONLY) != 0;
	}
}
