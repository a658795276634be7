/*
 * Reports whether a PDF font descriptor's embedded sfnt program has a 'cmap' table and, if so, the
 * encoding ID of its first Windows (platform 3) subtable. forDescriptor picks the program stream:
 * FontFile2 first, otherwise a FontFile3 whose Subtype is OpenType. It decodes that stream and
 * hands the bytes to read, which walks the table directory to the 'cmap' record and passes that
 * table's offset to windowsEncoding. Every bounds failure ends in NO_WINDOWS_CMAP rather than an
 * exception, so a truncated program still yields an object.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfViewer.font.FontDescriptor;

/**
 * What the 'cmap' table of a font descriptor's embedded TrueType/OpenType program (FontFile2, or
 * FontFile3 of subtype OpenType) holds: whether there is one, and the Windows encoding of its
 * subtables (the encoding ID of platform 3: 0 Symbol, 1 Unicode BMP, 10 Unicode full).
 */
public class FontTableInfo {
	/**
	 * The cmap type of a program with no Windows subtable (or no cmap at all).
	 */
	public static final int NO_WINDOWS_CMAP = -1;

	private static final int PLATFORM_WINDOWS = 3;

	private final boolean cmap;
	private final int cmapType;

	private FontTableInfo(boolean cmap, int cmapType) {
		this.cmap = cmap;
		this.cmapType = cmapType;
	}

	/**
	 * Reads the table directory of the descriptor's program; a descriptor without a TrueType or
	 * OpenType program, or one that cannot be read, has no cmap.
	 */
	public static FontTableInfo forDescriptor(FontDescriptor desc) throws PDFException {
		PDFStream program = desc.getFontFile2();
		if (program == null && desc.getFontFile3() != null) {
			PDFStream file3 = desc.getFontFile3();
			if (file3.get("Subtype") != null && file3.get("Subtype").isName("OpenType")) //$NON-NLS-1$ //$NON-NLS-2$
				program = file3;
		}
		if (program == null)
			return new FontTableInfo(false, NO_WINDOWS_CMAP);
		return read(program.getDecodedData());
	}

	/**
	 * Reads an sfnt program (its table directory and the encoding records of its 'cmap').
	 */
	static FontTableInfo read(byte[] data) {
		if (data == null || data.length < 12)
			return new FontTableInfo(false, NO_WINDOWS_CMAP);
		// numTables sits at byte 4 of the 12-byte offset table, and 16-byte table records follow
		// it. Each record holds the tag first and the table's offset at byte 8, so the third
		// record starts at 12 + 2*16 = 44.
		int tables = readUInt16(data, 4);
		for (int i = 0; i < tables; i++) {
			int record = 12 + i * 16;
			if (record + 16 > data.length)
				break;
			if (data[record] == 'c' && data[record + 1] == 'm' && data[record + 2] == 'a' && data[record + 3] == 'p') {
				long offset = readUInt32(data, record + 8);
				// A cmap with no Windows record still counts as present: hasCmap is true while the
				// type is NO_WINDOWS_CMAP.
				return new FontTableInfo(true, windowsEncoding(data, offset));
			}
		}
		return new FontTableInfo(false, NO_WINDOWS_CMAP);
	}

	/**
	 * The encoding ID of the first Windows subtable of the cmap at offset.
	 */
	private static int windowsEncoding(byte[] data, long offset) {
		if (offset < 0 || offset + 4 > data.length)
			return NO_WINDOWS_CMAP;
		int start = (int) offset;
		// The cmap header is a 2-byte version and then the 2-byte subtable count. The 8-byte
		// encoding records follow at start + 4, each holding the platform ID, then the encoding
		// ID, then an offset.
		int count = readUInt16(data, start + 2);
		for (int i = 0; i < count; i++) {
			int record = start + 4 + i * 8;
			if (record + 8 > data.length)
				break;
			if (readUInt16(data, record) == PLATFORM_WINDOWS)
				return readUInt16(data, record + 2);
		}
		return NO_WINDOWS_CMAP;
	}

	/**
	 * Whether the program has a 'cmap' table.
	 */
	public boolean hasCmap() {
		return cmap;
	}

	/**
	 * The Windows encoding ID of the cmap (0 Symbol, 1 Unicode BMP, 10 Unicode full), or
	 * NO_WINDOWS_CMAP.
	 */
	public int getCmapType() {
		return cmapType;
	}

	private static int readUInt16(byte[] data, int at) {
		return ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
	}

	private static long readUInt32(byte[] data, int at) {
		return ((long) readUInt16(data, at) << 16) | readUInt16(data, at + 2);
	}
}
