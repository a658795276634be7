package com.solvalio.pdf.font.opentype;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.StreamUtil;
import com.solvalio.pdf.font.EmbeddedFont;
import com.solvalio.pdf.font.PdfFontFactory;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.encoding.MacRomanEncoding;
import com.solvalio.pdfViewer.font.FontDescriptor;
import com.solvalio.util.DebugLog;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads metrics, names and character mappings from an OpenType/TrueType font program.
 */
public class OpenTypeFont {
	private EmbeddedFont pdfFont; // Unpacked embedded font stream
	private String resourceName; // Specified path to resource
	private int faceIndex = -1; // The faceIndex specified with resource
	private Map<String, TableRecord> tableDirectory = new HashMap<String, TableRecord>(); // Table records keyed by tag
	static final byte[] TAG_TRUETYPE_VERSION = { 0, 1, 0, 0 };
	static final byte[] TAG_OTTO = { 'O', 'T', 'T', 'O' };
	static final byte[] TAG_TRUE = { 't', 'r', 'u', 'e' };
	static final byte[] TAG_TYP1 = { 't', 'y', 'p', 31 };
	static final byte[] TAG_TTCF = { 't', 't', 'c', 'f' };
	static final byte[] TAG_CMAP = { 'c', 'm', 'a', 'p' };
	static final byte[] TAG_HEAD = { 'h', 'e', 'a', 'd' };
	static final byte[] TAG_HHEA = { 'h', 'h', 'e', 'a' };
	static final byte[] TAG_HMTX = { 'h', 'm', 't', 'x' };
	static final byte[] TAG_MAXP = { 'm', 'a', 'x', 'p' };
	static final byte[] TAG_NAME = { 'n', 'a', 'm', 'e' };
	static final byte[] TAG_POST = { 'p', 'o', 's', 't' };
	static final byte[] TAG_OS2 = { 'O', 'S', '/', '2' };
	private int[][] glyphMap = null;
	private static final int FLAG_AAT = 1 << 8;
	private static final int STYLE_FLAG_ONE = 1;
	private static final int MAC_STYLE_ITALIC = 1 << 1;
	private int headFlags;
	private int unitsPerEm; // 1000 or 2048 are common values
	private Rectangle bounds; // font bounding box, scaled to 1000 units per em
	// bit 0 = bold; bit 1 = italic
	private int macStyle;
	private int hheaAscender;
	private int hheaDescender;
	private int hheaLineGap;
	private int advanceWidthMax;
	private int hMetricCount;
	// 1st index is glyphID; 2nd index 0 = advance width
	private int[][] hMetrics = null;
	private int glyphCount; // number of glyphs
	private static final int PLATFORM_UNICODE = 0;
	private static final int PLATFORM_MACINTOSH = 1;
	private static final int PLATFORM_WINDOWS = 3;
	private static final int ENCODING_ID_0 = 0;
	private static final int ENCODING_ID_1 = 1;
	private static final int ENCODING_ID_3 = 3;
	private static final int ENCODING_ID_4 = 4;
	private static final int FORMAT_0 = 0;
	private static final int FORMAT_1 = 1;
	private static final int CHAR_LINE_FEED = '\n';
	private static final int LANGUAGE_DEFAULT = 0;
	// We key map the 'name' table by these name IDs:
	private static final int NAME_ID_FAMILY = 1;
	private static final int NAME_ID_FULL_NAME = 4;
	private static final int NAME_ID_POSTSCRIPT = 6;
	private double italicAngle; // expressed in degrees counterclockwise
	private short underlinePosition; // expressed in EM units
	private short underlineThickness; // expressed in EM units
	private int fontRevision;
	private int fsSelection;
	private int fsType; // embedding permissions of the OS/2 table
	private boolean symbolCmap; // a Windows Symbol (3,0) 'cmap' subtable was seen
	private static final int STYLE_FLAG_SIMPLE = 1;
	private static final int FS_SELECTION_BOLD = 1 << 5;
	private static final int FS_SELECTION_OBLIQUE = 1 << 9;
	private short ySubscriptXSize;
	private short ySubscriptYSize;
	private short ySubscriptXOffset;
	private short ySubscriptYOffset;
	private short ySuperscriptXSize;
	private short ySuperscriptYSize;
	private short ySuperscriptXOffset;
	private short ySuperscriptYOffset;
	private short yStrikeoutSize;
	private short yStrikeoutPosition;
	private short sFamilyClass;
	private byte[] panose;
	private String vendorId;
	private short typoAscender;
	private short typoDescender;
	private short typoLineGap;
	private int xHeight;
	private int capHeight;
	private String fontType;
	private List<String> names = new LinkedList<String>(); // Lists all family & full font names
	private String familyName = "";
	private String fullName = "";
	private String postScriptName = "";
	private boolean bold;
	private boolean italic;
	private int lineHeight;
	private int ascent;
	private int descent;
	private int lineGap;
	private int maxAdvance = -1;
	private int firstAdvance = -1;
	private CharacterSet charMap = null;
	// 1st index is charCode; 2nd index = 0 char; 1 char width
	private short[][] widthTable = null;
	private static final int WIDTH_TABLE_CODE = 0;
	private static final int WIDTH_TABLE_WIDTH = 1;

	public String getResourceName() {
		return resourceName;
	}

	public int getFaceIndex() {
		return faceIndex;
	}

	/**
	 * Identifies the font's source in debug output: the PDF object reference, or the resource path
	 * and face index.
	 */
	protected String describe() {
		if (pdfFont != null)
			return String.format("PDFReference:   [%s]", pdfFont.getRef().toString());
		else
			return String.format("Java resource:  [%s](%d)", resourceName, faceIndex);
	}

	/**
	 * Loads from a PDF embedded font. Nothing is read until load() is called.
	 */
	public OpenTypeFont(EmbeddedFont pdfFont) {
		this.pdfFont = pdfFont;
	}

	/**
	 * Loads from a class-path resource. The face index selects a face in a collection.
	 */
	public OpenTypeFont(String resourceName, int faceIndex) {
		this.resourceName = resourceName;
		this.faceIndex = faceIndex;
	}

	/**
	 * Answer the font type (e.g., "TrueType", "OpenType v1 (CFF)").
	 */
	public String getFontType() {
		return fontType;
	}

	/**
	 * Returns True/False for Bold.
	 */
	public boolean isBold() {
		return bold;
	}

	/**
	 * Returns True/False for Italic.
	 */
	public boolean isItalic() {
		return italic;
	}

	/**
	 * Returns the full name, e.g. "Arial Bold Italic".
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * Returns the family name, e.g. "Arial".
	 */
	public String getFamilyName() {
		return familyName;
	}

	/**
	 * Returns the PostScript name, e.g. "Arial-Bold".
	 */
	public String getPostScriptName() {
		return postScriptName;
	}

