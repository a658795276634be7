/*
 * Turns the bytes of a composite font's string into per-code records and, for editing, turns text
 * back into two-byte codes. decodeCodes walks the bytes and lets the CMap, or the identity rule,
 * decide each code's length and CID. It then maps the CID to a glyph and looks for text in the
 * ToUnicode CMap, then in the embedded TrueType cmap, then in the codes themselves. All state is
 * final and set in the constructor, so clone builds a new instance over the same maps.
 */
package com.solvalio.pdfViewer.encoding;

import com.solvalio.pdfViewer.font.CMap;
import com.solvalio.pdfViewer.font.CMapFile;
import com.solvalio.pdfViewer.font.GlyphCodes;
import com.solvalio.pdfViewer.font.TrueTypeCmap;

/**
 * The encoding of a composite (Type0) font: its CMap splits a string into codes (of one or more
 * bytes, by the CMap's codespace ranges) and maps them to CIDs; Identity-H and Identity-V read
 * two bytes a code with the CID equal to the code. The CIDToGIDMap of the descendant font finds
 * the glyph of each CID in the embedded font program, and the ToUnicode CMap gives the text (or,
 * without one, the Unicode cmap of an embedded TrueType program, read backwards, or the codes
 * themselves where the CMap reads UTF-16).
 */
public class CMapEncoding implements Encoding {
	private final CMapFile cmap;
	private final CMap toUnicode;
	private final int[] cidToGid;
	private final TrueTypeCmap glyphText;
	private final boolean unicodeCodes;

	/**
	 * @param cmap the CMap of the font, or null for Identity-H and Identity-V
	 * @param toUnicode the ToUnicode CMap, or null
	 * @param cidToGid the glyph index of each CID, or null when they are equal
	 * @param glyphText the chars of the glyphs of an embedded TrueType program, or null
	 * @param unicodeCodes whether the codes are UTF-16 themselves (the Uni...-UCS2 and -UTF16 CMaps)
	 */
	public CMapEncoding(CMapFile cmap, CMap toUnicode, int[] cidToGid, TrueTypeCmap glyphText, boolean unicodeCodes) {
		this.cmap = cmap;
		this.toUnicode = toUnicode;
		this.cidToGid = cidToGid;
		this.glyphText = glyphText;
		this.unicodeCodes = unicodeCodes;
	}

	public GlyphCodes decodeCodes(byte[] bytes) {
		int n = bytes.length;
		// The arrays are sized for the worst case of one byte per code and trimmed to count at the
		// end.
		int[] cids = new int[n];
		int[] offsets = new int[n];
		int[] gids = new int[n];
		char[] glyphChars = new char[n];
		String[] texts = new String[n];
		boolean valid = true;
		// Each byte becomes a char from 0 to 255, because CMapFile.decode reads chars.
		char[] in = new char[n];
		for (int i = 0; i < n; i++)
			in[i] = (char) (bytes[i] & 0xff);

		int count = 0;
		int i = 0;
		while (i < n) {
			int length;
			int cid;
			if (cmap != null) {
				StringBuffer sb = new StringBuffer();
				// decode appends to sb and returns the code's length; the CID is the last char it
				// appended.
				length = cmap.decode(sb, in, i);
				cid = sb.charAt(sb.length() - 1);
			} else {
				length = 2;
				// Identity rule: bytes 0x01 0x2C give CID (1 << 8) | 0x2C = 300, and a lone last
				// byte gives its own value.
				cid = i + 1 < n ? (in[i] << 8) | in[i + 1] : in[i];
			}
			// A code that runs past the end, such as a lone trailing byte under the identity rule,
			// is cut to the bytes that are left and the result is marked invalid; the loop still
			// ends.
			if (i + length > n) {
				valid = false;
				length = n - i;
			}
			byte[] code = new byte[length];
			System.arraycopy(bytes, i, code, 0, length);

			String text = toUnicode != null ? toUnicode.decodeBytes(code, true) : null;
			cids[count] = cid;
			offsets[count] = i;
			// Without a map the glyph equals the CID; a CID past the end of the map gives glyph 0.
			gids[count] = cidToGid == null ? cid : (cid < cidToGid.length ? cidToGid[cid] : 0);
			// Falls back to the glyph's char in the TrueType cmap; a negative answer means there
			// is none.
			if (text == null && glyphText != null) {
				int unicode = glyphText.getUnicode(gids[count]);
				if (unicode >= 0)
					text = String.valueOf((char) unicode);
			}
			// The last fallback applies only to two-byte codes of UTF-16 CMaps: bytes 0x00 0x41
			// read as 'A'.
			if (text == null && unicodeCodes && length == 2)
				text = String.valueOf((char) (((code[0] & 0xff) << 8) | (code[1] & 0xff)));
			// The display char is the first char of the text, or else the CID itself cast to a
			// char.
			glyphChars[count] = text != null && text.length() > 0 ? text.charAt(0) : (char) cid;
			texts[count] = text;
			count++;
			i += length;
		}
		return new GlyphCodes(copy(cids, count), copy(offsets, count), n, copy(glyphChars, count), copy(gids, count),
				copy(texts, count), valid);
	}

	private static int[] copy(int[] a, int count) {
		int[] b = new int[count];
		System.arraycopy(a, 0, b, 0, count);
		return b;
	}

	private static char[] copy(char[] a, int count) {
		char[] b = new char[count];
		System.arraycopy(a, 0, b, 0, count);
		return b;
	}

	private static String[] copy(String[] a, int count) {
		String[] b = new String[count];
		System.arraycopy(a, 0, b, 0, count);
		return b;
	}

	/**
	 * The two-byte codes that show the text, by the ToUnicode CMap; null when the font has none,
	 * or when safe and a char has no code.
	 */
	public byte[] encodeString(String text, boolean safe) {
		if (toUnicode == null)
			return null;
		char[] codes = toUnicode.encode(text, safe);
		if (codes == null)
			return null;
		// Each code is written high byte first: code 0x012C becomes bytes 0x01 0x2C.
		byte[] bytes = new byte[codes.length * 2];
		for (int i = 0; i < codes.length; i++) {
			bytes[2 * i] = (byte) (codes[i] >> 8);
			bytes[2 * i + 1] = (byte) codes[i];
		}
		return bytes;
	}

	public Encoding clone() {
		return new CMapEncoding(cmap, toUnicode, cidToGid, glyphText, unicodeCodes);
	}
}
