/*
 * Reads only the TrueType or OpenType tables needed for metrics, by absolute offsets into the
 * buffer. load walks the table directory, then head, hhea and cmap, and stores offsets and values
 * in fields. getGlyph later uses those offsets to turn a character into a glyph id and read its
 * advance from hmtx. A missing table or truncated header data fails at load as an IOException.
 */
package com.solvalio.pdfViewer.text.truetype;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The metrics of a TrueType/OpenType font program, in its own units (getUnitsPerEm() to the em):
 * its ascent and descent (hhea), its bounding box (head), and the advance of the glyph of each
 * character (through the Unicode or the symbol 'cmap' subtable and hmtx).
 */
public class TrueTypeFont {
	private final ByteBuffer data;
	private final Map<String, Integer> tables = new HashMap<String, Integer>();
	private int unitsPerEm;
	private Rectangle bounds;
	private int ascent;
	private int descent;
	private int hMetricCount;
	/**
	 * Offsets of the chosen cmap subtables, or -1 when the font has none of that kind; lookup
	 * returns glyph 0 for -1.
	 */
	private int unicodeCmap = -1;
	private int symbolCmap = -1;

	/**
	 * The advance of a glyph.
	 */
	public static class Glyph {
		private final int advance;

		Glyph(int advance) {
			this.advance = advance;
		}

		/**
		 * The advance width, in font units.
		 */
		public int getAdvance() {
			return advance;
		}
	}

	private TrueTypeFont(ByteBuffer data) {
		this.data = data;
	}

	/**
	 * Reads the program (of a collection, its first font).
	 * 
	 * @param name
	 *            what error messages call the program, or null
	 * @throws IOException
	 *             when the data is no TrueType/OpenType program
	 */
	public static TrueTypeFont load(ByteBuffer data, String name) throws IOException {
		TrueTypeFont font = new TrueTypeFont(data.duplicate());
		font.read(name != null ? name : "font program"); //$NON-NLS-1$
		return font;
	}

	private void read(String name) throws IOException {
		try {
			int start = 0;
			int tag = data.getInt(0);
			// For a collection, the header holds the offset of the first font's table directory at
			// byte 12; a single font's directory starts at 0.
			if (tag == 0x74746366) // 'ttcf': the offset table of the first font
				start = data.getInt(12);
			tag = data.getInt(start);
			if (tag != 0x00010000 && tag != 0x4F54544F && tag != 0x74727565) // 1.0, 'OTTO', 'true'
				throw new IOException(name + " is no TrueType or OpenType program"); //$NON-NLS-1$
			// The table count sits 4 bytes into the directory. Its 16-byte records follow the
			// 12-byte header, and each holds its table's offset at byte 8.
			int count = data.getShort(start + 4) & 0xFFFF;
			for (int i = 0; i < count; i++) {
				int record = start + 12 + i * 16;
				byte[] tagBytes = new byte[4];
				for (int j = 0; j < 4; j++)
					tagBytes[j] = data.get(record + j);
				tables.put(new String(tagBytes, "ISO-8859-1"), data.getInt(record + 8)); //$NON-NLS-1$
			}
			int head = table("head", name); //$NON-NLS-1$
			// unitsPerEm is at byte 18 of head, and the four signed bounding-box values are at
			// bytes 36 to 42.
			unitsPerEm = data.getShort(head + 18) & 0xFFFF;
			int xMin = data.getShort(head + 36);
			int yMin = data.getShort(head + 38);
			int xMax = data.getShort(head + 40);
			int yMax = data.getShort(head + 42);
			bounds = new Rectangle(xMin, yMin, xMax - xMin, yMax - yMin);
			int hhea = table("hhea", name); //$NON-NLS-1$
			// Ascender and descender are signed values at bytes 4 and 6 of hhea; numberOfHMetrics
			// is unsigned, at byte 34.
			ascent = data.getShort(hhea + 4);
			descent = data.getShort(hhea + 6);
			hMetricCount = data.getShort(hhea + 34) & 0xFFFF;
			// hmtx is only checked for presence here, so getGlyph's tables.get("hmtx") always
			// finds it.
			table("hmtx", name); //$NON-NLS-1$
			readCmap(table("cmap", name)); //$NON-NLS-1$
		} catch (IndexOutOfBoundsException e) {
			throw new IOException(name + " is cut short", e); //$NON-NLS-1$
		}
	}

	private int table(String tag, String name) throws IOException {
		Integer offset = tables.get(tag);
		if (offset == null)
			throw new IOException(name + " has no '" + tag + "' table"); //$NON-NLS-1$ //$NON-NLS-2$
		return offset.intValue();
	}