	/**
	 * Returns a list of all known names for the font.
	 */
	public List<String> getNames() {
		return names;
	}

	/**
	 * Answer the vendor ID (OS/2 table).
	 */
	public String getVendorId() {
		return vendorId;
	}

	/**
	 * Answer the family class code (OS/2 table): the high byte is the class,
	 * the low byte the subclass.
	 */
	public short getFamilyClass() {
		return sFamilyClass;
	}

	/**
	 * Answer the PANOSE classification (array of 10 bytes) from the OS/2 table,
	 * or null if it was not loaded.
	 */
	public byte[] getPanose() {
		return panose;
	}

	/**
	 * The weight class of the font (400 regular, 700 bold): OS/2 usWeightClass, the value at
	 * offset 4 of the table, which is read into fontRevision.
	 */
	public int getFontWeight() {
		return fontRevision;
	}

	/**
	 * The embedding permissions (OS/2 fsType), 0 when the font has no OS/2 table.
	 */
	int getFsType() {
		return fsType;
	}

	/**
	 * Whether the 'cmap' table has a Windows Symbol (3,0) subtable, which symbol fonts map their
	 * codes with (F020-F0FF).
	 */
	boolean hasSymbolCmap() {
		return symbolCmap;
	}

	/**
	 * The bytes of the font program of a resource (see the resource constructor).
	 */
	protected byte[] readProgram() throws IOException {
		return StreamUtil.toByteArray(PdfFontFactory.class.getResourceAsStream(resourceName));
	}

	public int getFontRevision() {
		return fontRevision;
	}

	public double getItalicAngle() {
		return italicAngle;
	}

	public int getUnitsPerEm() {
		return unitsPerEm;
	}

	int getHheaAscender() {
		return hheaAscender;
	}

	int getHheaDescender() {
		return hheaDescender;
	}

	int getHheaLineGap() {
		return hheaLineGap;
	}

	int getTypoAscender() {
		return typoAscender;
	}

	int getTypoDescender() {
		return typoDescender;
	}

	int getTypoLineGap() {
		return typoLineGap;
	}

	public int getCapHeight() {
		return capHeight;
	}

	public int getXHeight() {
		return xHeight;
	}

	public Dimension getSubscriptSize() {
		return new Dimension(ySubscriptXSize, ySubscriptYSize);
	}

	public Dimension getSubscriptOffset() {
		return new Dimension(ySubscriptXOffset, ySubscriptYOffset);
	}

	public Dimension getSuperscriptSize() {
		return new Dimension(ySuperscriptXSize, ySuperscriptYSize);
	}

	public Dimension getSuperscriptOffset() {
		return new Dimension(ySuperscriptXOffset, ySuperscriptYOffset);
	}

	public int getAdvanceWidthMax() {
		return advanceWidthMax;
	}

	/**
	 * Answer the line height.
	 */
	public float getLineHeight() {
		return lineHeight;
	}

	/**
	 * Answer the line ascent.
	 */
	public float getAscent() {
		return ascent;
	}

	/**
	 * Answer the line descent.
	 */
	public float getDescent() {
		return descent;
	}

	/**
	 * Answer the line gap.
	 */
	public float getLineGap() {
		return lineGap;
	}

	/**
	 * Answer the strike-through size.
	 */
	public float getStrikeoutSize() {
		// The result is a fraction of the em. For example, 102 / 2048 ≈ 0.05.
		return ((float) yStrikeoutSize) / unitsPerEm;
	}

	/**
	 * Answer the strike-through position.
	 */
	public float getStrikeoutPosition() {
		return ((float) yStrikeoutPosition) / unitsPerEm;
	}

	/**
	 * Answer the underline size.
	 */
	public float getUnderlineThickness() {
		return ((float) underlineThickness) / unitsPerEm;
	}

	/**
	 * Answer the underline position.
	 */
	public float getUnderlinePosition() {
		return ((float) underlinePosition) / unitsPerEm;
	}

	/**
	 * Answer the bounding rectangle.
	 */
	public Rectangle getBounds() {
		return bounds;
	}

	/**
	 * Answer the character map.
	 */
	public CharacterSet getCharMap() {
		return charMap;
	}

	public int getFirstAdvance() {
		return firstAdvance;
	}

	public int getMaxAdvance() {
		return maxAdvance;
	}

	/**
	 * Answer the width for the specified character code.
	 */
	public int getCharWidth(int charCode) {
		if (widthTable == null) return 0;

		int begin = 0;
		int end = widthTable.length - 1;

		/*
		 * Look for char code in range. The 'width_table' remains sorted,
		 * thus can use binary searching.
		 */
		while (begin <= end) {
			// The binary search relies on widthTable being in ascending code order, which comes
			// from the order of glyphMap.
			int mid = (begin + end) / 2;
			// Codes are stored as signed shorts, so masking with 0xFFFF restores the unsigned
			// value. For example, 0xFFE0 is stored as −32.
			if (charCode == (0xffff & widthTable[mid][WIDTH_TABLE_CODE]))
				return widthTable[mid][WIDTH_TABLE_WIDTH];
			else if (charCode < (0xffff & widthTable[mid][WIDTH_TABLE_CODE]))
				end = mid - 1;
			else if (charCode > (0xffff & widthTable[mid][WIDTH_TABLE_CODE]))
				begin = mid + 1;
		}

		// Special hack for line feeds
		if (charCode == CHAR_LINE_FEED)
			return 0;

		// Codes that are not mapped get the first hmtx advance, or the largest advance when the
		// first one is zero.
		int width = getFirstAdvance();
		if (width == 0)
			width = getMaxAdvance();
		return width;
	}

