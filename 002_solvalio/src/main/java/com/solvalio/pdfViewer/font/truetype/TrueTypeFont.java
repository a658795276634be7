/*
 * Reads a TrueType font, either alone or picked by name from a TrueType collection, and turns its
 * glyphs into Java2D outlines and advance widths. The static load methods create an instance and
 * call parseTables, which walks the table directory once. It records table offsets and metrics
 * from head, hhea and maxp, then renders glyph 0 as the default outline. Lookups go from character
 * codes through the cmap, which is built on demand when the font has none, to glyph indices. From
 * there they go through the lazily read loca table into glyf data: compound glyphs recurse through
 * renderGlyph, and simple glyphs are decoded point by point in renderSimpleGlyph.
 */
package com.solvalio.pdfViewer.font.truetype;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.GlyphInfo;
import com.solvalio.pdfViewer.font.encoding.FontEncoding;
import com.solvalio.util.DebugLog;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class TrueTypeFont extends BaseFont {
	/**
	 * The table offsets and lengths below are filled by parseTables and stay 0 when their table is
	 * absent; getOrCreateCmap treats a zero postOffset as meaning there is no post table.
	 */
	private int glyfOffset;
	private int locaOffset;
	private int locaLength;
	private int hmtxOffset;
	private int postOffset;
	private int postLength;
	/**
	 * Raw flags word from head; only bit 0 is tested, to choose yOffset.
	 */
	private int headFlags;
	/**
	 * 0 selects two-byte loca entries and any other value four-byte ones; parseTables may force it
	 * to 0 after checking the loca length.
	 */
	private int indexToLocFormat;
	/**
	 * Count of full advance and bearing pairs in hmtx; glyphs at or above it share the last
	 * advance and store only a bearing.
	 */
	private int numberOfHMetrics;
	/**
	 * Indexed by glyph id, each record holding the glyph's offset within glyf and its data length;
	 * null until the first glyph lookup reads loca.
	 */
	protected Vector<TableRecord> glyphEntries;
	/**
	 * Set when the font has a cmap table, otherwise null until getOrCreateCmap builds one.
	 */
	protected CmapTable cmap;
	/**
	 * Bits of a compound glyph component's flags word, tested in renderGlyph.
	 */
	private static final int FLAG_ARG_1_AND_2_ARE_WORDS = 0x1;
	private static final int FLAG_ARGS_ARE_XY_VALUES = 0x2;
	private static final int FLAG_WE_HAVE_A_SCALE = 0x8;
	private static final int FLAG_MORE_COMPONENTS = 0x20;
	private static final int FLAG_WE_HAVE_AN_X_AND_Y_SCALE = 0x40;
	private static final int FLAG_WE_HAVE_A_TWO_BY_TWO = 0x80;
	private static final int FLAG_WE_HAVE_INSTRUCTIONS = 0x100;

	/**
	 * Bits of a simple glyph's per-point flag byte, tested in renderSimpleGlyph.
	 */
	private static final byte FLAG_ON_CURVE = 0x1;
	private static final byte FLAG_X_SHORT = 0x2;
	private static final byte FLAG_Y_SHORT = 0x4;
	private static final byte FLAG_REPEAT = 0x8;
	private static final byte FLAG_X_SAME = 0x10;
	/**
	 * X_SAME and X_POSITIVE share a bit, as do the Y pair: with the SHORT bit set it gives the
	 * sign of a one-byte delta, otherwise it means the coordinate repeats the previous one and no
	 * data is stored for it.
	 */
	private static final byte FLAG_X_POSITIVE = 0x10;
	private static final byte FLAG_Y_SAME = 0x20;
	private static final byte FLAG_Y_POSITIVE = 0x20;

	/**
	 * Four-byte tags compared against the first four bytes of each 16-byte table directory record.
	 */
	static final byte[] GLYF_TAG = { 'g', 'l', 'y', 'f' };
	static final byte[] HEAD_TAG = { 'h', 'e', 'a', 'd' };
	static final byte[] HHEA_TAG = { 'h', 'h', 'e', 'a' };
	static final byte[] HMTX_TAG = { 'h', 'm', 't', 'x' };
	static final byte[] LOCA_TAG = { 'l', 'o', 'c', 'a' };
	static final byte[] CMAP_TAG = { 'c', 'm', 'a', 'p' };
	static final byte[] MAXP_TAG = { 'm', 'a', 'x', 'p' };
	static final byte[] CVT_TAG = { 'c', 'v', 't', ' ' };
	static final byte[] NAME_TAG = { 'n', 'a', 'm', 'e' };
	static final byte[] CFF_TAG = { 'C', 'F', 'F', ' ' };
	static final byte[] POST_TAG = { 'p', 'o', 's', 't' };

	/**
	 * Name IDs read from name records; they are the keys of the name maps built in
	 * loadFromCollection and parseTables.
	 */
	private final static Integer FAMILY_NAME_ID = new Integer(1);
	private final static Integer FULL_NAME_ID = new Integer(4);

	private final static Integer POSTSCRIPT_NAME_ID = new Integer(6);

	/**
	 * Creates a new TrueTypeFont reading from the given reader.
	 * 
	 * @param reader
	 */
	private TrueTypeFont(FontDataReader reader) throws Exception {
		// Only stores the reader; nothing is parsed until parseTables runs, so instances come only
		// from load and loadFromCollection.
		this.reader = reader;
	}

	@Override
	public boolean isTrueType() {
		return true;
	}

	/**
	 * The table directory of a standalone font starts at byte 0; the result is this font, or a
	 * CffFont when the directory holds a CFF table.
	 */
	public static BaseFont load(FontDataReader reader) throws Exception {

		TrueTypeFont newFont = new TrueTypeFont(reader);

		return newFont.parseTables(0);
	}

	/**
	 * The collection header holds the font count as a 32-bit value at byte 8, followed by
	 * four-byte directory offsets; font i's offset sits at 12 + 4 * i, e.g. byte 20 for i = 2.
	 */
	public static BaseFont loadFromCollection(FontDataReader reader, String preferredFontName) throws Exception {
		if (preferredFontName == null) {
			throw new FontException("Unable to load unnamed font from TTC."); //$NON-NLS-1$
		}

		int numFonts = (int) reader.readUInt32(8);
		int fontDirectoryOffset;
		for (int i = 0; i < numFonts; i++) {
			fontDirectoryOffset = (int) reader.readUInt32(12 + i * 4);

			// A font without a name table cannot match the requested name, so it is skipped.
			int fontOffset = findFontOffset(NAME_TAG, reader, fontDirectoryOffset);
			if (fontOffset == -1) {
				continue;
			}

			// Seeding the three keys decides which name IDs readNameTable keeps and makes names
			// the font lacks come back as empty strings.
			Hashtable<Integer, String> fontNames = new Hashtable<Integer, String>();
			fontNames.put(FAMILY_NAME_ID, ""); //$NON-NLS-1$
			fontNames.put(FULL_NAME_ID, ""); //$NON-NLS-1$
			fontNames.put(POSTSCRIPT_NAME_ID, ""); //$NON-NLS-1$

			fontNames = readNameTable(fontNames, fontOffset, reader);

			// The first font whose PostScript, family or full name equals the request, ignoring
			// case, is parsed from its own directory offset.
			if (preferredFontName.equalsIgnoreCase(fontNames.get(POSTSCRIPT_NAME_ID))
					|| preferredFontName.equalsIgnoreCase(fontNames.get(FAMILY_NAME_ID))
					|| preferredFontName.equalsIgnoreCase(fontNames.get(FULL_NAME_ID))) {

				TrueTypeFont newFont = new TrueTypeFont(reader);

				return newFont.parseTables(fontDirectoryOffset);
			}
		}

		throw new FontException("Unable to find font in TTC: " + preferredFontName); //$NON-NLS-1$
	}

	/**
	 * Returns the file offset of the first non-empty table with the given tag, or -1. Each 16-byte
	 * directory record holds the tag, a checksum, the offset at +8 and the length at +12.
	 */
	private static int findFontOffset(byte[] tableTag, FontDataReader reader, int offset) {
		int numTables = reader.readUInt16(offset + 4);
		byte[] tableList = new byte[numTables * 16];
		reader.readAt(offset + 12, tableList);

		int currPos = 0;
		int currOffset;

		for (int x = 0; x < numTables; x++) {
			currOffset = (int) getUInt32(tableList, currPos + 8);
			if ((int) getUInt32(tableList, currPos + 12) == 0) {
				currPos += 16;
				continue;
			}

			if ((compareBytes(tableList, currPos, tableTag, 0, tableTag.length)) == 0) {
				// found the requested table
				return currOffset;
			}
			currPos += 16;
		}
		return -1;
	}

	/**
	 * Replaces only keys already present in fontNames. Records are 12 bytes each and follow a
	 * 6-byte header whose bytes 2 and 4 hold the record count and the offset of the string
	 * storage.
	 */
	private static Hashtable<Integer, String> readNameTable(Hashtable<Integer, String> fontNames, int fontOffset,
			FontDataReader reader) {
		byte[] headerData = new byte[6];
		byte[] fontNameData = new byte[12];

		reader.seek(fontOffset);
		reader.read(headerData);

		short count = (short) getUInt16(headerData, 2);
		short stringOffset = (short) getUInt16(headerData, 4);

		for (int i = 0; i < count; i++) {
			reader.seek(fontOffset + headerData.length + i * fontNameData.length);
			reader.read(fontNameData);

			short platformId = (short) getUInt16(fontNameData, 0);
			short platformEncoding = (short) getUInt16(fontNameData, 2);
			short languageId = (short) getUInt16(fontNameData, 4);

			// Macintosh records only with language 0; Windows records only as Unicode/Symbol with language 1033.
			if (!(platformId == 1 && languageId != 0)
					&& !(platformId == 3 && !((platformEncoding == 0 || platformEncoding == 1) && languageId == 1033))) {

				// Macintosh records pass the filter but are never stored, because platform 1 is
				// excluded from both decoding branches below.
				short nameId = (short) getUInt16(fontNameData, 6);
				if (fontNames.containsKey(new Integer(nameId))) {
					short nameLen = (short) getUInt16(fontNameData, 8);
					short nameOffset = (short) getUInt16(fontNameData, 10);

					byte[] entry = new byte[nameLen];
					reader.seek(fontOffset + stringOffset + nameOffset);
					reader.read(entry);

					// Unicode platform and Windows encodings 0 and 1 hold UTF-16BE text, decoded
					// two bytes per char, e.g. bytes 0x00 0x41 give 'A'; an odd trailing byte is
					// dropped.
					if (platformId == 0 || (platformId == 3 && (platformEncoding == 1 || platformEncoding == 0))) {
						int charCount = nameLen / 2;
						char nameChars[] = new char[charCount];
						for (int j = 0; j < charCount; j++) {
							nameChars[j] = (char) ((entry[j * 2] & 0xff) * 256 + (entry[j * 2 + 1] & 0xff));
						}
						fontNames.put(new Integer(nameId), new String(nameChars));
					} else if (platformId != 1) {
						// Bytes from any other platform are decoded with the platform default
						// charset.
						fontNames.put(new Integer(nameId), new String(entry));
					}
				}
			}
		}

		return fontNames;
	}

	/**
	 * Tables are handled in directory order, so later ones can override earlier ones: hhea's
	 * ascent and descent always win, while head supplies them only when both are still zero. A CFF
	 * table ends parsing at once and returns a CffFont over a sub-reader at that table, so entries
	 * after it are never read.
	 */
	private BaseFont parseTables(int startingOffset) throws IOException, FontException, Exception {

		int numberTables = reader.readUInt16(startingOffset + 4);

		byte[] tables = new byte[numberTables * 16];

		reader.readAt(startingOffset + 12, tables);

		int currentPos = 0;
		int offset;
		int len;
		for (int i = 0; i < numberTables; i++) {

			offset = (int) getUInt32(tables, currentPos + 8);
			len = (int) getUInt32(tables, currentPos + 12);

			/*
			 * Tables can have a 0 length. Skip to the next table
			 */
			if (len == 0) {
				currentPos += 16;
				continue;
			}

			if (compareBytes(tables, currentPos, GLYF_TAG, 0, GLYF_TAG.length) == 0) {
				glyfOffset = offset;
			}
			else if (compareBytes(tables, currentPos, MAXP_TAG, 0, MAXP_TAG.length) == 0) {
				// numGlyphs is the 16-bit count at byte 4 of maxp, used later to size loca.
				numGlyphs = reader.readUInt16(offset + 4);
			}
			else if (compareBytes(tables, currentPos, HEAD_TAG, 0, HEAD_TAG.length) == 0) {
				// The first 54 bytes of head hold the flags at 16, unitsPerEm at 18, the font box
				// at 36 to 42 and indexToLocFormat at 50.
				byte[] hdata = new byte[54];
				reader.readAt(offset, hdata);

				unitsPerEm = getUInt16(hdata, 18);

				short xMin = getInt16(hdata, 36);
				short yMin = getInt16(hdata, 38);
				short xMax = getInt16(hdata, 40);
				short yMax = getInt16(hdata, 42);

				// E.g. a box from (-100, -200) to (900, 800) gives a 1000 by 1000 rectangle at
				// (-100, -200).
				bounds = new Rectangle(xMin, yMin, xMax - xMin, yMax - yMin);

				if (ascent == 0 && descent == 0) {
					ascent = bounds.getMaxY();
					descent = bounds.getMinY();
				}

				// used for parsing loca table
				indexToLocFormat = getUInt16(hdata, 50);

				headFlags = getUInt16(hdata, 16);
			}
			else if (compareBytes(tables, currentPos, HHEA_TAG, 0, HHEA_TAG.length) == 0) {
				// hhea holds the signed ascender at byte 4, the descender at 6 and
				// numberOfHMetrics at 34.
				byte[] hhea = new byte[36];
				reader.readAt(offset, hhea);

				ascent = getInt16(hhea, 4);
				descent = getInt16(hhea, 6);

				// needed for reading widths from the hmtx table
				numberOfHMetrics = getUInt16(hhea, 34);
			}
			else if (compareBytes(tables, currentPos, HMTX_TAG, 0, HMTX_TAG.length) == 0) {
				hmtxOffset = offset;
			}
			else if (compareBytes(tables, currentPos, LOCA_TAG, 0, LOCA_TAG.length) == 0) {
				locaOffset = offset;
				// The loca length sizes the later loca read and is checked against numGlyphs to
				// confirm the entry format.
				locaLength = len;
			}
			else if (compareBytes(tables, currentPos, CMAP_TAG, 0, CMAP_TAG.length) == 0) {
				// The cmap is parsed as soon as its table is met, so getOrCreateCmap never
				// replaces it.
				cmap = new CmapTable(offset, reader);
			}
			// the cvt table is skipped
			else if (compareBytes(tables, currentPos, CVT_TAG, 0, CVT_TAG.length) != 0) {
				if (compareBytes(tables, currentPos, NAME_TAG, 0, NAME_TAG.length) == 0) {
					byte[] nameHeader = new byte[6];
					byte[] fontNameRecord = new byte[12];

					reader.readAt(offset, nameHeader);
					short count = (short) getUInt16(nameHeader, 2);
					short stringOffset = (short) getUInt16(nameHeader, 4);
					int seekPosition;

					// Same record filtering and decoding as readNameTable, but read with readAt
					// instead of seek plus read.
					Hashtable<Integer, String> fontNames = new Hashtable<Integer, String>();
					fontNames.put(new Integer(FAMILY_NAME_ID), ""); //$NON-NLS-1$
					fontNames.put(new Integer(FULL_NAME_ID), ""); //$NON-NLS-1$
					fontNames.put(new Integer(POSTSCRIPT_NAME_ID), ""); //$NON-NLS-1$

					for (int k = 0; k < count; k++) {
						seekPosition = offset + nameHeader.length + k * fontNameRecord.length;
						reader.readAt(seekPosition, fontNameRecord);
						short platformID = (short) getUInt16(fontNameRecord, 0);
						short platformEncoding = (short) getUInt16(fontNameRecord, 2);
						short languageID = (short) getUInt16(fontNameRecord, 4);

						// Macintosh records only with language 0; Windows records only as Unicode/Symbol with
						// language 1033.
						if ((platformID == 1 && languageID != 0)
								|| (platformID == 3 && !((platformEncoding == 0 || platformEncoding == 1)
										&& languageID == 1033))) {
							continue;
						}

						short nameID = (short) getUInt16(fontNameRecord, 6);
						if (fontNames.containsKey(new Integer(nameID))) {
							short nameLength = (short) getUInt16(fontNameRecord, 8);
							short nameOffset = (short) getUInt16(fontNameRecord, 10);

							byte[] str = new byte[nameLength];
							reader.readAt(offset + stringOffset + nameOffset, str);

							if (platformID == 0 || (platformID == 3 && (platformEncoding == 1 || platformEncoding == 0))) {
								int charCount = nameLength / 2;
								char nameChars[] = new char[charCount];
								for (int j = 0; j < charCount; j++) {
									nameChars[j] = (char) ((str[j * 2] & 0xff) * 256 + (str[j * 2 + 1] & 0xff));
								}

								fontNames.put(new Integer(nameID), new String(nameChars));
							} else if (platformID != 1) {
								fontNames.put(new Integer(nameID), new String(str));
							}
						}
					}

					// Since the map was seeded with empty strings, names the font lacks come out
					// as "" rather than null.
					familyName = fontNames.get(FAMILY_NAME_ID);
					fullName = fontNames.get(FULL_NAME_ID);
					displayName = fullName;

					// Read Postscript name from the NAME table, use it if available, otherwise use fullName.
					String psName = fontNames.get(POSTSCRIPT_NAME_ID);
					if (psName != null) {
						postScriptName = psName;
					}
					if (postScriptName == null) {
						postScriptName = fullName;
					}
				} else if (compareBytes(tables, currentPos, CFF_TAG, 0, CFF_TAG.length) == 0) {
					return new CffFont(reader.subReader(offset));
				}else if(compareBytes(tables, currentPos, POST_TAG, 0, POST_TAG.length) == 0) {
					// Kept for getOrCreateCmap and glyph-name lookups, both of which read the post
					// table later.
					postOffset = offset;
					postLength = len;
				}
			}

			currentPos += 16;
		}

		glyphInfo = new GlyphInfo();
		// When bit 0 of the head flags is set, yOffset is the negated box bottom, e.g. yMin -200
		// gives 200.
		if ((headFlags & 1) != 0) {
			yOffset = -bounds.y;
		} else {
			yOffset = 0;
		}

		// a long-format loca table whose length only fits the short format is read with short offsets
		if (indexToLocFormat != 0) {
			// E.g. numGlyphs 99 and a 200-byte loca make 100 two-byte entries, so the short format
			// is used.
			if (locaLength == (numGlyphs + 1) * 2) {
				indexToLocFormat = 0;
			}
		}

		// done last since reading glyph 0 relies on the values above
		pendingIndex = 0;

		// Glyph 0 supplies the default outline and advance; without glyf data for it, only its
		// hmtx advance is kept.
		if (hasGlyphData(0)) {
			GlyphOutline defaultGlyph = getGlyph(0, false);
			outlineData = defaultGlyph.getOutline();
			defaultAdvance = defaultGlyph.getAdvance();
		} else {
			outlineData = null;
			defaultAdvance = getGlyphOffset(0);
		}

		return this;
	}

	@Override
	public int getGlyphIndex(int charCode, boolean symbolic, boolean substitute) throws IOException {
		// symbolic fonts map character codes through the cmap; a (3,0) subtable may hold them at F000 + code
		if (symbolic) {
			int glyphIndex = getOrCreateCmap().getGlyphIndex(charCode, substitute);
			// The retry applies only to single-byte codes whose first lookup gave 0, e.g. code
			// 0x41 is retried as 0xF041.
			if (glyphIndex == 0 && charCode <= 0xFF) {
				glyphIndex = getOrCreateCmap().getGlyphIndex(0xF000 + charCode, substitute);
			}
			return glyphIndex;
		}

		CmapTable tempCmap = getOrCreateCmap();

		int glyphIndex = tempCmap.getGlyphIndex(charCode, substitute);

		// The fallback also applies when 0x3BC maps to a glyph that has no outline data.
		if (charCode == 0x3BC && (glyphIndex == 0 || !hasGlyphData(glyphIndex))) {
			// GREEK SMALL LETTER MU without a glyph falls back to MICRO SIGN
			glyphIndex = tempCmap.getGlyphIndex(0x00B5, substitute);
		}

		return glyphIndex;
	}

	@Override
	public int getCmapSubtableCount() {
		// Reads the field without building a cmap, so it returns 0 until a cmap table was parsed
		// or getOrCreateCmap has run.
		if (cmap != null) {
			return cmap.getSubtableCount();
		}
		return 0;
	}

	/**
	 * -1 means no cmap is present yet, as in getCmapEncodingId.
	 */
	public int getCmapFormat() {
		if (cmap != null) {
			return cmap.getFormat();
		}
		return -1;
	}

	public int getCmapEncodingId() {
		if (cmap != null) {
			return cmap.getEncodingId();
		}
		return -1;
	}

	/**
	 * May return null; unlike getOrCreateCmap it never builds a cmap.
	 */
	public CmapTable getCmap() {
		return cmap;
	}

	/**
	 * The cmap is built once and cached in the field, so later calls and getCmap see the same
	 * table.
	 */
	protected CmapTable getOrCreateCmap() throws IOException {
		if (cmap != null) {
			return cmap;
		} else if (postOffset != 0) {
			cmap = CmapTable.fromPostTable(reader, postOffset, postLength);
		} else {
			cmap = CmapTable.createDefault();
		}
		return cmap;
	}
	
	@Override
	public int getGlyphIndexForName(String glyphName) throws IOException {

		// The post table position is passed along for name lookup; it is 0 when the font has no
		// post table.
		return getOrCreateCmap().getGlyphIndexForName(glyphName, postOffset, postLength);
	}

	/**
	 * Loads loca on first use; reports true only for an index within the loca entries whose data
	 * length is non-zero.
	 */
	private boolean hasGlyphData(int glyphIndex) throws IOException {
		if (glyphEntries == null) {
			readLocaTable(locaOffset, locaLength);
		}

		if (glyphIndex >= glyphEntries.size()) {
			return false;
		}

		TableRecord glyphData = glyphEntries.get(glyphIndex);

		if (glyphData.length == 0) {
			return false;
		}

		return true;
	}

	@Override
	protected GlyphOutline getGlyph(int glyphIndex, boolean substitute) throws Exception {
		GeneralPath path = new GeneralPath();
		// The scale by unitsPerEm offsets renderSimpleGlyph's division of each coordinate by
		// unitsPerEm, so the path ends in font units.
		renderGlyph(glyphIndex, new AffineTransform(unitsPerEm, 0.0, 0.0, unitsPerEm, 0.0, 0.0), path);
		// renderGlyph has already loaded loca, so glyphEntries is set here; success reflects only
		// whether the index is in the loca range.
		boolean success = glyphIndex >= 0 && glyphIndex < glyphEntries.size();
		return new GlyphOutline(path, getGlyphOffset(glyphIndex), success);
	}

	/*
	 * Returns the raw glyf data of a glyph, or null if it has none.
	 */
	private byte[] readGlyphData(int glyphId) throws IOException, PDFException {
		if (glyphEntries == null) {
			readLocaTable(locaOffset, locaLength);
		}
		byte[] glyphData;

		if (glyphId >= glyphEntries.size()) {
			return null;
		}

		TableRecord glyphEntry = glyphEntries.get(glyphId);

		if (glyphEntry.length == 0) {
			return null;
		}

		glyphData = new byte[glyphEntry.length];

		// E.g. an entry with offset 32 and length 60 reads 60 bytes starting 32 bytes into glyf.
		int offset = glyfOffset + glyphEntry.offset;

		reader.readAt(offset, glyphData);

		return glyphData;
	}

	/*
	 * Reads the loca table, which maps glyph indices to their offsets in the glyf table, and derives each glyph's
	 * data length.
	 */
	private void readLocaTable(int offset, int length) throws IOException {
		// loca holds numGlyphs + 1 entries; the extra one marks where the last glyph's data ends.
		int glyphCount = numGlyphs + 1;

		if (glyphCount == -1) {
			if (indexToLocFormat != 0) {
				glyphCount = length / 4;
			} else {
				glyphCount = length / 2;
			}
		}

		byte[] locaData = new byte[length];
		reader.readAt(offset, locaData);

		glyphEntries = new Vector<TableRecord>();
		// glyphs holds the same record objects as glyphEntries, so lengths set on the sorted copy
		// show up in glyphEntries by glyph id.
		Vector<TableRecord> glyphs = new Vector<TableRecord>();
		for (int i = 0; i < glyphCount; i++) {
			TableRecord glyph = new TableRecord();

			// Long entries take four bytes each and short ones two, e.g. a stored short value of
			// 16 means offset 32.
			if (indexToLocFormat != 0) {
				glyph.offset = (int) getUInt32(locaData, i * 4);
			} else {
				// the short format stores the offset divided by 2
				glyph.offset = getUInt16(locaData, i * 2) * 2;
			}

			glyphEntries.add(glyph);
			glyphs.add(glyph);
		}

		// Each length is the gap to the next record in sorted order, e.g. offsets 0, 40, 40, 100
		// give lengths 40, 0, 60; equal offsets mark empty glyphs, and the last record in sorted
		// order gets no length from the loop.
		Collections.sort(glyphs);

		for (int i = 0; i < glyphCount - 1; i++) {
			TableRecord glyphEntry = glyphs.get(i);
			glyphEntry.length = glyphs.get(i + 1).offset - glyphEntry.offset;
		}
	}

	/*
	 * Appends the outline of a glyph to the given path. Returns a negative value on error.
	 */
	protected int renderGlyph(int gid, AffineTransform at, GeneralPath gp) throws IOException, PDFException {
		// A fresh set per top-level call, so cycle tracking never carries over between glyphs.
		return renderGlyph(gid, at, gp, new HashSet<Integer>());
	}

	/*
	 * Appends the outline of a glyph to the given path, tracking the compound glyphs currently being rendered so that
	 * a component referring back to one of them is reported as an error.
	 */
	private int renderGlyph(int gid, AffineTransform at, GeneralPath gp, Set<Integer> activeGlyphs)
			throws IOException, PDFException {
		// readGlyphData gives null for an index past loca or a zero-length entry, which is
		// rendered as an empty glyph rather than an error.
		byte[] glyphData = readGlyphData(gid);
		if (glyphData == null || glyphData.length == 0) {
			// glyph without any contours
			return 0;
		}

		// number of contours; -1 denotes a compound glyph
		short ncontours = getInt16(glyphData, 0);
		if (ncontours >= 0) {
			return renderSimpleGlyph(glyphData, at, gp, gid);
		} else if (ncontours == -1) {
			// Set.add returns false when gid is already being rendered, meaning it was reached
			// again through its own components.
			if (!activeGlyphs.add(Integer.valueOf(gid))) {
				// a component refers back to a glyph that contains it
				return -1;
			}
			// list of components
			long flags = 0;
			// Components start after the 10-byte header of contour count and bounding box. Each
			// has a 2-byte flags word and a 2-byte glyph index, then arguments and an optional
			// scale whose sizes the flags decide, so startingIndex must advance exactly as each
			// flag demands.
			int startingIndex = 10;
			int nextComponentGlyphID;
			do {
				flags = getUInt16(glyphData, startingIndex);

				nextComponentGlyphID = getUInt16(glyphData, startingIndex + 2);

				startingIndex += 4;

				double xScale = 1;
				double xScaleToY = 0;
				double yScaleToX = 0;
				double yScale = 1;

				double xTrans = 0d;
				double yTrans = 0d;

				AffineTransform newTx = new AffineTransform(at);

				if ((flags & FLAG_ARGS_ARE_XY_VALUES) != 0) {
					if ((flags & FLAG_ARG_1_AND_2_ARE_WORDS) != 0) {
						xTrans = getInt16(glyphData, startingIndex);
						yTrans = getInt16(glyphData, startingIndex + 2);
						startingIndex += 4;
					} else {
						// Byte arguments are read as signed Java bytes, ranging from -128 to 127.
						xTrans = glyphData[startingIndex];
						yTrans = glyphData[startingIndex + 1];
						startingIndex += 2;
					}
				} else {
					// point-matching arguments are skipped
					startingIndex += 2;
				}

				if ((flags & FLAG_WE_HAVE_A_SCALE) != 0) {
					// E.g. a stored 0x2000 gives a uniform scale of 0.5.
					xScale = readF2Dot14(glyphData, startingIndex);
					yScale = xScale;
					startingIndex += 2;
				} else if ((flags & FLAG_WE_HAVE_AN_X_AND_Y_SCALE) != 0) {
					xScale = readF2Dot14(glyphData, startingIndex);
					yScale = readF2Dot14(glyphData, startingIndex + 2);
					startingIndex += 4;
				} else if ((flags & FLAG_WE_HAVE_A_TWO_BY_TWO) != 0) {
					xScale = readF2Dot14(glyphData, startingIndex);
					xScaleToY = readF2Dot14(glyphData, startingIndex + 2);
					yScaleToX = readF2Dot14(glyphData, startingIndex + 4);
					yScale = readF2Dot14(glyphData, startingIndex + 6);
					startingIndex += 8;
				}

				// concatenate makes a point pass through the parent transform first and then
				// through this component matrix; at top level the parent is the unitsPerEm scale.
				AffineTransform mtx = new AffineTransform(xScale, xScaleToY, yScaleToX, yScale, xTrans, yTrans);
				mtx.concatenate(newTx);
				// The first negative result aborts the whole compound and is passed up unchanged.
				int retval = renderGlyph(nextComponentGlyphID, mtx, gp, activeGlyphs);
				if (retval < 0) {
					return retval;
				}

			} while ((flags & FLAG_MORE_COMPONENTS) != 0);
			// Removing gid after its components lets the same glyph appear in sibling components;
			// only a real cycle is rejected.
			activeGlyphs.remove(Integer.valueOf(gid));
		} else {
			// fewer than -1 contours is an error
			return -1;
		}
		return 0;
	}

	private double readF2Dot14(byte[] data, int offset) {
		// A signed 16-bit value over 16384, e.g. 0x4000 gives 1.0 and 0xC000 gives -1.0.
		return getInt16(data, offset) / (16384d);
	}

	/*
	 * Appends the contours of a simple (non-compound) glyph to the given path.
	 */
	private int renderSimpleGlyph(byte[] gdata, AffineTransform at, GeneralPath gp, int gid) {
		// The end points of the contours start at byte 10, right after the contour count and
		// bounding box.
		int tag = 10;

		// Data holding only the header yields no outline.
		if (gdata.length <= tag) {
			return 0;
		}

		short ncontours = getInt16(gdata, 0);
		if (ncontours == 0) {
			return 0;
		}

		short minX = getInt16(gdata, 2);

		// the last contour end point gives the number of points
		int npts = getUInt16(gdata, tag + (ncontours - 1) * 2) + 1;

		// a very large point count indicates a mis-read glyph
		if (npts > 0xFFF) {
			return 0;
		}

		// instructions are skipped
		int instructionsLengthPos = tag + ncontours * 2;
		// The instruction length follows the end points and the flags follow the instructions,
		// e.g. with 2 contours the end points take bytes 10 to 13, the length sits at 14 and the
		// flags start at 16 plus that length.
		int flagPos = instructionsLengthPos + 2 + getUInt16(gdata, instructionsLengthPos);

		// first pass over the flags: find the end of the flags and the size of the x-coordinate data
		int remaining = npts;
		// Starts at one byte per point and corrects per run: two-byte coordinates add one,
		// repeated ones remove one, e.g. three points with short, long and repeated x need 3 + 1 -
		// 1 = 3 bytes.
		int xDataLength = npts;
		int pos = flagPos;
		while (remaining > 0) {
			byte flag = gdata[pos++];
			// With the repeat bit set, the next byte counts extra uses of the flag, e.g. 4 means
			// the flag covers 5 points.
			int repeats = (flag & FLAG_REPEAT) == 0 ? 1 : (gdata[pos++] & 0xff) + 1;
			remaining -= repeats;
			if ((flag & FLAG_X_SHORT) == 0) {
				if ((flag & FLAG_X_SAME) != 0) {
					xDataLength -= repeats;
					continue;
				}
				xDataLength += repeats;
			}
		}

		// The first pass ended at the end of the flags, where the x data begins; the y data
		// follows it.
		int xPos = pos;
		int yPos = xPos + xDataLength;
		int pointIndex = 0;
		byte currentFlag = 0;
		int repeatCount = 0;

		// Shifts the outline by the left side bearing minus xMin, in em units; this changes the
		// transform passed in, which callers in this class always create fresh.
		at.translate((float) (getLeftSideBearing(gid) - minX) / unitsPerEm, 0.0);

		Point2D.Float point = new Point2D.Float(0.0F, 0.0F);
		// The starting point is the image of the origin, i.e. the transform's translation.
		at.transform(point, point);
		Point2D.Float delta = new Point2D.Float(0.0F, 0.0F);

		// first off-curve point of a contour that starts with a control point
		float firstX = 0.0F;
		float firstY = 0.0F;
		// start point of the current contour
		float startX = 0.0F;
		float startY = 0.0F;
		// last control point
		float prevX = 0.0F;
		float prevY = 0.0F;

		for (int contour = 0; contour < ncontours; contour++) {
			boolean contourStarted = false;
			boolean startedByControlPoint = false;
			boolean lastControlPoint = false;

			int endPoint = getUInt16(gdata, tag + contour * 2);
			int contourPoints = endPoint - pointIndex + 1;

			for (; pointIndex <= endPoint; pointIndex++) {
				if (repeatCount == 0) {
					// Flags are reread here through flagPos, independently of the first pass, in
					// step with the coordinates.
					currentFlag = gdata[flagPos++];
					repeatCount = (currentFlag & FLAG_REPEAT) == 0 ? 1 : (gdata[flagPos++] & 0xff) + 1;
				}

				if ((currentFlag & FLAG_X_SHORT) != 0) {
					delta.x = (float) ((currentFlag & FLAG_X_POSITIVE) == 0 ? -(gdata[xPos++] & 0xff)
							: gdata[xPos++] & 0xff) / unitsPerEm;
				} else if ((currentFlag & FLAG_X_SAME) == 0) {
					delta.x = (float) getInt16(gdata, xPos) / unitsPerEm;
					xPos += 2;
				} else {
					delta.x = 0.0F;
				}

				if ((currentFlag & FLAG_Y_SHORT) != 0) {
					delta.y = (float) ((currentFlag & FLAG_Y_POSITIVE) == 0 ? -(gdata[yPos++] & 0xff)
							: gdata[yPos++] & 0xff) / unitsPerEm;
				} else if ((currentFlag & FLAG_Y_SAME) == 0) {
					delta.y = (float) getInt16(gdata, yPos) / unitsPerEm;
					yPos += 2;
				} else {
					delta.y = 0.0F;
				}

				// coordinates are relative to the previous point
				at.transform(delta, delta);
				// Transforming delta also adds the translation, so subtracting it keeps only the
				// linear part for the relative step while point accumulates the absolute position.
				point.x = (float) (point.x + (delta.x - at.getTranslateX()));
				point.y = (float) (point.y + (delta.y - at.getTranslateY()));

				boolean onCurve = (currentFlag & FLAG_ON_CURVE) != 0;

				// A contour opens at its first on-curve point, or at the midpoint of two leading
				// control points; a single leading control point is saved in firstX and firstY for
				// closing.
				if (!contourStarted) {
					if (onCurve) {
						gp.moveTo(point.x, point.y);
						startX = point.x;
						startY = point.y;
						contourStarted = true;
					} else if (!startedByControlPoint) {
						firstX = prevX = point.x;
						firstY = prevY = point.y;
						startedByControlPoint = true;
					} else {
						// two control points in a row: start at the implied midpoint
						float newX = (prevX + point.x) / 2.0F;
						float newY = (prevY + point.y) / 2.0F;
						gp.moveTo(newX, newY);
						prevX = point.x;
						prevY = point.y;
						startX = newX;
						startY = newY;
						contourStarted = true;
						lastControlPoint = true;
					}
				} else if (onCurve) {
					if (lastControlPoint) {
						gp.quadTo(prevX, prevY, point.x, point.y);
						lastControlPoint = false;
					} else {
						gp.lineTo(point.x, point.y);
					}
				} else if (!lastControlPoint) {
					prevX = point.x;
					prevY = point.y;
					lastControlPoint = true;
				} else {
					// Two control points in a row imply an on-curve midpoint, e.g. controls at (0,
					// 0) and (10, 20) give an end point of (5, 10).
					gp.quadTo(prevX, prevY, (prevX + point.x) / 2.0F, (prevY + point.y) / 2.0F);
					prevX = point.x;
					prevY = point.y;
				}

				repeatCount--;
			}

			// close the contour back to its start point
			if (contourPoints > 1) {
				// A contour that began on a control point closes through that saved point, first
				// passing the midpoint with a pending control point; otherwise a pending control
				// point bends the closing segment into a curve.
				if (startedByControlPoint) {
					if (lastControlPoint) {
						gp.quadTo(prevX, prevY, (prevX + firstX) / 2.0F, (prevY + firstY) / 2.0F);
						gp.quadTo(firstX, firstY, startX, startY);
					} else if (gp.getCurrentPoint() != null) {
						gp.quadTo(firstX, firstY, startX, startY);
					}
				} else if (lastControlPoint) {
					gp.quadTo(prevX, prevY, startX, startY);
				}
				if (gp.getCurrentPoint() != null) {
					gp.closePath();
				}
			}
		}
		return 0;
	}

	/*
	 * Reads the left side bearing of a glyph from the hmtx table.
	 */
	private int getLeftSideBearing(int gid) {
		if (gid < numberOfHMetrics) {
			// Full entries take 4 bytes with the advance at +0 and the bearing at +2; bearings of
			// later glyphs follow in 2-byte steps, e.g. numberOfHMetrics 3 and gid 5 read at (5 +
			// 3) * 2 = 16 = 3 * 4 + 2 * 2.
			return reader.readInt16(hmtxOffset + gid * 4 + 2);
		}
		return reader.readInt16(hmtxOffset + (gid + numberOfHMetrics) * 2);
	}

	@Override
	public FontEncoding getEncodingInfo() throws PDFException {
		// This font supplies no encoding information.
		return null;
	}
	
	/**
	 * Reads the advance width of a glyph from the hmtx table.
	 */
	protected int getGlyphOffset(int gid) throws IOException {
		// glyphs beyond the last metric use the last advance width
		if (gid >= numberOfHMetrics) {
			gid = numberOfHMetrics - 1;
		}

		if (gid < numberOfHMetrics) {
			// E.g. numberOfHMetrics 3 and gid 7 read gid 2's advance at hmtxOffset + 8.
			return reader.readUInt16(hmtxOffset + gid * 4);
		} else {
			return reader.readUInt16(hmtxOffset + (numberOfHMetrics - 1) * 4);
		}
	}

	@Override
	public Set<String> getCharSet() {
		// no character set is available for TrueType fonts
		DebugLog.log(new RuntimeException("can't get charSet from a TrueType font")); //$NON-NLS-1$
		// Logs a stack trace for the call and returns an immutable empty set.
		return Collections.emptySet();
		
	}
	
}
