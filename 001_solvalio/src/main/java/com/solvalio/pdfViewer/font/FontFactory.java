/*
 * Turns PDF font dictionaries into font objects and caches them per factory. createFont looks up
 * the cache, and on a miss loadFont dispatches to loadCompositeFont for Type0 or loadSimpleFont
 * otherwise. Each of those reads the descriptor, tries an embedded program (a JDK-loadable font,
 * else CFF outlines), falls back to a substituted JDK font, and then builds encoding, widths and
 * properties into a PDFFont. Cached fonts are unsized; each call returns withSize of the cached
 * one. Embedded TrueType data may be rewritten by withNameTable and Type 1 data wrapped by toPfb
 * before the JDK reads them.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.encoding.CMapEncoding;
import com.solvalio.pdfViewer.encoding.Encoding;
import com.solvalio.pdfViewer.encoding.FontEncoding;
import com.solvalio.pdfViewer.encoding.GlyphNameTable;
import com.solvalio.pdfViewer.encoding.SimpleEncoding;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.util.DebugLog;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates the fonts of a document from its font dictionaries: simple fonts (Type1, MMType1,
 * TrueType, Type3) and composite fonts (Type0 with their CMaps). A font draws with the program the
 * PDF embeds when the JDK can read it (TrueType, OpenType, Type 1), else with a JDK font standing
 * in; the widths, encoding and ToUnicode map of its dictionary (or the metrics of the 14 standard
 * fonts) place its glyphs and give its text. Fonts are kept by reference (or, for a direct
 * dictionary, by the dictionary), so each is read once.
 */
public class FontFactory {
	/**
	 * Indirect fonts are cached by reference and direct dictionaries by object identity; both maps
	 * are guarded by the lock on fonts.
	 */
	private final Map<PDFReference, FontBase> fontsByReference = new HashMap<PDFReference, FontBase>();
	private final Map<PdfDictionary, FontBase> fonts = new IdentityHashMap<PdfDictionary, FontBase>();
	/**
	 * Numbers Type 3 fonts that lack a BaseFont, per factory, in load order: "Type3Font1",
	 * "Type3Font2", ....
	 */
	private int type3Count = 1;

	/**
	 * Keys are lower case; getStandardMetrics lower-cases and strips a subset tag before the
	 * lookup.
	 */
	private static final Map<String, StdFontMetrics> STANDARD_FONTS = new HashMap<String, StdFontMetrics>();

	static {
		STANDARD_FONTS.put("courier", Courier.REGULAR); //$NON-NLS-1$
		STANDARD_FONTS.put("courier-bold", Courier.BOLD); //$NON-NLS-1$
		STANDARD_FONTS.put("courier-oblique", Courier.OBLIQUE); //$NON-NLS-1$
		STANDARD_FONTS.put("courier-boldoblique", Courier.BOLD_OBLIQUE); //$NON-NLS-1$
		STANDARD_FONTS.put("helvetica", Helvetica.REGULAR); //$NON-NLS-1$
		STANDARD_FONTS.put("helvetica-bold", Helvetica.BOLD); //$NON-NLS-1$
		STANDARD_FONTS.put("helvetica-oblique", Helvetica.OBLIQUE); //$NON-NLS-1$
		STANDARD_FONTS.put("helvetica-boldoblique", Helvetica.BOLD_OBLIQUE); //$NON-NLS-1$
		STANDARD_FONTS.put("times-roman", TimesRoman.REGULAR); //$NON-NLS-1$
		STANDARD_FONTS.put("times-bold", TimesRoman.BOLD); //$NON-NLS-1$
		STANDARD_FONTS.put("times-italic", TimesRoman.ITALIC); //$NON-NLS-1$
		STANDARD_FONTS.put("times-bolditalic", TimesRoman.BOLD_ITALIC); //$NON-NLS-1$
		STANDARD_FONTS.put("symbol", Symbol.REGULAR); //$NON-NLS-1$
		STANDARD_FONTS.put("zapfdingbats", ZapfDingbats.REGULAR); //$NON-NLS-1$
	}