	// -------------------------------------------------------------------------
	/**
	 * Loads OpenType information from the PDFReference program or a Java resource.
	 */
	public boolean load() throws PDFException, IOException {
		byte[] whole_file = (byte[]) null;
		byte[] temp_bytes;

		if (pdfFont != null) {
			try {
				PdfDictionary fontDict = pdfFont.getDict();

				// The BaseFont name is kept as fullName until a name table replaces it.
				fullName = fontDict.get("BaseFont").getStringValue();

				PdfDictionary descriptorDict = null;
				if (pdfFont.isSimple()) {
					descriptorDict = (PdfDictionary) fontDict.get("FontDescriptor");
				} else { // type0 font
					PdfArray df = (PdfArray) fontDict.get("DescendantFonts");
					// For Type 0 fonts the descriptor sits on the first descendant font.
					descriptorDict = (PdfDictionary) ((PdfDictionary) df.get(0)).get("FontDescriptor");
				}

				FontDescriptor piFontDescriptorTemp = null;
				if (descriptorDict != null)
					piFontDescriptorTemp = new FontDescriptor(descriptorDict);

				if (piFontDescriptorTemp == null)
					return false;

				PDFStream pifTemp = (PDFStream) null;
				if (piFontDescriptorTemp.getFontFile2() != null)
					pifTemp = piFontDescriptorTemp.getFontFile2();
				else if (piFontDescriptorTemp.getFontFile3() != null) {
					pifTemp = piFontDescriptorTemp.getFontFile3();
					String subType = pifTemp.get("Subtype").getStringValue();
					if ((subType == null) || (subType.isEmpty()))
						return false;

					// Only embedded OpenType font programs are loaded from FontFile3
					if (!subType.equals("OpenType"))
						return false;
				}

				if (pifTemp == null)
					return false;

				whole_file = pifTemp.getDecodedData();
			} catch (Exception ex) {
				if (DebugLog.isEnabled()) {
					System.out.printf("%s:  msg = '%s'\n", ex.getClass().getSimpleName(), ex.getMessage());
					ex.printStackTrace();
				}
			} finally {
				// This finally block runs before the font program is parsed. If the stream could
				// not be read, whole_file stays null, and the later copy throws and makes load
				// return false.
				if (charMap == null) {
					charMap = new CharacterSet((int[]) null);
				}
				glyphMap = null;
				hMetrics = null;
			}
		} else if (resourceName != null) {
			whole_file = readProgram();
		} else
			return false;

		try {
			int offset = 0;
			temp_bytes = new byte[4];
			System.arraycopy(whole_file, offset, temp_bytes, 0, temp_bytes.length);

			int number_of_tables = -1;
			byte[] tableRecords = (byte[]) null;
			if ((compareTags(temp_bytes, offset, TAG_TRUETYPE_VERSION, 0, 4) == 0)
					|| (compareTags(temp_bytes, offset, TAG_OTTO, 0, 4) == 0)
					|| (compareTags(temp_bytes, offset, TAG_TRUE, 0, 4) == 0)
					|| (compareTags(temp_bytes, offset, TAG_TYP1, 0, 4) == 0)) {
				temp_bytes = new byte[2];
				System.arraycopy(whole_file, offset + 4, temp_bytes, 0, temp_bytes.length);
				number_of_tables = readUInt16(temp_bytes, 0);
				// Each table record is 16 bytes (tag, checksum, offset, length) and the records
				// start after the 12-byte offset table.
				tableRecords = new byte[number_of_tables * 16];
				System.arraycopy(whole_file, offset + 12, tableRecords, 0, tableRecords.length);
			} else if (compareTags(temp_bytes, 0, TAG_TTCF, 0, 4) == 0) { // font collection
				temp_bytes = new byte[4];
				System.arraycopy(whole_file, offset + 8, temp_bytes, 0, temp_bytes.length);
				long num_fonts = readUInt32(temp_bytes, 0);
				// The collection header holds one 4-byte offset per face, starting at byte 12. The
				// range is checked before the copy.
				checkRange(whole_file, offset + 12, num_fonts * 4);
				byte[] offset_table = new byte[((int) num_fonts) * 4];
				System.arraycopy(whole_file, offset + 12, offset_table, 0, offset_table.length);
				long font_offset = readUInt32(offset_table, 0);
				// A face index of 0 or −1 selects the first face in the collection.
				if (faceIndex > 0)
					font_offset = readUInt32(offset_table, faceIndex * 4);
				temp_bytes = new byte[2];
				// Table records in a collection are read relative to the chosen face's offset, not
				// the file start.
				System.arraycopy(whole_file, (int) font_offset + 4, temp_bytes, 0, temp_bytes.length);
				number_of_tables = readUInt16(temp_bytes, 0);
				tableRecords = new byte[number_of_tables * 16];
				System.arraycopy(whole_file, (int) font_offset + 12, tableRecords, 0, tableRecords.length);
			}

			if (number_of_tables <= 0)
				throw new PDFException("TTFI - error reading OpenType font tables.");

			// head and maxp are counted here because later tables need unitsPerEm, glyphCount and
			// hMetricCount. hhea is parsed but not counted.
			int loaded_tables = 0;
			TableRecord tableRecord;
			// First pass: the table directory is filled, and the header tables are parsed before
			// any dependent table.
			for (int i = 0; i < number_of_tables; i++) {
				tableRecord = new TableRecord();
				tableRecord.length = readUInt32(tableRecords, i * 16 + 12);

				if (tableRecord.length != 0) {
					// Zero-length tables are left out of the directory and are never parsed.
					tableRecord.tag = new String(tableRecords, i * 16, 4, "ASCII");
					tableRecord.offset = readUInt32(tableRecords, i * 16 + 8);
					tableDirectory.put(tableRecord.tag, tableRecord);

					// Must parse head, maxp and hhea before other tables...

					// head - font header
					if (compareTags(tableRecords, i * 16, TAG_HEAD, 0, 4) == 0) {
						parseHead(whole_file, tableRecord.offset, tableRecord.length);
						loaded_tables++;

						// maxp - Maximum profile
					} else if (compareTags(tableRecords, i * 16, TAG_MAXP, 0, 4) == 0) {
						parseMaxp(whole_file, tableRecord.offset, tableRecord.length);
						loaded_tables++;

						// hhea - horizontal header
					} else if (compareTags(tableRecords, i * 16, TAG_HHEA, 0, 4) == 0) {
						parseHhea(whole_file, tableRecord.offset, tableRecord.length);
					}
				}
			}
			// Without both head and maxp, the scaling and glyph count used by the second pass
			// would be missing, so loading stops.
			if (loaded_tables != 2)
				return false;

			// This is a countdown of the five dependent tables, so the scan can stop as soon as
			// all five are parsed.
			loaded_tables = 5; // "cmap","hmtx","name","post","os/2"
			long length;
			for (int i = 0; i < number_of_tables; i++) {
				// Second pass: dependent tables, now that unitsPerEm, glyphCount and hMetricCount
				// are known.
				offset = (int) readUInt32(tableRecords, i * 16 + 8);
				length = readUInt32(tableRecords, i * 16 + 12);

				if (length == 0)
					continue;

				// cmap - character map
				if (compareTags(tableRecords, i * 16, TAG_CMAP, 0, 4) == 0) {
					parseCmap(whole_file, offset, length);
					loaded_tables--;

					// hmtx - horizontal metrics
				} else if (compareTags(tableRecords, i * 16, TAG_HMTX, 0, 4) == 0) {
					parseHmtx(whole_file, offset, length);
					loaded_tables--;

					// name
				} else if (compareTags(tableRecords, i * 16, TAG_NAME, 0, 4) == 0) {
					parseName(whole_file, offset, length);
					loaded_tables--;

					// post
				} else if (compareTags(tableRecords, i * 16, TAG_POST, 0, 4) == 0) {
					parsePost(whole_file, offset, length);
					loaded_tables--;

					// os/2
				} else if (compareTags(tableRecords, i * 16, TAG_OS2, 0, 4) == 0) {
					parseOs2(whole_file, offset, length);
					loaded_tables--;
				}

				if (loaded_tables == 0)
					break;
			}
			// This order matters: determineFontType reads fields set by the table parsers, and the
			// width table needs both glyphMap and hMetrics.
			determineFontType();
			buildCharMap();
			buildWidthTable();
			return true;
		} catch (Exception ex) {
			if (DebugLog.isEnabled()) {
				System.out.printf("%s:  msg = '%s'\n", ex.getClass().getSimpleName(), ex.getMessage());
				ex.printStackTrace();
			}
			return false;
		} finally {
			// glyphMap and hMetrics are intermediate and are dropped on every exit. charMap is
			// never left null, even when loading fails.
			if (charMap == null) {
				charMap = new CharacterSet((int[]) null);
			}
			glyphMap = null;
			hMetrics = null;
		}
	}