	private void readCmap(int cmap) {
		int count = data.getShort(cmap + 2) & 0xFFFF;
		for (int i = 0; i < count; i++) {
			int record = cmap + 4 + i * 8;
			int platform = data.getShort(record) & 0xFFFF;
			int encoding = data.getShort(record + 2) & 0xFFFF;
			// Subtable offsets are relative to the start of cmap. Only formats 4 and 12 are kept,
			// because lookup reads nothing else.
			int subtable = cmap + data.getInt(record + 4);
			int format = data.getShort(subtable) & 0xFFFF;
			if (format != 4 && format != 12)
				continue;
			if (platform == 3 && encoding == 0)
				symbolCmap = subtable;
			// a full-plane (format 12) Unicode subtable is preferred to a BMP one
			else if ((platform == 0 || (platform == 3 && (encoding == 1 || encoding == 10)))
					&& (unicodeCmap == -1 || format == 12))
				unicodeCmap = subtable;
		}
	}

	public int getUnitsPerEm() {
		return unitsPerEm;
	}

	/**
	 * The ascender of the font (hhea), in font units.
	 */
	public int getAscent() {
		return ascent;
	}

	/**
	 * The descender of the font (hhea), negative below the baseline, in font units.
	 */
	public int getDescent() {
		return descent;
	}

	/**
	 * The bounding box of all glyphs (head), in font units.
	 */
	public Rectangle getBounds() {
		return bounds;
	}

	/**
	 * The glyph of a character; a character the font has no glyph for gets the missing glyph
	 * (glyph 0).
	 * 
	 * @param symbolic
	 *            look the character up in the symbol subtable (codes F000-F0FF) instead of the
	 *            Unicode one
	 * @param substitute
	 *            when the chosen subtable has no glyph for it, look in the other one
	 */
	public Glyph getGlyph(char c, boolean symbolic, boolean substitute) {
		int first = symbolic ? symbolCmap : unicodeCmap;
		int second = symbolic ? unicodeCmap : symbolCmap;
		// Symbol codes are looked up at F000 plus the low byte, e.g. 0x41 becomes 0xF041. The
		// substitute tries the other subtable with the other form of the code.
		int gid = lookup(first, symbolic ? 0xF000 | (c & 0xFF) : c);
		if (gid == 0 && substitute)
			gid = lookup(second, symbolic ? c : 0xF000 | (c & 0xFF));
		int hmtx = tables.get("hmtx").intValue(); //$NON-NLS-1$
		// Glyphs past the last full metric share its advance; each hmtx entry is 4 bytes, with the
		// advance first.
		int index = Math.min(gid, hMetricCount - 1);
		return new Glyph(data.getShort(hmtx + index * 4) & 0xFFFF);
	}

	private int lookup(int subtable, int code) {
		if (subtable == -1)
			return 0;
		int format = data.getShort(subtable) & 0xFFFF;
		if (format == 12) {
			// In format 12 the group count is at byte 12, followed by 12-byte groups of start, end
			// and first glyph. A code maps to the first glyph plus its distance from start.
			int groups = data.getInt(subtable + 12);
			for (int i = 0; i < groups; i++) {
				int group = subtable + 16 + i * 12;
				long startCode = data.getInt(group) & 0xFFFFFFFFL;
				long endCode = data.getInt(group + 4) & 0xFFFFFFFFL;
				if (code >= startCode && code <= endCode)
					return (int) (data.getInt(group + 8) + (code - startCode));
			}
			return 0;
		}
		// format 4: segments of codes; each maps by a delta or through the glyph index array
		int segCount = (data.getShort(subtable + 6) & 0xFFFF) / 2;
		int endCodes = subtable + 14;
		int startCodes = endCodes + segCount * 2 + 2;
		int deltas = startCodes + segCount * 2;
		int rangeOffsets = deltas + segCount * 2;
		// Segments are ordered by end code, so the first segment whose end reaches the code is the
		// only candidate; if its start lies above the code, the code is unmapped.
		for (int i = 0; i < segCount; i++) {
			int end = data.getShort(endCodes + i * 2) & 0xFFFF;
			if (code > end)
				continue;
			int start = data.getShort(startCodes + i * 2) & 0xFFFF;
			if (code < start)
				return 0;
			int delta = data.getShort(deltas + i * 2);
			int rangeOffset = data.getShort(rangeOffsets + i * 2) & 0xFFFF;
			if (rangeOffset == 0)
				return (code + delta) & 0xFFFF;
			// A nonzero range offset counts bytes from this segment's own offset entry to the
			// code's slot in the glyph index array; a zero slot stays glyph 0.
			int glyph = data.getShort(rangeOffsets + i * 2 + rangeOffset + (code - start) * 2) & 0xFFFF;
			return glyph == 0 ? 0 : (glyph + delta) & 0xFFFF;
		}
		return 0;
	}
}