	/**
	 * A Helvetica font of that name and size, standing for a font the page names but does not give.
	 */
	public static FontBase createPlaceholderFont(float size, String name) {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("BaseFont", new PdfName("Helvetica")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// A fresh factory each call, so placeholders share no cache; the name is overwritten
			// after loading.
			PDFFont font = (PDFFont) new FontFactory().loadFont(dict);
			font.name = name;
			return font.withSize(size);
		} catch (PDFException e) {
			// the dictionary made above has nothing to fail on
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The standard metrics of one of the 14 standard fonts, by its name (any case), or null.
	 */
	public static StdFontMetrics getStandardMetrics(String baseFont) {
		if (baseFont == null)
			return null;
		// Example: "ABCDEF+Helvetica-Bold" becomes "helvetica-bold", which gives Helvetica.BOLD.
		return STANDARD_FONTS.get(stripSubset(baseFont).toLowerCase(Locale.ENGLISH));
	}

	public FontBase createFont(PdfDictionary fontDict, float size, FormFieldContext context, PageResources resources)
			throws PDFException {
		// Gives the same font as the two-argument form.
		return createFont(fontDict, size);
	}

	/**
	 * The font of a font dictionary at a size.
	 */
	public FontBase createFont(PdfDictionary fontDict, float size) throws PDFException {
		FontBase font;
		PDFReference ref = fontDict.getReference();
		// Loading happens inside the lock, so two threads asking for one uncached font cannot both
		// load it.
		synchronized (fonts) {
			font = ref != null ? fontsByReference.get(ref) : fonts.get(fontDict);
			if (font == null) {
				font = loadFont(fontDict);
				if (ref != null)
					fontsByReference.put(ref, font);
				else
					fonts.put(fontDict, font);
			}
		}
		// The size is applied outside the lock, to the cached unsized font.
		return font.withSize(size);
	}

	private FontBase loadFont(PdfDictionary dict) throws PDFException {
		if (dict.get("Subtype") != null && dict.get("Subtype").isName("Type0")) //$NON-NLS-1$ //$NON-NLS-2$
			return loadCompositeFont(dict);
		return loadSimpleFont(dict);
	}

	private FontBase loadSimpleFont(PdfDictionary dict) throws PDFException {
		String subtype = PdfUtil.getString(dict.get("Subtype")); //$NON-NLS-1$
		boolean type3 = "Type3".equals(subtype); //$NON-NLS-1$
		String baseFont = PdfUtil.getString(dict.get("BaseFont")); //$NON-NLS-1$
		String name = baseFont;
		// With no BaseFont, Type 3 fonts get a numbered name and others "Unnamed".
		if (name == null)
			name = type3 ? "Type3Font" + (type3Count++) : "Unnamed"; //$NON-NLS-1$ //$NON-NLS-2$

		FontDescriptor fd = readDescriptor(dict.get("FontDescriptor")); //$NON-NLS-1$
		StdFontMetrics std = getStandardMetrics(baseFont);
		// Type 3 glyphs come from CharProcs, so no program is read for them. CFF is tried only
		// when the JDK could not load a program, and the substitute still supplies the JDK font in
		// the CFF case.
		Font program = type3 ? null : loadProgram(fd);
		CffOutlines cff = program == null && !type3 ? loadCff(fd) : null;
		Font awtFont = program != null ? program : substitute(baseFont, fd);

		// The last flag is true only when the descriptor holds a font file, which lets
		// builtInEncoding use the program's own encoding.
		FontEncoding fontEncoding = readEncoding(dict.get("Encoding"), baseFont, fd, fd != null && fd.hasFontFile()); //$NON-NLS-1$
		SimpleEncoding encoding = new SimpleEncoding(fontEncoding, readToUnicode(dict));

		// Type 3 widths are in glyph space: the font matrix takes them to text space.
		double widthScale = type3 ? readFontMatrix(dict).getScaleX() * 1000 : 1;
		GlyphCodeTable widths = readWidths(dict, fd, std, encoding, widthScale);

		FontProperties properties = new FontProperties();
		properties.descriptor = fd;
		properties.flags = fd != null ? fd.getFlags() : 0;
		// With no descriptor, the weight comes from the JDK font's bold style: 700 or 400.
		properties.weight = fd != null ? fd.getFontWeight() : (awtFont.isBold() ? 700 : 400);
		properties.encodingName = fontEncoding.getName();
		properties.embedded = program != null || cff != null;
		// A font counts as standard only when its name matches one of the 14 and nothing is
		// embedded.
		properties.standard = std != null && !properties.embedded;

		PDFFont font = new PDFFont(name, null, encoding, dict.getReference(), properties);
		// CFF outlines take precedence, then Type 3 procedures; otherwise glyphs are drawn from
		// the JDK font.
		if (cff != null)
			font.setMetrics(new CffGlyphs(font, awtFont, 1, encoding, widths, cff));
		else if (type3)
			font.setMetrics(new Type3Glyphs(font, awtFont, 1, encoding, widths, dict.getTyped("CharProcs", PdfDictionary.class), //$NON-NLS-1$
					dict.getTyped("Resources", PdfDictionary.class), readFontMatrix(dict))); //$NON-NLS-1$
		else
			font.setMetrics(new GlyphVectorFont(font, awtFont, 1, encoding, widths, 0, 0));
		font.setItalic(awtFont.isItalic());
		return font;
	}

	private FontBase loadCompositeFont(PdfDictionary dict) throws PDFException {
		String name = PdfUtil.getString(dict.get("BaseFont")); //$NON-NLS-1$
		PdfObject descendants = dict.get("DescendantFonts"); //$NON-NLS-1$
		// Only the first descendant is used, and it must be a dictionary.
		if (!(descendants instanceof PdfArray) || ((PdfArray) descendants).size() == 0
				|| !(((PdfArray) descendants).get(0) instanceof PdfDictionary))
			throw new PDFException("Composite font has no descendant font: " + name); //$NON-NLS-1$
		PdfDictionary cidFont = (PdfDictionary) ((PdfArray) descendants).get(0);

		CMapFile cmap = null;
		boolean vertical = false;
		boolean unicodeCodes = false;
		PdfObject encoding = dict.get("Encoding"); //$NON-NLS-1$
		if (encoding instanceof PdfName) {
			String cmapName = ((PdfName) encoding).getName();
			// Predefined CMap names ending in "-V" are vertical; a name such as "UniGB-UCS2-H"
			// marks codes as Unicode.
			vertical = cmapName.endsWith("-V"); //$NON-NLS-1$
			unicodeCodes = cmapName.startsWith("Uni") && (cmapName.contains("-UCS2-") || cmapName.contains("-UTF16-")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Identity CMaps are not loaded; cmap stays null and codes go through as CIDs.
			if (!cmapName.startsWith("Identity-")) { //$NON-NLS-1$
				try {
					cmap = new CMapFile(cmapName);
				} catch (PDFException e) {
					// a predefined CMap that is not bundled: read the codes as two-byte CIDs
					DebugLog.log("CMap " + cmapName + " not available: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else if (encoding instanceof PDFStream) {
			// An embedded CMap gives its writing mode, and WMode 1 means vertical.
			cmap = new CMapFile(((PDFStream) encoding).getDecodedStream(null));
			vertical = cmap.getWMode() == 1;
		}

		int[] cidToGid = null;
		PdfObject gidMap = cidFont.get("CIDToGIDMap"); //$NON-NLS-1$
		if (gidMap instanceof PDFStream) {
			byte[] bytes = ((PDFStream) gidMap).getDecodedData();
			// Two big-endian bytes per CID: bytes 00 05 00 07 map CID 0 to glyph 5 and CID 1 to
			// glyph 7; an odd trailing byte is left out.
			cidToGid = new int[bytes.length / 2];
			for (int i = 0; i < cidToGid.length; i++)
				cidToGid[i] = ((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff);
		}

		FontDescriptor fd = readDescriptor(cidFont.get("FontDescriptor")); //$NON-NLS-1$
		Font program = loadProgram(fd);
		CffOutlines cff = program == null ? loadCff(fd) : null;
		Font awtFont = program != null ? program : substitute(name, fd);

		Map<Integer, Double> widths = new HashMap<Integer, Double>();
		PdfObject w = cidFont.get("W"); //$NON-NLS-1$
		if (w instanceof PdfArray)
			readCidWidths((PdfArray) w, widths);
		PdfObject dw = cidFont.get("DW"); //$NON-NLS-1$
		// Without DW, CIDs missing from W are 1000 units wide.
		double defaultWidth = dw != null ? PdfUtil.toDouble(dw) : 1000;

		CMap toUnicode = readToUnicode(dict);
		TrueTypeCmap glyphText = null;
		// Without a ToUnicode map, the embedded TrueType cmap gives text for glyphs; an empty one
		// counts as none.
		if (toUnicode == null && fd != null && fd.getFontFile2() != null) {
			glyphText = new TrueTypeCmap(fd.getFontFile2().getDecodedData());
			if (glyphText.isEmpty())
				glyphText = null;
		}
		// Unicode codes are used only when the Uni CMap itself could not be loaded.
		Encoding cidEncoding = new CMapEncoding(cmap, toUnicode, cidToGid, glyphText, unicodeCodes && cmap == null);

		FontProperties properties = new FontProperties();
		properties.descriptor = fd;
		properties.flags = fd != null ? fd.getFlags() : 0;
		properties.weight = fd != null ? fd.getFontWeight() : (awtFont.isBold() ? 700 : 400);
		properties.encodingName = PdfUtil.getString(encoding);
		properties.embedded = program != null || cff != null;
		properties.vertical = vertical;

		PDFFont font = new PDFFont(name, null, cidEncoding, dict.getReference(), properties);
		// Without a CIDToGIDMap stream, CIDs are used as glyph ids directly.
		font.identityMap = cidToGid == null;
		if (cff != null) {
			font.setMetrics(new CffGlyphs(font, awtFont, 1, cidEncoding, new GlyphCodeTable(widths, defaultWidth), cff));
			return font;
		}
		// vertical glyphs hang from their vertical origin, half the default width (1000) to the
		// right of the horizontal one and the default vy (880) above it
		font.setMetrics(new GlyphVectorFont(font, awtFont, 1, cidEncoding, new GlyphCodeTable(widths, defaultWidth),
				vertical ? 1000 : 0, vertical ? -880 : 0));
		return font;
	}

	/**
	 * The /FontMatrix of a Type 3 font; [0.001 0 0 0.001 0 0] when it has none.
	 */
	private static AffineTransform readFontMatrix(PdfDictionary dict) throws PDFException {
		// Fewer than six entries counts as no matrix, and the default is used.
		PdfObject matrix = dict.get("FontMatrix"); //$NON-NLS-1$
		if (matrix instanceof PdfArray && ((PdfArray) matrix).size() >= 6) {
			double[] m = new double[6];
			for (int i = 0; i < 6; i++)
				m[i] = PdfUtil.toDouble(((PdfArray) matrix).get(i));
			return new AffineTransform(m);
		}
		return new AffineTransform(0.001, 0, 0, 0.001, 0, 0);
	}

	/**
	 * Reads /W: "c [w1 w2 ...]" gives CIDs from c on their widths, "c1 c2 w" gives the CIDs c1 to
	 * c2 the width w.
	 */
	private static void readCidWidths(PdfArray w, Map<Integer, Double> widths) throws PDFException {
		// Example: [1 [500 600] 10 12 250] gives CID 1 500, CID 2 600, and CIDs 10 to 12 250.
		int i = 0;
		while (i + 1 < w.size()) {
			int first = PdfUtil.toInt(w.get(i));
			PdfObject next = w.get(i + 1);
			if (next instanceof PdfArray) {
				PdfArray list = (PdfArray) next;
				for (int j = 0; j < list.size(); j++)
					widths.put(Integer.valueOf(first + j), Double.valueOf(PdfUtil.toDouble(list.get(j))));
				i += 2;
			} else {
				// A range missing its width at the end of the array ends the reading.
				if (i + 2 >= w.size())
					break;
				int last = PdfUtil.toInt(next);
				double width = PdfUtil.toDouble(w.get(i + 2));
				for (int cid = first; cid <= last; cid++)
					widths.put(Integer.valueOf(cid), Double.valueOf(width));
				i += 3;
			}
		}
	}

	private static FontDescriptor readDescriptor(PdfObject obj) throws PDFException {
		return obj instanceof PdfDictionary ? new FontDescriptor((PdfDictionary) obj) : null;
	}

	private static CMap readToUnicode(PdfDictionary dict) {
		try {
			PdfObject toUnicode = dict.get("ToUnicode"); //$NON-NLS-1$
			// Any exception while reading the map is logged and gives null.
			if (toUnicode instanceof PDFStream)
				return new CMap((PDFStream) toUnicode, false);
		} catch (Exception e) {
			// a broken ToUnicode map leaves the text to the encoding
			DebugLog.log(e);
		}
		return null;
	}

	/**
	 * The font program the descriptor embeds, read by the JDK: TrueType (FontFile2), OpenType
	 * (FontFile3 /OpenType) or Type 1 (FontFile); null when there is none or the JDK cannot read it.
	 */
	private static Font loadProgram(FontDescriptor fd) {
		if (fd == null)
			return null;
		try {
			// FontFile2, OpenType FontFile3 and FontFile are tried in that order, and the first
			// present one is used; any failure gives null.
			PDFStream stream = fd.getFontFile2();
			if (stream != null)
				return Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(withNameTable(stream.getDecodedData(), fd.getFontName())));
			stream = fd.getFontFile3();
			if (stream != null && stream.get("Subtype") != null && stream.get("Subtype").isName("OpenType")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(stream.getDecodedData()));
			stream = fd.getFontFile();
			if (stream != null)
				return Font.createFont(Font.TYPE1_FONT, new ByteArrayInputStream(toPfb(stream)));
		} catch (Exception e) {
			// the JDK cannot read this program: a JDK font stands in
			DebugLog.log(e);
		}
		return null;
	}

	/**
	 * A TrueType program with a 'name' table: PDFs may embed programs without one (PDF does not
	 * need it), which the JDK refuses. One naming the font (family, full and PostScript name) is
	 * added to a program that has none; other programs are returned as they are.
	 */
	static byte[] withNameTable(byte[] font, String fontName) {
		if (font.length < 12)
			return font;
		// The table count is the big-endian short at offset 4, and 16-byte table records follow
		// the 12-byte header.
		int numTables = ((font[4] & 0xff) << 8) | (font[5] & 0xff);
		// When the header or the table records do not fit in the data, or a name table is already
		// present, the bytes are returned untouched.
		if (12 + 16 * numTables > font.length)
			return font;
		for (int i = 0; i < numTables; i++) {
			int rec = 12 + 16 * i;
			if (font[rec] == 'n' && font[rec + 1] == 'a' && font[rec + 2] == 'm' && font[rec + 3] == 'e')
				return font;
		}

		// Without a font name, "Embedded" is used; a subset tag is stripped.
		String name = fontName == null || fontName.length() == 0 ? "Embedded" : stripSubset(fontName); //$NON-NLS-1$
		byte[] text = name.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
		int[] nameIds = { 1, 4, 6 };
		ByteArrayOutputStream nameTable = new ByteArrayOutputStream();
		// Name table header: format 0, count 3, and strings starting at 6 + 12 × 3 = 42.
		writeShorts(nameTable, 0, nameIds.length, 6 + 12 * nameIds.length);
		for (int id : nameIds)
			writeShorts(nameTable, 3, 1, 0x409, id, text.length, 0);
		nameTable.write(text, 0, text.length);
		byte[] nameData = nameTable.toByteArray();

		// the records in tag order, with the name table among them
		int n = numTables + 1;
		byte[][] tags = new byte[n][];
		byte[][] data = new byte[n][];
		int k = 0;
		boolean added = false;
		for (int i = 0; i < numTables; i++) {
			int rec = 12 + 16 * i;
			byte[] tag = { font[rec], font[rec + 1], font[rec + 2], font[rec + 3] };
			// The name table goes before the first tag that sorts after "name", so the directory
			// stays in tag order.
			if (!added && new String(tag, java.nio.charset.StandardCharsets.ISO_8859_1).compareTo("name") > 0) { //$NON-NLS-1$
				tags[k] = "name".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1); //$NON-NLS-1$
				data[k++] = nameData;
				added = true;
			}
			int offset = readInt(font, rec + 8);
			int length = readInt(font, rec + 12);
			// A record pointing outside the data makes the method give back the original bytes.
			if (offset < 0 || length < 0 || offset + length > font.length)
				return font;
			tags[k] = tag;
			data[k] = new byte[length];
			System.arraycopy(font, offset, data[k++], 0, length);
		}
		if (!added) {
			tags[k] = "name".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1); //$NON-NLS-1$
			data[k] = nameData;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first four bytes, the sfnt version, are kept.
		out.write(font, 0, 4);
		int power = 1;
		int log = 0;
		// Example: n = 10 gives power 8 and log 3, so searchRange is 128, entrySelector 3 and
		// rangeShift 160 − 128 = 32.
		while (power * 2 <= n) {
			power *= 2;
			log++;
		}
		writeShorts(out, n, power * 16, log, n * 16 - power * 16);
		// Table data starts right after the new directory, and each offset is rounded up to a
		// multiple of 4.
		int offset = 12 + 16 * n;
		for (int i = 0; i < n; i++) {
			out.write(tags[i], 0, 4);
			writeInt(out, checksum(data[i]));
			writeInt(out, offset);
			writeInt(out, data[i].length);
			offset += (data[i].length + 3) & ~3;
		}
		for (int i = 0; i < n; i++) {
			out.write(data[i], 0, data[i].length);
			// Zero bytes pad each table to a 4-byte boundary, matching the offsets written above.
			for (int pad = data[i].length; (pad & 3) != 0; pad++)
				out.write(0);
		}
		return out.toByteArray();
	}

	private static int readInt(byte[] b, int at) {
		// A big-endian 32-bit value; offsets of 2^31 or more come out negative and are rejected by
		// the caller.
		return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
	}

	private static void writeShorts(ByteArrayOutputStream out, int... values) {
		for (int v : values) {
			out.write((v >> 8) & 0xff);
			out.write(v & 0xff);
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		writeShorts(out, (v >>> 16) & 0xffff, v & 0xffff);
	}

	/**
	 * Sums the table as big-endian 32-bit words, with the last word padded with zeros and overflow
	 * wrapping; e.g. bytes 00 00 00 01 02 give 1 + 0x02000000.
	 */
	private static int checksum(byte[] table) {
		int sum = 0;
		for (int i = 0; i < table.length; i += 4) {
			int word = 0;
			for (int j = 0; j < 4; j++)
				word = (word << 8) | (i + j < table.length ? table[i + j] & 0xff : 0);
			sum += word;
		}
		return sum;
	}

	/**
	 * The CFF program the descriptor embeds (FontFile3 /Type1C or /CIDFontType0C), or null when
	 * there is none or it cannot be read.
	 */
	private static CffOutlines loadCff(FontDescriptor fd) {
		if (fd == null || fd.getFontFile3() == null)
			return null;
		try {
			PDFStream stream = fd.getFontFile3();
			PdfObject subtype = stream.get("Subtype"); //$NON-NLS-1$
			// Only Type1C and CIDFontType0C subtypes are read as CFF.
			if (subtype != null && (subtype.isName("Type1C") || subtype.isName("CIDFontType0C"))) //$NON-NLS-1$ //$NON-NLS-2$
				return new CffOutlines(stream.getDecodedData());
		} catch (Exception e) {
			// the program cannot be read: a JDK font stands in
			DebugLog.log(e);
		}
		return null;
	}

	/**
	 * A Type 1 program of a PDF (its clear text, Length1 bytes, then its encrypted part, Length2
	 * bytes, then the rest) in the segments of a .pfb file.
	 */
	private static byte[] toPfb(PDFStream stream) throws PDFException {
		byte[] data = stream.getDecodedData();
		// Both lengths are clamped to the data: e.g. 100 bytes with Length1 80 and Length2 50 give
		// 80 and 20.
		int length1 = Math.min(Math.max(PdfUtil.toInt(stream.get("Length1")), 0), data.length); //$NON-NLS-1$
		int length2 = Math.min(Math.max(PdfUtil.toInt(stream.get("Length2")), 0), data.length - length1); //$NON-NLS-1$
		// Without a clear-text length, the data is given to the JDK as it is.
		if (length1 == 0)
			return data;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeSegment(out, 1, data, 0, length1);
		writeSegment(out, 2, data, length1, length2);
		writeSegment(out, 1, data, length1 + length2, data.length - length1 - length2);
		// The 0x80 3 marker closes the .pfb file.
		out.write(0x80);
		out.write(3);
		return out.toByteArray();
	}

	private static void writeSegment(ByteArrayOutputStream out, int type, byte[] data, int start, int length) {
		out.write(0x80);
		out.write(type);
		// Segment lengths are little-endian, after the 0x80 marker and the segment type.
		out.write(length & 0xff);
		out.write((length >> 8) & 0xff);
		out.write((length >> 16) & 0xff);
		out.write((length >> 24) & 0xff);
		out.write(data, start, length);
	}

	/**
	 * The JDK font standing in for a font the PDF does not embed: monospaced for Courier and fixed
	 * pitch fonts, serif for Times and serif fonts, else sans serif; bold and italic as the name or
	 * descriptor say.
	 */
	private static Font substitute(String baseFont, FontDescriptor fd) {
		String name = baseFont == null ? "" : stripSubset(baseFont).toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
		int flags = fd != null ? fd.getFlags() : 0;
		String family = Font.SANS_SERIF;
		// Monospaced wins over serif: a fixed-pitch serif font gets MONOSPACED.
		if (name.contains("courier") || name.contains("mono") || (flags & FontDescriptor.FIXED_PITCH) != 0) //$NON-NLS-1$ //$NON-NLS-2$
			family = Font.MONOSPACED;
		else if (name.contains("times") || name.contains("serif") && !name.contains("sans") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				|| name.contains("roman") || (flags & FontDescriptor.SERIF) != 0) //$NON-NLS-1$
			family = Font.SERIF;

		int style = Font.PLAIN;
		if (name.contains("bold") || name.contains("black") || name.contains("heavy") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				|| (flags & FontDescriptor.FORCE_BOLD) != 0 || (fd != null && fd.getFontWeight() >= 600))
			style |= Font.BOLD;
		if (name.contains("italic") || name.contains("oblique") || (flags & FontDescriptor.ITALIC) != 0) //$NON-NLS-1$ //$NON-NLS-2$
			style |= Font.ITALIC;
		// Point size 1.
		return new Font(family, style, 1);
	}

	private static String stripSubset(String name) {
		int plus = name.indexOf('+');
		// Only a '+' at index 6 marks a subset tag: "ABCDEF+Arial" becomes "Arial", while
		// "AB+Arial" stays as it is.
		return plus == 6 ? name.substring(plus + 1) : name;
	}

	/**
	 * The encoding of a simple font: /Encoding (a name, or a dictionary of a base encoding and
	 * /Differences), over the font's built-in encoding when it names none.
	 */
	public static FontEncoding readEncoding(PdfObject encoding, String baseFont, FontDescriptor fd, boolean embedded)
			throws PDFException {
		FontEncoding base = null;
		PdfArray differences = null;
		if (encoding instanceof PdfName) {
			base = FontEncoding.forName(((PdfName) encoding).getName());
		} else if (encoding instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) encoding;
			PdfObject baseName = dict.get("BaseEncoding"); //$NON-NLS-1$
			if (baseName instanceof PdfName)
				base = FontEncoding.forName(((PdfName) baseName).getName());
			PdfObject diffs = dict.get("Differences"); //$NON-NLS-1$
			if (diffs instanceof PdfArray)
				differences = (PdfArray) diffs;
		}
		// An unknown or missing base encoding falls back to the font's built-in one.
		if (base == null)
			base = builtInEncoding(baseFont, fd, embedded);

		// Differences are applied to a clone, so the shared base encoding is left unchanged.
		FontEncoding result = (FontEncoding) base.clone();
		if (differences != null) {
			// Example: [32 /space /a 65 /A] sets 32 to space, 33 to a and 65 to A; names before
			// any number start at code 0.
			int code = 0;
			for (int i = 0; i < differences.size(); i++) {
				PdfObject item = differences.get(i);
				if (item instanceof PdfNumber) {
					code = ((PdfNumber) item).intValue();
				} else if (item instanceof PdfName) {
					String glyphName = ((PdfName) item).getName();
					Integer unicode = GlyphNameTable.getUnicode(glyphName);
					// A glyph name without a known Unicode value gets char 0 but keeps its name.
					result.setGlyph(code, unicode == null ? 0 : (char) unicode.intValue(), glyphName);
					code++;
				}
			}
		}
		return result;
	}

	/**
	 * The encoding a font has of its own: Symbol's and ZapfDingbats', the one an embedded Type 1
	 * program gives, the codes themselves for another embedded symbolic font, else the standard
	 * encoding.
	 */
	private static FontEncoding builtInEncoding(String baseFont, FontDescriptor fd, boolean embedded) {
		// Checked in order: Symbol and ZapfDingbats by name, then an embedded Type 1 program's own
		// encoding, then identity for embedded symbolic fonts, and StandardEncoding otherwise.
		String name = baseFont == null ? "" : stripSubset(baseFont); //$NON-NLS-1$
		if (name.equalsIgnoreCase("Symbol")) //$NON-NLS-1$
			return FontEncoding.forName("Symbol"); //$NON-NLS-1$
		if (name.equalsIgnoreCase("ZapfDingbats")) //$NON-NLS-1$
			return FontEncoding.forName("ZapfDingbats"); //$NON-NLS-1$
		if (embedded && fd != null && fd.getFontFile() != null) {
			FontEncoding type1 = readType1Encoding(fd.getFontFile());
			if (type1 != null)
				return type1;
		}
		if (embedded && fd != null && fd.isSymbolic())
			return FontEncoding.forName("identity"); //$NON-NLS-1$
		return FontEncoding.forName("StandardEncoding"); //$NON-NLS-1$
	}

	/**
	 * Matches entries such as "dup 65 /A put", capturing the code and the glyph name.
	 */
	private static final Pattern TYPE1_ENCODING_ENTRY = Pattern.compile("dup\\s+(\\d+)\\s*/([^\\s/\\[\\]{}()<>]+)\\s+put"); //$NON-NLS-1$

	/**
	 * The encoding in the clear text of a Type 1 program: StandardEncoding when it says so, else
	 * its "dup code /name put" entries; null when it has none.
	 */
	private static FontEncoding readType1Encoding(PDFStream program) {
		try {
			byte[] data = program.getDecodedData();
			int length1 = PdfUtil.toInt(program.get("Length1")); //$NON-NLS-1$
			// Only the clear-text part, Length1 bytes, is searched; a missing or out-of-range
			// Length1 means the whole data.
			int clear = length1 > 0 && length1 <= data.length ? length1 : data.length;
			String text = new String(data, 0, clear, java.nio.charset.StandardCharsets.ISO_8859_1);
			int at = text.indexOf("/Encoding"); //$NON-NLS-1$
			if (at < 0)
				return null;
			// Nine is the length of "/Encoding"; whitespace after it is skipped before the check
			// for "StandardEncoding".
			if (text.startsWith("StandardEncoding", skipSpace(text, at + 9))) //$NON-NLS-1$
				return FontEncoding.forName("StandardEncoding"); //$NON-NLS-1$
			// Entries are searched from /Encoding up to "readonly def", else up to "eexec", else
			// to the end of the text.
			int end = text.indexOf("readonly def", at); //$NON-NLS-1$
			if (end < 0)
				end = text.indexOf("eexec", at); //$NON-NLS-1$
			Matcher m = TYPE1_ENCODING_ENTRY.matcher(end < 0 ? text.substring(at) : text.substring(at, end));
			FontEncoding encoding = null;
			while (m.find()) {
				// The encoding is made on the first entry, so a program without entries gives
				// null.
				if (encoding == null)
					encoding = new FontEncoding(new char[256]);
				String glyphName = m.group(2);
				Integer unicode = GlyphNameTable.getUnicode(glyphName);
				encoding.setGlyph(Integer.parseInt(m.group(1)), unicode == null ? 0 : (char) unicode.intValue(), glyphName);
			}
			return encoding;
		} catch (Exception e) {
			// a program whose encoding cannot be read keeps the default
			DebugLog.log(e);
			return null;
		}
	}

	private static int skipSpace(String text, int at) {
		while (at < text.length() && Character.isWhitespace(text.charAt(at)))
			at++;
		return at;
	}

	/**
	 * The widths of a simple font, in thousandths of text space: /Widths from /FirstChar (times
	 * scale, for Type 3 glyph space), the descriptor's /MissingWidth, or for a standard font
	 * without /Widths its standard metrics; null when none of these is there.
	 */
	private static GlyphCodeTable readWidths(PdfDictionary dict, FontDescriptor fd, StdFontMetrics std,
			SimpleEncoding encoding, double scale) throws PDFException {
		// -1 marks a missing MissingWidth and is kept unscaled, so tests on it stay valid.
		double missingWidth = fd != null && fd.getMissingWidth() != -1 ? fd.getMissingWidth() * scale : -1;
		PdfObject w = dict.get("Widths"); //$NON-NLS-1$
		if (w instanceof PdfArray) {
			PdfArray array = (PdfArray) w;
			double[] widths = new double[array.size()];
			for (int i = 0; i < widths.length; i++)
				widths[i] = PdfUtil.toDouble(array.get(i)) * scale;
			// /Widths starts at FirstChar: FirstChar 32 puts the first width at code 32.
			return new GlyphCodeTable(PdfUtil.toInt(dict.get("FirstChar")), widths, missingWidth); //$NON-NLS-1$
		}
		if (std != null) {
			// only the codes whose glyph the standard font has; the others keep the JDK font's
			Map<Integer, Double> widths = new HashMap<Integer, Double>();
			// Each of codes 0 to 255 is looked up by its glyph name in this font's encoding; a
			// negative width means the standard font lacks that glyph.
			for (int code = 0; code < 256; code++) {
				int width = std.getWidth(encoding.getGlyphName(code));
				if (width >= 0)
					widths.put(Integer.valueOf(code), Double.valueOf(width));
			}
			return new GlyphCodeTable(widths, missingWidth);
		}
		// With a MissingWidth alone, every code gets that width; with nothing at all, null.
		return missingWidth >= 0 ? new GlyphCodeTable(0, null, missingWidth) : null;
	}
}