	/**
	 * Determines the font type.
	 */
	private void determineFontType() {
		/*
		 * Test for TrueType: Test for 'glyf' table
		 */
		if (!tableDirectory.keySet().contains("head"))
			fontType = "Bitmap SFNT";
		else if (tableDirectory.keySet().contains("glyf"))
			fontType = "TrueType";
		else if (tableDirectory.keySet().contains("CFF "))
			fontType = "OpenType v1 (CFF)";
		else if (tableDirectory.keySet().contains("CFF2"))
			fontType = "OpenType v2 (CFF2)";
		else
			if (DebugLog.isEnabled())
				System.out.printf("Could not determine font type: %s\n", describe());
		/*
		 * Report a missing 'cmap' table
		 */
		if (tableDirectory.keySet().contains("cmap") == false) {
			if (DebugLog.isEnabled())
				System.out.printf("No 'cmap' table:  %s\n", describe());
		}
		/*
		 * Test for AAT font: flag bit 8
		 */
		if ((headFlags & FLAG_AAT) == FLAG_AAT) {
			// The AAT marker is appended to whichever type was chosen above, including a null
			// type.
			final String previous = fontType;
			fontType = previous + " [AAT]";
		}
		/*
		 * Fix up bold/italic flags if OS/2 table present:
		 */
		if (tableDirectory.keySet().contains("OS/2")) {
			if ((fsSelection & FS_SELECTION_BOLD) == FS_SELECTION_BOLD)
				bold = true;
			else
				bold = false;
			if (((fsSelection & STYLE_FLAG_SIMPLE) == STYLE_FLAG_SIMPLE) || ((fsSelection & FS_SELECTION_OBLIQUE) == FS_SELECTION_OBLIQUE))
				italic = true;
			else
				italic = false;
		}
		/*
		 * Discover whether no 'OS/2' table but 'head' table present:
		 */
		else if (tableDirectory.keySet().contains("head")) {
			if ((macStyle & STYLE_FLAG_SIMPLE) == STYLE_FLAG_SIMPLE)
				bold = true;
			else
				bold = false;
			if ((macStyle & MAC_STYLE_ITALIC) == MAC_STYLE_ITALIC)
				italic = true;
			else
				italic = false;
		}
		/*
		 * Get the line (and other) measurements from the OS/2 table, or
		 * the 'hhea' table, or do basic measurements if no such tables exist:
		 */
		if (tableDirectory.keySet().contains("OS/2")) {
			ascent = Math.round(1000 * typoAscender / (float) unitsPerEm);
			descent = Math.round(1000 * typoDescender / (float) unitsPerEm);
			lineGap = Math.round(1000 * typoLineGap / (float) unitsPerEm);
		} else if (tableDirectory.keySet().contains("hhea")) {
			ascent = Math.round(1000 * hheaAscender / (float) unitsPerEm);
			descent = Math.round(1000 * hheaDescender / (float) unitsPerEm);
			lineGap = Math.round(1000 * hheaLineGap / (float) unitsPerEm);
		} else {
			ascent = (int) Math.round(bounds.getMaxY());
			descent = (int) Math.round(bounds.getMinY());
			lineGap = 0;
		}
		// The descent is negative in the font data, so it is added as an absolute value. For
		// example, 905 + 212 + 33 = 1150.
		lineHeight = ascent + Math.abs(descent) + lineGap;

		// Fall back to the ascent when no cap height is known
		if (capHeight == 0) {
			capHeight = ascent;
		}
	}

	private boolean buildCharMap() {
		if (glyphMap == null)
			return false;
		int[] codes = new int[glyphMap.length];
		for (int i = 0; i < glyphMap.length; i++)
			codes[i] = glyphMap[i][0];
		charMap = new CharacterSet(codes);
		return true;
	}

	private boolean buildWidthTable() {
		if (glyphMap == null) {
			return false;
		}
		if (hMetrics == null) {
			return false;
		}

		// Initialize sized to count of characters.
		widthTable = new short[glyphMap.length][2];

		/*
		 * Here the 'glyph_map' maps the character index (e.g., Unicode
		 * value) to the glyph index (which is the index into the other
		 * glyph tables). Now we fill the 'width_table' with the character
		 * widths using the glyph index to locate the hmetric:
		 */
		for (int i = 0; i < glyphMap.length; i++) {
			// The code is truncated to 16 bits. getCharWidth undoes the sign with a 0xFFFF mask.
			widthTable[i][WIDTH_TABLE_CODE] = (short) glyphMap[i][0];
			final int glyphIdx = glyphMap[i][1];
			// Make sure the glyph_index isn't beyond the h-metrics table:
			if ((hMetrics.length > glyphIdx)) {
				widthTable[i][WIDTH_TABLE_WIDTH] = (short) hMetrics[glyphIdx][0];
			} else {
				widthTable[i][WIDTH_TABLE_WIDTH] = (short) getFirstAdvance();
			}
		}
		return true;
	}

	// -------------------------------------------------------------------------
	/**
	 * Parses 'head' table for font 'Flags', 'unitsPerEm', and 'bounds' information.
	 */
	private void parseHead(byte[] whole_file, long offset, long length) throws IOException {
		checkRange(whole_file, offset, length);
		byte[] head_table = new byte[(int) length];
		System.arraycopy(whole_file, (int) offset, head_table, 0, head_table.length);
		headFlags = readUInt16(head_table, 16);
		// unitsPerEm is the divisor for every later scaling, so head must be parsed before hmtx
		// and OS/2.
		unitsPerEm = readUInt16(head_table, 18);
		macStyle = readUInt16(head_table, 44);

		// Bounds are scaled to 1000 units per em. With 2048 units, −1000 becomes round(−488.28) =
		// −488.
		final int xMin = Math.round(1000 * readInt16(head_table, 36) / (float) unitsPerEm);
		final int yMin = Math.round(1000 * readInt16(head_table, 38) / (float) unitsPerEm);
		final int xMax = Math.round(1000 * readInt16(head_table, 40) / (float) unitsPerEm);
		final int yMax = Math.round(1000 * readInt16(head_table, 42) / (float) unitsPerEm);

		bounds = new Rectangle(xMin, yMin, xMax - xMin, yMax - yMin);
	}

