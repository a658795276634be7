/*
 * Wraps one machine font file, or one face of a collection, as a LocalFont. The constructor loads
 * it through CmapSupport and records whether loading worked. For a valid font with a Unicode map,
 * it also adds the size of each character range to a process-wide tally. A loading exception is
 * logged and leaves the font invalid instead of failing construction. countFonts is the static
 * helper that tells how many faces a file holds before any faces are made.
 */
package com.solvalio.pdf.font.local;

import com.solvalio.pdf.LocalFont;
import com.solvalio.pdf.font.opentype.CharacterSet;
import com.solvalio.pdf.font.opentype.CmapSupport;
import com.solvalio.util.DebugLog;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A TrueType/OpenType font file of the machine, or one face of a collection (.ttc, .otc), read
 * when made: its names, style and the Unicode characters of its 'cmap'.
 */
public class FontFile extends CmapSupport implements LocalFont {
	/** The Unicode characters mapped by all the font files read so far. */
	private static long charMappingCount = 0;

	private boolean valid;

	/**
	 * @param faceIndex
	 *            the face of a collection, -1 for a single font file
	 */
	public FontFile(String filePath, int faceIndex) {
		super(filePath, faceIndex);
		try {
			valid = load();
		} catch (Exception e) {
			DebugLog.log(e);
			valid = false;
		}
		if (valid && hasUnicodeMap()) {
			CharacterSet chars = getCharMap();
			for (int i = 0; i < chars.getRangeCount(); i++)
				addMappings(chars.getRange(i)[1] - chars.getRange(i)[0] + 1);
		}
	}

	private static synchronized void addMappings(int count) {
		charMappingCount += count;
	}

	public static synchronized long getCharMappingCount() {
		return charMappingCount;
	}

	/**
	 * The number of fonts of a collection file: the numFonts of its 'ttcf' header; 1 for a file
	 * that is a single font.
	 */
	public static long countFonts(String filePath) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(filePath))) {
			if (in.readInt() != 0x74746366) // 'ttcf'
				return 1;
			in.readInt(); // version
			// numFonts is an unsigned 32-bit value; the mask keeps a count with the top bit set
			// from turning negative.
			return in.readInt() & 0xFFFFFFFFL;
		}
	}

	/**
	 * Whether the file could be read as a font.
	 */
	public boolean isValid() {
		return valid;
	}

	public String getPSName() {
		return getPostScriptName();
	}

	public String fontFilePath() {
		return getFilePath();
	}

	/**
	 * Whether the font maps Unicode characters to its glyphs (not only symbol codes).
	 */
	public boolean hasUnicodeMap() {
		CharacterSet chars = getCharMap();
		return chars != null && chars.getRangeCount() > 0 && chars.getType() == CharacterSet.UNICODE;
	}

	public boolean isSymbol() {
		return isSymbolic();
	}
}