	/**
	 * Parses 'hhea' table for ascender, descender, and advance width max information.
	 */
	private void parseHhea(byte[] whole_file, long offset, long length) throws IOException {
		checkRange(whole_file, offset, length);
		byte[] hhea_table = new byte[(int) length];
		System.arraycopy(whole_file, (int) offset, hhea_table, 0, hhea_table.length);
		hheaAscender = readInt16(hhea_table, 4);
		hheaDescender = readInt16(hhea_table, 6);
		hheaLineGap = readInt16(hhea_table, 8);
		advanceWidthMax = readUInt16(hhea_table, 10);
		// The number of full hmtx entries is at byte 34 of hhea. The remaining glyphs share the
		// last advance.
		hMetricCount = readUInt16(hhea_table, 34);
	}

	/**
	 * Parses the 'hmtx' horizontal metrics (e.g., advance width and left side bearing) for each glyph.
	 */
	private void parseHmtx(byte[] whole_file, long offset, long length) throws IOException {
		checkRange(whole_file, offset, length);
		byte[] hmtx_table = new byte[(int) length];
		System.arraycopy(whole_file, (int) offset, hmtx_table, 0, hmtx_table.length);
		// Starting below any real width means the first advance read always becomes the maximum.
		maxAdvance = -1; // -1 to make sure 1st entry determines max advance width.
		int advance_width = 0;
		// Assume glyphCount > hMetricCount
		hMetrics = new int[this.glyphCount][1];
		for (int i = 0; i < hMetricCount; i++) {
			// Each hmtx entry is 4 bytes (advance, then side bearing). Advances are scaled to 1000
			// units per em, so 1229 at 2048 units per em becomes 600.
			advance_width = Math.round(1000 * readUInt16(hmtx_table, i * 4) / (float) unitsPerEm);
			if (i == 0)
				firstAdvance = advance_width;
			if (advance_width > maxAdvance)
				maxAdvance = advance_width;
			hMetrics[i][0] = advance_width;
		}
		/*
		 * Use the last arrays' advance_width, since those glyphs don't have advance_widths in the 'hmtx' table.
		 */
		final int number_of_left_side_bearings = glyphCount - hMetricCount;
		for (int i = 0; i < number_of_left_side_bearings; i++)
			hMetrics[hMetricCount + i][0] = advance_width;
	}

	/**
	 * Parses the 'maxp' maximum profile looking for the number of glyphs in the font.
	 */
	private void parseMaxp(byte[] whole_file, long offset, long length) throws IOException {
		byte[] maxp_number_of_glyphs = new byte[2];
		// Read number of glyphs which maxp has offset +4.
		System.arraycopy(whole_file, (int) (offset + 4), maxp_number_of_glyphs, 0, maxp_number_of_glyphs.length);
		// The glyph count is the 16-bit value at byte 4 of maxp. It sizes hMetrics.
		this.glyphCount = readUInt16(maxp_number_of_glyphs, 0);
	}

	/**
	 * Parses the 'name' table looking for the font's full and family names.
	 */
	private void parseName(byte[] whole_file, long offset, long length) throws IOException {
		checkRange(whole_file, offset, length);
		byte[] name_table = new byte[(int) length];
		System.arraycopy(whole_file, (int) offset, name_table, 0, name_table.length);

		if (readUInt16(name_table, 0) == 1)
			System.out.println("HOLE - TTFI, 'name' table with format = 1");

		final int count = readUInt16(name_table, 2); // name table records
		final int storageOffset = readUInt16(name_table, 4);
		int platformId;
		int encodingId;
		int nameId;
		int languageId;
		int nameLength;
		int stringOffset;
		int charSetType;
		String value = "";

		// Hash table uses name ID as key:
		Map<Integer, String> nameMap = new HashMap<Integer, String>();
		// Pre-seeding the map means only these three name IDs are decoded. A name ID that is never
		// found stays "".
		nameMap.put(new Integer(NAME_ID_FAMILY), "");
		nameMap.put(new Integer(NAME_ID_FULL_NAME), "");
		nameMap.put(new Integer(NAME_ID_POSTSCRIPT), "");
		// Look through all the names:
		for (int i = 0; i < count; i++) {
			// Name records are 12 bytes each, starting at byte 6. Fields are platform, encoding,
			// language, name ID, length and offset.
			nameId = readUInt16(name_table, 6 + i * 12 + 6);
			// Is this a name we are interested in?
			if (!nameMap.containsKey(new Integer(nameId)))
				continue;
			/*
			 * First column is 'platform id' and second column is 'specific
			 * encoding id' with the third column being the 'language id':
			 */
			platformId = readUInt16(name_table, 6 + i * 12);
			encodingId = readUInt16(name_table, 6 + i * 12 + 2);
			/*
			 * Check known platform & encoding id combinations, and set flag to
			 * character set specification which varies for each:
			 */
			charSetType = 0;
			if ((platformId == 3) && (encodingId == 1)) {
				charSetType = FORMAT_1; // UTF-16 or UCS-2 encoding
			} else if ((platformId == 3) && (encodingId == 0)) {
				charSetType = FORMAT_1; // Symbol
			} else if (platformId == 0) {
				if (encodingId == 0) {
					charSetType = FORMAT_1;
				} else if (encodingId == 1) {
					charSetType = FORMAT_1;
				} else if (encodingId == 3) {
					charSetType = FORMAT_1;
				}
			} else if ((platformId == 1) && (encodingId == 0)) {
				charSetType = 2; // Mac Roman (Apple Roman) - aka a extended ASCII
			}
			nameLength = readUInt16(name_table, 6 + i * 12 + 8);
			// String offsets are relative to the storage area, whose start comes from the table
			// header.
			stringOffset = storageOffset + readUInt16(name_table, 6 + i * 12 + 10);
			/*
			 * Now decode the name string based on the encoding:
			 */
			switch (charSetType) {
				/*
				 * UTF-16BE or UCS-2 (big-endian byte pairs)
				 */
				case FORMAT_1:
					// Two-byte names are decoded big-endian, with one UTF-16 unit per pair. An odd
					// trailing byte is ignored.
					final int no_of_chars = nameLength / 2;
					final char[] unicodes = new char[no_of_chars];
					for (int j = 0; j < no_of_chars; j++)
						unicodes[j] = (char) ((name_table[stringOffset + j * 2] & 0xff) * 0x100
								+ (name_table[stringOffset + j * 2 + 1] & 0xff));
					value = new String(unicodes);
					languageId = readUInt16(name_table, 6 + i * 12 + 4);
					// Only Unicode-platform names and US English Windows names replace the stored
					// value. All decoded names still go into the names list.
					if (((platformId == 3) && (languageId == 0x0409)) || (platformId == 0)) {
						// Keep Unicode platform names and US English Windows names
						nameMap.put(new Integer(nameId), value);
					}
					// Add all names to unique name list
					if (!names.contains(value))
						names.add(value);
					break;
				/*
				 * Mac Roman (Apple Roman) - aka a extended ASCII:
				 */
				case 2:
					value = "";
					MacRomanEncoding decoder = MacRomanEncoding.getInstance();
					for (int j = 0; j < nameLength; j++) {
						value += decoder.mapByte(name_table[stringOffset + j]);
					}
					languageId = readUInt16(name_table, 6 + i * 12 + 4);
					// Mac Roman names replace the stored value only for the default language.
					if (languageId == LANGUAGE_DEFAULT) {
						nameMap.put(new Integer(nameId), value);
					}
					// Add all names to unique name list:
					if (!names.contains(value))
						names.add(value);
			}
		}
		familyName = nameMap.get(new Integer(NAME_ID_FAMILY));
		fullName = nameMap.get(new Integer(NAME_ID_FULL_NAME));
		postScriptName = nameMap.get(new Integer(NAME_ID_POSTSCRIPT));
		if (postScriptName == null)
			postScriptName = fullName;
	}

	/**
	 * Parses the 'post' table that contains italic angle, underline position, and underline thickness information.
	 */
	private void parsePost(byte[] whole_file, long offset, long length) throws IOException {
		checkRange(whole_file, offset, length);
		byte[] post_table = new byte[(int) length];
		System.arraycopy(whole_file, (int) offset, post_table, 0, post_table.length);
		// The integer part is at byte 4 and the fractional part at byte 6.
		italicAngle = readFixed(post_table, 4);
		underlinePosition = readInt16(post_table, 8);
		underlineThickness = readInt16(post_table, 10);
	}

	/**
	 * Parses the 'os2' table for sub/super script measurements, family class, panose, fontRevision, fsSelection, typo
	 * ascender, typo descender, xHeight, and capHeight measurements.
	 */
	private void parseOs2(byte[] whole_file, long offset, long length) throws IOException {
		checkRange(whole_file, offset, length);
		byte[] os2_table = new byte[(int) length];
		System.arraycopy(whole_file, (int) offset, os2_table, 0, os2_table.length);

		int version = readUInt16(os2_table, 0); // 2 bytes

		fontRevision = readUInt16(os2_table, 4);
		fsType = readUInt16(os2_table, 8);

		ySubscriptXSize = readInt16(os2_table, 10);
		ySubscriptYSize = readInt16(os2_table, 12);
		ySubscriptXOffset = readInt16(os2_table, 14); // or subscript_x_offset
		ySubscriptYOffset = readInt16(os2_table, 16); // or subscript_y_offset
		ySuperscriptXSize = readInt16(os2_table, 18);
		ySuperscriptYSize = readInt16(os2_table, 20);
		ySuperscriptXOffset = readInt16(os2_table, 22);
		ySuperscriptYOffset = readInt16(os2_table, 24);
		yStrikeoutSize = readInt16(os2_table, 26);
		yStrikeoutPosition = readInt16(os2_table, 28);
		sFamilyClass = readInt16(os2_table, 30);

		panose = new byte[10];
		for (int i = 0; i < 10; i++)
			panose[i] = os2_table[32 + i];
		vendorId = "";
		for (int i = 0; i < 4; i++)
			vendorId += (char) (os2_table[58 + i] & 0xff);
		fsSelection = readUInt16(os2_table, 62);
		typoAscender = readInt16(os2_table, 68);
		typoDescender = readInt16(os2_table, 70);
		typoLineGap = readInt16(os2_table, 72);
		/*
		 * XHeight and capHeight were introduced in version 2 of the table.
		 */
		if (version >= 2) {
			xHeight = Math.round(1000 * readInt16(os2_table, 86) / (float) unitsPerEm);
			capHeight = Math.round(1000 * readInt16(os2_table, 88) / (float) unitsPerEm);
		} else {
			xHeight = 0;
			capHeight = 0;
		}
	}

	/**
	 * Parses the 'cmap' character to glyph map for unicode encoded true type fonts.
	 */
	private void parseCmap(byte[] whole_file, long offset, long length) throws IOException {
		byte[] cmap_length = new byte[2];
		// Read the number of subtables (cmap has offset 2):
		System.arraycopy(whole_file, (int) offset + 2, cmap_length, 0, cmap_length.length);
		int count = readUInt16(cmap_length, 0);

		byte[] cmap_subtable = new byte[8 * count];
		// Read the cmap subtables starting at offset 4:
		System.arraycopy(whole_file, (int) offset + 4, cmap_subtable, 0, cmap_subtable.length);

		final Set supportedFormats = CmapSupport.getSupportedFormats(); // Formats can be supported
		final Set fallbackFormats = CmapSupport.getFallbackFormats(); // Formats can be fallbacks
		int platformId;
		int encodingId;
		int format = -1;
		long subTableOffsetUC = -1; // "UC" == unicode
		long subTableOffsetFB = -1; // "FB" = fallback
		int fallbackFormat = -1;
		String encodings = "";
		for (int i = 0; i < count; i++) {
			platformId = readUInt16(cmap_subtable, i * 8 + 0);
			encodingId = readUInt16(cmap_subtable, i * 8 + 2);
			long subTableOffset = readUInt32(cmap_subtable, i * 8 + 4);
			if (platformId == PLATFORM_WINDOWS && encodingId == ENCODING_ID_0)
				symbolCmap = true;
			/*
			 * Check for known Unicode platform/encoding combinations:
			 */
			boolean known = false;
			if ((platformId == PLATFORM_WINDOWS) && (encodingId == ENCODING_ID_1)) {
				known = true;
			} else if ((platformId == PLATFORM_WINDOWS) && (encodingId == 10)) {
				known = true;
			} else if ((platformId == PLATFORM_UNICODE) && (encodingId == ENCODING_ID_0)) {
				known = true;
			} else if ((platformId == PLATFORM_UNICODE) && (encodingId == ENCODING_ID_1)) {
				known = true;
			} else if ((platformId == PLATFORM_UNICODE) && (encodingId == ENCODING_ID_3)) {
				known = true;
			} else if ((platformId == PLATFORM_UNICODE) && (encodingId == ENCODING_ID_4)) {
				known = true;
			}
			/*
			 * Get the format and don't process subtables that aren't supported:
			 */
			byte[] cmap_id = new byte[2];
			System.arraycopy(whole_file, (int) (offset + subTableOffset), cmap_id, 0, cmap_id.length);
			format = readUInt16(cmap_id, 0);
			/*
			 * If not a supported subtable, see if it's a fallback format:
			 */
			if ((subTableOffsetFB == -1) && (fallbackFormats.contains(format))) {
				subTableOffsetFB = subTableOffset;
				fallbackFormat = format;
			}
			// A subtable is chosen only when its platform/encoding pair is a known Unicode pair
			// and its format is supported. The first such subtable wins.
			if (!known) {
				encodings += String.format("[%d, %d] (fmt %d)  ", platformId, encodingId, format);
				continue;
			}
			
			if (!supportedFormats.contains(new Integer(format))) {
				encodings += String.format("[%d, %d] (fmt %d)  ", platformId, encodingId, format);
				continue;
			}
			subTableOffsetUC = subTableOffset;
			break;
		}
		/*
		 * Here subTableOffsetUC is either -1 or points to a unicode
		 * subtable; likewise subTableOffsetFB is either -1 or points
		 * to a fallback format:
		 */
		if (subTableOffsetUC == -1) {
			if (subTableOffsetFB == -1) {
				subTableOffsetUC = -2;
				if (DebugLog.isEnabled())
					System.out.printf("'cmap' - no supported subtables (ttfi) - encodings are:  %s : %s\n", describe(), encodings);
				return;
			} else {
				subTableOffsetUC = subTableOffsetFB;
				format = fallbackFormat;
			}
		}
		switch (format) {
			case ENCODING_ID_4:
				parseCmapFormat4(whole_file, offset + subTableOffsetUC);
				break;
			case 6:
				parseCmapFormat6(whole_file, offset + subTableOffsetUC);
				break;
			case 12:
			case 13:
				parseCmapFormat12(whole_file, offset + subTableOffsetUC);
				break;
			case 0:
			case 2:
			case 8:
			case 10:
			case 14:
				if (DebugLog.isEnabled())
					System.out.printf("HOLE - Unsupported (known) 'cmap' subtable format: %d in %s\n", format, describe());
				break;
			default:
				if (DebugLog.isEnabled())
					System.out.printf("HOLE - Unsupported (unknown) 'cmap' subtable format: %d in %s\n", format, describe());
		}
	}

	/**
	 * Parses format 4 'cmap' sub-tables.
	 */
	private void parseCmapFormat4(byte[] whole_file, long offset) throws IOException {
		int mapping_size = 0;
		byte[] format4_table = new byte[14];
		System.arraycopy(whole_file, (int) offset, format4_table, 0, format4_table.length);
		// The format 4 header is 14 bytes. The per-segment arrays begin right after it.
		int position = (int) offset + format4_table.length;
		int length = readUInt16(format4_table, 2);
		// twice the seg count:
		final int segment_count_x2 = readUInt16(format4_table, 6);
		// The end codes:
		byte[] end_codes = new byte[segment_count_x2];
		System.arraycopy(whole_file, position, end_codes, 0, end_codes.length);
		position += end_codes.length;
		// Two bytes of padding:
		byte[] reserved_pad = new byte[2];
		System.arraycopy(whole_file, position, reserved_pad, 0, reserved_pad.length);
		position += reserved_pad.length;
		// The start codes:
		byte[] start_codes = new byte[segment_count_x2];
		System.arraycopy(whole_file, position, start_codes, 0, start_codes.length);
		position += start_codes.length;
		// The id deltas (read as signed values below):
		byte[] idDeltas = new byte[segment_count_x2];
		System.arraycopy(whole_file, position, idDeltas, 0, idDeltas.length);
		position += idDeltas.length;
		// Offsets are kept relative to the subtable start, matching how idRangeOffset values are
		// defined.
		final long idRangeOffsetsOffset = position - offset;
		byte[] idRangeOffsets = new byte[segment_count_x2];
		System.arraycopy(whole_file, position, idRangeOffsets, 0, idRangeOffsets.length);
		position += idRangeOffsets.length;
		// The glyph ID array which size we don't know but can calculate:
		final long glyphIdArrayOffset = position - offset;
		// The glyph ID array fills whatever is left of the subtable's declared length after the
		// fixed arrays.
		final int glyphIdArrayLength = length - (int) glyphIdArrayOffset;
		byte[] glyphIdArray = new byte[glyphIdArrayLength];
		if (glyphIdArrayLength > 0) {
			System.arraycopy(whole_file, position, glyphIdArray, 0, glyphIdArray.length);
			position += glyphIdArray.length;
		}
		/*
		 * Now using the ranges of end code and start code, we can fill the glyph map:
		 */
		for (int i = 0; i < (segment_count_x2 / 2); i++) {
			final int SC;
			final int EC;
			// The start code of the segment:
			SC = readUInt16(start_codes, i * 2);
			// In specification, don't know what non-existing unicode characters are assigned, or unassigned in general:
			if (SC > 0xffff)
				continue;

			EC = readUInt16(end_codes, i * 2);
			// The end code or the last code in the range:
			if (EC == 0xffff)
				break;
			// Force endings codes > max unicode code point to be max unicode code point:
			int end_code_local = EC > 0xffff ? 0xffff : EC;
			// Each segment adds end − start + 1 codes. For example, 0x20..0x7E adds 95.
			mapping_size += end_code_local - SC + 1;
		}
		// The code space counted here is capped at 65536 entries, so a damaged segment table can't
		// force a huge glyph map allocation.
		if (mapping_size > 0x10000)
			throw new IOException("Bad 'cmap' format 4 segment ranges");
		glyphMap = new int[mapping_size][2];
		int glyph_map_index = 0; // where in the glyph map we assign the char code & glyph index
		for (int i = 0; i < (segment_count_x2 / 2); i++) {
			final int EC;
			final int SC;
			int id_delta;
			int id_range_offset;
			// The start code and index to 'id_delta' and 'id_range_offset':
			SC = readUInt16(start_codes, i * 2);
			// In specification, don't know what non-existing unicode characters are assigned, or unassigned in general:
			if (SC > 0xffff)
				continue;
			// The end code or the last code in the range:
			EC = readUInt16(end_codes, i * 2);
			// This is the final segment by rule (end code 0xFFFF). It is left out of the map, as
			// it was in the counting pass.
			if (EC == 0xffff)
				return;
			// Force endings codes > max unicode code point to be max unicode code point:
			int end_code_local = EC > 0xffff ? 0xffff : EC;
			id_delta = readInt16(idDeltas, i * 2);
			id_range_offset = readUInt16(idRangeOffsets, i * 2);
			// Stepping through the current end code to start code range:
			for (int j = SC; j <= end_code_local; j++) {
				int Gl = 0;
				// The glyph index, which can be in two forms:
				if (id_range_offset != 0) {
					// The range offset counts from this segment's own slot in the idRangeOffset
					// array, so the glyph position is slot + range offset + 2 × (code − start),
					// rebased to glyphIdArray. For example, with slot 100, range offset 20, code =
					// start + 3 and the array at 116, the position is 100 + 20 + 6 − 116 = 10.
					long gi_offset = idRangeOffsetsOffset + i * 2 + 2 * (j - SC) + id_range_offset - glyphIdArrayOffset;
					// A glyph ID of zero read here is stored unchanged. The map keeps every code
					// in the segment, not only the codes that have a glyph.
					Gl = readUInt16(glyphIdArray, (int) gi_offset);
				} else {
					// Delta arithmetic wraps modulo 65536, so a code of 0x0041 with a delta of −29
					// gives glyph 36.
					Gl = (j + id_delta) & 0xffff;
				}
				glyphMap[glyph_map_index][0] = j;
				glyphMap[glyph_map_index][1] = Gl;
				glyph_map_index++;
			}
		}
	}

	/**
	 * Parses format 6 'cmap' sub-tables.
	 */
	private void parseCmapFormat6(byte[] whole_file, long offset) throws IOException {
		byte[] format6_table;
		int position = (int) offset;
		format6_table = new byte[10];
		System.arraycopy(whole_file, position, format6_table, 0, format6_table.length);

		final int first_character = readUInt16(format6_table, 6);
		final int character_count = readUInt16(format6_table, 8);
		// The glyph index array holds one 16-bit entry per character, after the 10-byte header.
		final byte[] glyphIndexBuffer = new byte[character_count * 2];
		System.arraycopy(whole_file, position + format6_table.length, glyphIndexBuffer, 0, glyphIndexBuffer.length);

		glyphMap = new int[character_count][2];

		int temp_index = 0;
		for (int j = first_character; j < (first_character + character_count); j++) {
			int Gl = 0;
			Gl = readUInt16(glyphIndexBuffer, (j - first_character) * 2);
			// Codes at 0xFFFF or above are not stored. Their rows stay {0, 0} at the end of the
			// map.
			if (j < 0xffff) {
				glyphMap[temp_index][0] = j;
				glyphMap[temp_index][1] = Gl;
				temp_index++;
			}
		}
	}

	/**
	 * Parses format 12 'cmap' sub-tables.
	 */
	private void parseCmapFormat12(byte[] whole_file, long offset) throws IOException {
		int mapping_size = 0;
		boolean incrementing = true;
		byte[] format12_table = new byte[16];
		System.arraycopy(whole_file, (int) offset, format12_table, 0, format12_table.length);
		int position = (int) offset + format12_table.length;
		int format = readUInt16(format12_table, 0);
		long number_of_groups = readUInt32(format12_table, 12);
		// Must be format 12 or 13:
		if (format == 13)
			incrementing = false;
		else if (format != 12)
			throw new IOException("Bad format 'cmap' for load_cmap12_OD()");
		// Each group is 12 bytes. A group count larger than the bytes remaining in the file could
		// hold is rejected before any group is read.
		if (number_of_groups > (whole_file.length - (long) position) / 12)
			throw new IOException("Bad group count in 'cmap' format 12/13");
		// Read in the values once, to get mapping size:
		byte[] group = new byte[12];
		long start_char;
		long end_char;
		for (int group_number = 0; group_number < number_of_groups; group_number++) {
			System.arraycopy(whole_file, position + group_number * group.length, group, 0, group.length);
			start_char = readUInt32(group, 0);
			end_char = readUInt32(group, 4);
			// In specification, don't know what non-existing unicode characters are assigned, or unassigned in general:
			if (start_char > 0xffff)
				continue;

			if (end_char > 0xffff)
				end_char = 0xffff;
			mapping_size += end_char - start_char + 1;
			// The running total is capped at 65536 while counting, so overlapping or huge groups
			// fail early.
			if (mapping_size > 0x10000)
				throw new IOException("Bad 'cmap' format 12/13 group ranges");
		}
		// Read the values again using the information:
		glyphMap = new int[mapping_size][2];
		int mapping_index = 0;
		for (int group_number = 0; group_number < number_of_groups; group_number++) {
			System.arraycopy(whole_file, position + group_number * group.length, group, 0, group.length);
			start_char = readUInt32(group, 0);
			end_char = readUInt32(group, 4);
			long start_glyph = readUInt32(group, 8);
			// In specification, don't know what non-existing unicode characters are assigned, or unassigned in general:
			if (start_char > 0xffff)
				continue;

			if (end_char > 0xffff)
				end_char = 0xffff;
			int glyph_number = (int) start_glyph;
			// The clamp to 0xFFFF keeps only BMP codes. Groups starting above the BMP were skipped
			// in both passes.
			for (long i = start_char; i <= end_char; i++) {
				glyphMap[mapping_index][0] = (int) i;
				glyphMap[mapping_index][1] = glyph_number;
				mapping_index++;
				// Format 12 gives consecutive glyphs across a group. Format 13 maps every code in
				// the group to the same glyph.
				if (incrementing)
					glyph_number++;
			}
		}
	}

	/**
	 * Compares two TagIDs from TTFI, assumes byte array.
	 * 
	 * @return 0 if equal, otherwise the difference of the first differing bytes.
	 */
	protected static int compareTags(byte[] tag_one, int offset_one, byte[] tag_two, int offset_two,
			int length_to_check) {
		// Bytes are compared as signed values. The result is zero only when all length_to_check
		// bytes match.
		for (int i = 0; i < length_to_check; i++)
			if (tag_one[offset_one + i] != tag_two[offset_two + i])
				return tag_one[offset_one + i] - tag_two[offset_two + i];

		return 0;
	}

	/**
	 * Rejects negative values and any table that runs past the end of the data. The sum is done in
	 * long, so it can't overflow.
	 */
	private static void checkRange(byte[] data, long offset, long length) throws IOException {
		if (offset < 0 || length < 0 || offset + length > data.length)
			throw new IOException("Font table exceeds font data");
	}

	private static int readUInt16(byte[] buffer, int offset) {
		return ((buffer[offset] & 0xff) << 8) + (buffer[offset + 1] & 0xff);
	}

	private static long readUInt32(byte[] buffer, int offset) {
		// Combines two big-endian 16-bit halves into an unsigned 32-bit value held in a long.
		return (((long) readUInt16(buffer, offset) << 16) & 0xffff0000) + (readUInt16(buffer, offset + 2) & 0xffff);
	}

	private static short readInt16(byte[] buffer, int offset) {
		return (short) readUInt16(buffer, offset);
	}

	private double readFixed(byte[] buffer, int offset) {
		return readInt16(buffer, offset) + (readUInt16(buffer, offset + 2)) / (double) 65536;
	}

	public short[][] getWidthTable() {
		return widthTable;
	}

	// /////////////////////////////////////////////////////////////////////////
	/**
	 * This class is used to contain the OpenType font table records.
	 */
	private class TableRecord {
		public String tag;
		public long offset;
		public long length;
	}
}
