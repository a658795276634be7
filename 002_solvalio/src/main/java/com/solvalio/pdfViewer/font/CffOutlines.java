/*
 * Parses a CFF font program once, in the constructor, into offset arrays and lookup maps, and
 * interprets Type 2 charstrings on demand to build glyph paths. parse reads the header, then the
 * Name, Top DICT, String and Global Subr INDEXes, the CharStrings, the local subrs of each Private
 * DICT (one per Font DICT in a CID-keyed font, with FDSelect choosing per glyph), the charset and,
 * for name-keyed fonts, the encoding. getGlyph runs a fresh CharString interpreter over one
 * glyph's bytes; the interpreter recurses into subrs and calls getGlyph again for seac base and
 * accent glyphs. Every lookup that finds nothing returns glyph 0.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdfViewer.encoding.StandardEncoding;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CFF font program (FontFile3 /Type1C or /CIDFontType0C) read for its glyph outlines: the
 * Type 2 charstrings of its glyphs, found by glyph index, by glyph name (its charset), by code
 * (its built-in encoding) or, in a CID-keyed font, by CID. Outlines are in glyph space; the font
 * matrix takes them to text space.
 */
public class CffOutlines {
	/**
	 * Indexed by SID: SIDs below this array's length name these strings, and higher SIDs index the
	 * font's own String INDEX (see stringOf).
	 */
	private static final String[] STANDARD_STRINGS = {
		".notdef", "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand",
		"quoteright", "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period",
		"slash", "zero", "one", "two", "three", "four", "five", "six",
		"seven", "eight", "nine", "colon", "semicolon", "less", "equal", "greater",
		"question", "at", "A", "B", "C", "D", "E", "F",
		"G", "H", "I", "J", "K", "L", "M", "N",
		"O", "P", "Q", "R", "S", "T", "U", "V",
		"W", "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum",
		"underscore", "quoteleft", "a", "b", "c", "d", "e", "f",
		"g", "h", "i", "j", "k", "l", "m", "n",
		"o", "p", "q", "r", "s", "t", "u", "v",
		"w", "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde",
		"exclamdown", "cent", "sterling", "fraction", "yen", "florin", "section", "currency",
		"quotesingle", "quotedblleft", "guillemotleft", "guilsinglleft", "guilsinglright", "fi", "fl", "endash",
		"dagger", "daggerdbl", "periodcentered", "paragraph", "bullet", "quotesinglbase", "quotedblbase", "quotedblright",
		"guillemotright", "ellipsis", "perthousand", "questiondown", "grave", "acute", "circumflex", "tilde",
		"macron", "breve", "dotaccent", "dieresis", "ring", "cedilla", "hungarumlaut", "ogonek",
		"caron", "emdash", "AE", "ordfeminine", "Lslash", "Oslash", "OE", "ordmasculine",
		"ae", "dotlessi", "lslash", "oslash", "oe", "germandbls", "onesuperior", "logicalnot",
		"mu", "trademark", "Eth", "onehalf", "plusminus", "Thorn", "onequarter", "divide",
		"brokenbar", "degree", "thorn", "threequarters", "twosuperior", "registered", "minus", "eth",
		"multiply", "threesuperior", "copyright", "Aacute", "Acircumflex", "Adieresis", "Agrave", "Aring",
		"Atilde", "Ccedilla", "Eacute", "Ecircumflex", "Edieresis", "Egrave", "Iacute", "Icircumflex",
		"Idieresis", "Igrave", "Ntilde", "Oacute", "Ocircumflex", "Odieresis", "Ograve", "Otilde",
		"Scaron", "Uacute", "Ucircumflex", "Udieresis", "Ugrave", "Yacute", "Ydieresis", "Zcaron",
		"aacute", "acircumflex", "adieresis", "agrave", "aring", "atilde", "ccedilla", "eacute",
		"ecircumflex", "edieresis", "egrave", "iacute", "icircumflex", "idieresis", "igrave", "ntilde",
		"oacute", "ocircumflex", "odieresis", "ograve", "otilde", "scaron", "uacute", "ucircumflex",
		"udieresis", "ugrave", "yacute", "ydieresis", "zcaron", "exclamsmall", "Hungarumlautsmall", "dollaroldstyle",
		"dollarsuperior", "ampersandsmall", "Acutesmall", "parenleftsuperior", "parenrightsuperior", "twodotenleader", "onedotenleader", "zerooldstyle",
		"oneoldstyle", "twooldstyle", "threeoldstyle", "fouroldstyle", "fiveoldstyle", "sixoldstyle", "sevenoldstyle", "eightoldstyle",
		"nineoldstyle", "commasuperior", "threequartersemdash", "periodsuperior", "questionsmall", "asuperior", "bsuperior", "centsuperior",
		"dsuperior", "esuperior", "isuperior", "lsuperior", "msuperior", "nsuperior", "osuperior", "rsuperior",
		"ssuperior", "tsuperior", "ff", "ffi", "ffl", "parenleftinferior", "parenrightinferior", "Circumflexsmall",
		"hyphensuperior", "Gravesmall", "Asmall", "Bsmall", "Csmall", "Dsmall", "Esmall", "Fsmall",
		"Gsmall", "Hsmall", "Ismall", "Jsmall", "Ksmall", "Lsmall", "Msmall", "Nsmall",
		"Osmall", "Psmall", "Qsmall", "Rsmall", "Ssmall", "Tsmall", "Usmall", "Vsmall",
		"Wsmall", "Xsmall", "Ysmall", "Zsmall", "colonmonetary", "onefitted", "rupiah", "Tildesmall",
		"exclamdownsmall", "centoldstyle", "Lslashsmall", "Scaronsmall", "Zcaronsmall", "Dieresissmall", "Brevesmall", "Caronsmall",
		"Dotaccentsmall", "Macronsmall", "figuredash", "hypheninferior", "Ogoneksmall", "Ringsmall", "Cedillasmall", "questiondownsmall",
		"oneeighth", "threeeighths", "fiveeighths", "seveneighths", "onethird", "twothirds", "zerosuperior", "foursuperior",
		"fivesuperior", "sixsuperior", "sevensuperior", "eightsuperior", "ninesuperior", "zeroinferior", "oneinferior", "twoinferior",
		"threeinferior", "fourinferior", "fiveinferior", "sixinferior", "seveninferior", "eightinferior", "nineinferior", "centinferior",
		"dollarinferior", "periodinferior", "commainferior", "Agravesmall", "Aacutesmall", "Acircumflexsmall", "Atildesmall", "Adieresissmall",
		"Aringsmall", "AEsmall", "Ccedillasmall", "Egravesmall", "Eacutesmall", "Ecircumflexsmall", "Edieresissmall", "Igravesmall",
		"Iacutesmall", "Icircumflexsmall", "Idieresissmall", "Ethsmall", "Ntildesmall", "Ogravesmall", "Oacutesmall", "Ocircumflexsmall",
		"Otildesmall", "Odieresissmall", "OEsmall", "Oslashsmall", "Ugravesmall", "Uacutesmall", "Ucircumflexsmall", "Udieresissmall",
		"Yacutesmall", "Thornsmall", "Ydieresissmall", "001.000", "001.001", "001.002", "001.003", "Black",
		"Bold", "Book", "Light", "Medium", "Regular", "Roman", "Semibold",
	};

	private final byte[] data;
	/**
	 * INDEX offsets, in which element i spans charStrings[i] to charStrings[i+1], so the array has
	 * one more entry than there are glyphs. globalSubrs and each localSubrs entry have the same
	 * layout.
	 */
	private int[] charStrings;
	private int[] globalSubrs;
	/**
	 * One local subr INDEX per Font DICT; a Private DICT without Subrs leaves its entry null.
	 */
	private int[][] localSubrs;
	/**
	 * Font DICT index of each glyph, set only for CID-keyed fonts; getGlyph uses 0 otherwise.
	 */
	private int[] fdSelect;
	private String[] strings;
	private String[] glyphNames;
	/**
	 * Set only in CID-keyed fonts, while glyphNames and gidsByName are set only in the others;
	 * readCharset fills one pair and leaves the other null.
	 */
	private int[] cids;
	private Map<String, Integer> gidsByName;
	private Map<Integer, Integer> gidsByCid;
	/**
	 * Built-in encoding from code to glyph index; it stays null in CID-keyed fonts, so
	 * getGlyphForCode returns 0 there.
	 */
	private int[] codeToGid;
	/**
	 * Default glyph space of 1000 units per em, replaced when the Top DICT has a FontMatrix of six
	 * numbers.
	 */
	private AffineTransform fontMatrix = new AffineTransform(0.001, 0, 0, 0.001, 0, 0);
	private boolean cidKeyed;

	/**
	 * Reads the program; throws IllegalArgumentException when it is not a CFF program this class
	 * can read.
	 */
	public CffOutlines(byte[] data) {
		this.data = data;
		try {
			parse();
		} catch (RuntimeException e) {
			// Any runtime error during parsing, such as an offset past the end of data, becomes
			// one IllegalArgumentException that carries the original exception's text.
			throw new IllegalArgumentException("Invalid CFF font program: " + e); //$NON-NLS-1$
		}
	}

	public AffineTransform getFontMatrix() {
		// Returns a copy, so callers such as CffGlyphs can concatenate onto it without changing
		// this program.
		return new AffineTransform(fontMatrix);
	}

	public boolean isCidKeyed() {
		return cidKeyed;
	}

	public int getGlyphCount() {
		// The offset array has one extra entry, so this is the number of glyphs.
		return charStrings.length - 1;
	}

	private int card8(int at) {
		return data[at] & 0xff;
	}

	private int card16(int at) {
		return (card8(at) << 8) | card8(at + 1);
	}

	/**
	 * Big-endian unsigned integer of 1 to 4 bytes; for example, size 3 over bytes 01 02 03 gives
	 * 0x010203.
	 */
	private int offset(int at, int size) {
		int v = 0;
		for (int i = 0; i < size; i++)
			v = (v << 8) | card8(at + i);
		return v;
	}

	/**
	 * The start of each element of the INDEX at pos and, last, the end of its data; end[0] gets
	 * the position after the INDEX.
	 */
	private int[] readIndex(int pos, int[] end) {
		// Format: a 16-bit count, a 1-byte offSize, count+1 offsets, then the data.
		int count = card16(pos);
		// An empty INDEX is only its two count bytes, with no offSize. The single entry returned
		// makes its element count, length minus 1, equal to 0.
		if (count == 0) {
			end[0] = pos + 2;
			return new int[] { pos + 2 };
		}
		int offSize = card8(pos + 2);
		// Offsets count from 1 at the byte before the data, hence the -1. For example, with count
		// 2 and offSize 1 at pos 10, base is 10+3+3-1 = 15, so offset 1 points at 16, the first
		// data byte.
		int base = pos + 3 + (count + 1) * offSize - 1;
		int[] offsets = new int[count + 1];
		for (int i = 0; i <= count; i++)
			offsets[i] = base + offset(pos + 3 + i * offSize, offSize);
		// The last offset marks where the next structure starts.
		end[0] = offsets[count];
		return offsets;
	}

	/**
	 * The operands of each operator of a DICT, by operator (12 x as 1200 + x).
	 */
	private Map<Integer, double[]> readDict(int start, int end) {
		// Operands pile up until an operator byte stores them all under that operator.
		Map<Integer, double[]> dict = new HashMap<Integer, double[]>();
		List<Double> operands = new ArrayList<Double>();
		int pos = start;
		while (pos < end) {
			int b0 = card8(pos);
			// Bytes 0 to 21 are operators. An operator that appears again overwrites its earlier
			// operands.
			if (b0 <= 21) {
				int op = b0;
				pos++;
				if (b0 == 12) {
					// Two-byte operators are stored as 1200 plus the second byte, so for example
					// 12 7 (FontMatrix) is stored as 1207.
					op = 1200 + card8(pos);
					pos++;
				}
				double[] values = new double[operands.size()];
				for (int i = 0; i < values.length; i++)
					values[i] = operands.get(i).doubleValue();
				dict.put(Integer.valueOf(op), values);
				operands.clear();
			} else if (b0 == 28) {
				// 28: a 16-bit signed integer, where the short cast keeps the sign, so bytes FF FE
				// give -2.
				operands.add(Double.valueOf((short) card16(pos + 1)));
				pos += 3;
			} else if (b0 == 29) {
				// 29: a 32-bit big-endian integer.
				operands.add(Double.valueOf(offset(pos + 1, 4)));
				pos += 5;
			} else if (b0 == 30) {
				// 30: a real number packed into nibbles and ended by nibble 0xf. For example,
				// bytes E2 A5 FF read as "-", "2", ".", "5", which gives -2.5. Nibble 0xd adds
				// nothing.
				StringBuffer sb = new StringBuffer();
				pos++;
				boolean done = false;
				while (!done) {
					int b = card8(pos++);
					for (int nibble : new int[] { b >> 4, b & 0xf }) {
						if (nibble <= 9)
							sb.append((char) ('0' + nibble));
						else if (nibble == 0xa)
							sb.append('.');
						else if (nibble == 0xb)
							sb.append('E');
						else if (nibble == 0xc)
							sb.append("E-"); //$NON-NLS-1$
						else if (nibble == 0xe)
							sb.append('-');
						else if (nibble == 0xf) {
							done = true;
							break;
						}
					}
				}
				// A number with no digits reads as 0.
				operands.add(Double.valueOf(sb.length() == 0 ? 0 : Double.parseDouble(sb.toString())));
			} else if (b0 >= 32 && b0 <= 246) {
				// 32 to 246: a one-byte value of b0 - 139, so 139 gives 0 and 32 gives -107.
				operands.add(Double.valueOf(b0 - 139));
				pos++;
			} else if (b0 >= 247 && b0 <= 250) {
				// 247 to 250: a two-byte value; for example 247 0 gives 108 and 250 255 gives
				// 1131.
				operands.add(Double.valueOf((b0 - 247) * 256 + card8(pos + 1) + 108));
				pos += 2;
			} else if (b0 >= 251 && b0 <= 254) {
				// 251 to 254: the negative mirror, so 251 0 gives -108.
				operands.add(Double.valueOf(-(b0 - 251) * 256 - card8(pos + 1) - 108));
				pos += 2;
			} else {
				// The remaining bytes (22 to 27, 31 and 255) are skipped one at a time.
				pos++;
			}
		}
		return dict;
	}

	/**
	 * Returns operand number index of an operator, truncated to int, or def when the operator or
	 * that operand is absent. For Private (18) the operands are [size, offset].
	 */
	private static int intOf(Map<Integer, double[]> dict, int op, int index, int def) {
		double[] v = dict.get(Integer.valueOf(op));
		return v != null && v.length > index ? (int) v[index] : def;
	}

	/**
	 * SIDs beyond the standard strings index the String INDEX, and a SID beyond both gives null.
	 */
	private String stringOf(int sid) {
		if (sid < STANDARD_STRINGS.length)
			return STANDARD_STRINGS[sid];
		int i = sid - STANDARD_STRINGS.length;
		return strings != null && i < strings.length ? strings[i] : null;
	}

	private int[] readSubrs(Map<Integer, double[]> privateDict, int privateStart) {
		// Subrs (19) is an offset from the start of the Private DICT. When it is absent there are
		// no local subrs, and callsubr then does nothing.
		int subrs = intOf(privateDict, 19, 0, -1);
		if (subrs < 0)
			return null;
		return readIndex(privateStart + subrs, new int[1]);
	}

	private void parse() {
		int[] end = new int[1];
		// Byte 2 of the header is the header's size, so the Name INDEX starts right after it.
		int hdrSize = card8(2);
		// The Name INDEX is only skipped; its end gives the start of the Top DICT INDEX.
		readIndex(hdrSize, end); // names
		int[] topDicts = readIndex(end[0], end);
		int[] stringIndex = readIndex(end[0], end);
		globalSubrs = readIndex(end[0], end);

		// strings[i] belongs to SID STANDARD_STRINGS.length + i.
		strings = new String[stringIndex.length - 1];
		for (int i = 0; i < strings.length; i++)
			strings[i] = new String(data, stringIndex[i], stringIndex[i + 1] - stringIndex[i], java.nio.charset.StandardCharsets.ISO_8859_1);

		// Only the first Top DICT is read, so a CFF that holds several fonts uses its first one.
		Map<Integer, double[]> top = readDict(topDicts[0], topDicts[1]);
		double[] matrix = top.get(Integer.valueOf(1207));
		if (matrix != null && matrix.length == 6)
			fontMatrix = new AffineTransform(matrix);
		// CharStrings (17) is an absolute offset into data.
		charStrings = readIndex(intOf(top, 17, 0, 0), end);
		int glyphs = charStrings.length - 1;
		// ROS (12 30) marks a CID-keyed font. readCharset and the branch below both depend on this
		// flag, so it must be set first.
		cidKeyed = top.containsKey(Integer.valueOf(1230));

		if (cidKeyed) {
			// FDArray (12 36): one Font DICT per element, each pointing to its own Private DICT.
			int[] fds = readIndex(intOf(top, 1236, 0, 0), end);
			localSubrs = new int[fds.length - 1][];
			for (int i = 0; i < localSubrs.length; i++) {
				Map<Integer, double[]> fd = readDict(fds[i], fds[i + 1]);
				int size = intOf(fd, 18, 0, 0);
				int at = intOf(fd, 18, 1, 0);
				// Each Private DICT spans at to at+size, and its Subrs offset is relative to at.
				localSubrs[i] = readSubrs(readDict(at, at + size), at);
			}
			// FDSelect (12 37) gives each glyph its Font DICT.
			fdSelect = readFdSelect(intOf(top, 1237, 0, 0), glyphs);
		} else {
			int size = intOf(top, 18, 0, 0);
			int at = intOf(top, 18, 1, 0);
			localSubrs = new int[][] { readSubrs(readDict(at, at + size), at) };
		}

		// Runs after charStrings is read, so the glyph count is known. For CID-keyed fonts the
		// values it reads are CIDs rather than SIDs.
		readCharset(intOf(top, 15, 0, 0), glyphs);
		// readEncoding resolves names through gidsByName, which readCharset builds, so this order
		// must stay.
		if (!cidKeyed)
			readEncoding(intOf(top, 16, 0, 0));
	}

	private int[] readFdSelect(int pos, int glyphs) {
		int[] select = new int[glyphs];
		// Format 0 has one byte per glyph, and format 3 has ranges. Any other format leaves every
		// glyph on Font DICT 0.
		int format = card8(pos);
		if (format == 0) {
			for (int i = 0; i < glyphs; i++)
				select[i] = card8(pos + 1 + i);
		} else if (format == 3) {
			int ranges = card16(pos + 1);
			for (int r = 0; r < ranges; r++) {
				int first = card16(pos + 3 + r * 3);
				int fd = card8(pos + 5 + r * 3);
				int next = card16(pos + 6 + r * 3);
				// Each range covers glyphs from its first up to the next range's first, or up to
				// the sentinel for the last range. For example, ranges (0, fd 0) and (5, fd 1)
				// with sentinel 9 give glyphs 0 to 4 Font DICT 0 and glyphs 5 to 8 Font DICT 1.
				for (int g = first; g < next && g < glyphs; g++)
					select[g] = fd;
			}
		}
		return select;
	}

	/**
	 * The SID (or, in a CID-keyed font, the CID) of each glyph.
	 */
	private void readCharset(int pos, int glyphs) {
		int[] sids = new int[glyphs];
		// The values 0, 1 and 2 are identifiers of predefined charsets, not positions. Glyph i
		// then gets SID i, so for example glyph 5 gets SID 5.
		if (pos == 0 || pos == 1 || pos == 2) {
			// the predefined ISOAdobe charset (the expert ones are read as it too)
			for (int i = 0; i < glyphs; i++)
				sids[i] = i;
		} else {
			int format = card8(pos);
			int at = pos + 1;
			// Glyph 0 is not listed in the data, so sids[0] stays 0.
			int gid = 1;
			if (format == 0) {
				for (; gid < glyphs; gid++, at += 2)
					sids[gid] = card16(at);
			} else {
				while (gid < glyphs) {
					int first = card16(at);
					// Format 1 stores the count of glyphs left in 8 bits and format 2 in 16 bits.
					// A range covers first to first+left, so for example first 34 with left 2
					// gives SIDs 34, 35 and 36.
					int left = format == 1 ? card8(at + 2) : card16(at + 2);
					at += format == 1 ? 3 : 4;
					for (int i = 0; i <= left && gid < glyphs; i++)
						sids[gid++] = first + i;
				}
			}
		}
		if (cidKeyed) {
			cids = sids;
			gidsByCid = new HashMap<Integer, Integer>();
			// A CID that appears twice maps to its last glyph, because each put replaces the
			// previous one.
			for (int g = 0; g < glyphs; g++)
				gidsByCid.put(Integer.valueOf(sids[g]), Integer.valueOf(g));
		} else {
			glyphNames = new String[glyphs];
			gidsByName = new HashMap<String, Integer>();
			for (int g = 0; g < glyphs; g++) {
				glyphNames[g] = stringOf(sids[g]);
				// A name that appears twice keeps its first glyph.
				if (glyphNames[g] != null && !gidsByName.containsKey(glyphNames[g]))
					gidsByName.put(glyphNames[g], Integer.valueOf(g));
			}
		}
	}

	private void readEncoding(int pos) {
		codeToGid = new int[256];
		// The values 0 and 1 are predefined identifiers, so codes are mapped through the standard
		// encoding's names to this font's charset. Codes whose name the charset lacks get glyph 0.
		if (pos == 0 || pos == 1) {
			// the standard encoding (the expert one is read as it too)
			String[] names = StandardEncoding.getInstance().getGlyphNames();
			for (int code = 0; code < 256; code++)
				codeToGid[code] = names[code] != null ? getGlyphForName(names[code]) : 0;
			return;
		}
		int format = card8(pos);
		int at = pos + 1;
		// The low seven bits give the format, and the high bit signals that supplements follow.
		if ((format & 0x7f) == 0) {
			int n = card8(at++);
			// Format 0 lists one code per glyph starting at glyph 1, so the i-th code listed maps
			// to glyph i+1. Codes that are not listed stay 0.
			for (int i = 0; i < n; i++)
				codeToGid[card8(at++)] = i + 1;
		} else {
			int ranges = card8(at++);
			// Format 1: each range assigns consecutive codes to the next glyphs in order. For
			// example, ranges (65, left 2) and (97, left 0) give 65→1, 66→2, 67→3 and 97→4.
			int gid = 1;
			for (int r = 0; r < ranges; r++) {
				int first = card8(at);
				int left = card8(at + 1);
				at += 2;
				for (int i = 0; i <= left && first + i < 256; i++)
					codeToGid[first + i] = gid++;
			}
		}
		// Each supplement gives a code and a glyph SID, resolved by name through the charset. It
		// overrides whatever the format part assigned to that code.
		if ((format & 0x80) != 0) {
			int n = card8(at++);
			for (int i = 0; i < n; i++, at += 3)
				codeToGid[card8(at)] = getGlyphForName(stringOf(card16(at + 1)));
		}
	}

	/**
	 * The index of the glyph of that name, 0 (.notdef) when there is none.
	 */
	public int getGlyphForName(String name) {
		// A null name, or a CID-keyed font (which has no name map), gives 0.
		Integer gid = gidsByName != null && name != null ? gidsByName.get(name) : null;
		return gid == null ? 0 : gid.intValue();
	}

	/**
	 * The index of the glyph of a CID; in a font that is not CID-keyed the CID is the index.
	 */
	public int getGlyphForCid(int cid) {
		// Without a CID map, the CID itself is the glyph index when it is in range. For example, 3
		// gives glyph 3, while 70000 in a 500-glyph font gives 0.
		if (gidsByCid == null)
			return cid >= 0 && cid <= getGlyphCount() ? cid : 0;
		Integer gid = gidsByCid.get(Integer.valueOf(cid));
		return gid == null ? 0 : gid.intValue();
	}

	/**
	 * The index of the glyph its built-in encoding gives a code.
	 */
	public int getGlyphForCode(int code) {
		// A code outside 0 to 255, or a CID-keyed font, gives 0.
		return codeToGid != null && code >= 0 && code < 256 ? codeToGid[code] : 0;
	}

	/**
	 * The outline of a glyph in glyph space; empty for an index outside the font.
	 */
	public GeneralPath getGlyph(int gid) {
		GeneralPath path = new GeneralPath();
		// An index outside 0 to glyphs-1 gives an empty path.
		if (gid < 0 || gid >= charStrings.length - 1)
			return path;
		// Fonts that are not CID-keyed use the single local subr INDEX at position 0.
		int fd = fdSelect != null && gid < fdSelect.length ? fdSelect[gid] : 0;
		int[] subrs = localSubrs != null && fd < localSubrs.length ? localSubrs[fd] : null;
		// Each call gets a new interpreter, so stack, point and hint state never carry over
		// between glyphs. seac's base and accent each call getGlyph again for the same reason.
		new CharString(path, subrs).run(charStrings[gid], charStrings[gid + 1], 0);
		return path;
	}

	private static int bias(int[] index) {
		int count = index == null ? 0 : index.length - 1;
		// Subr numbers in charstrings are stored minus this bias. For example, with 100 subrs the
		// bias is 107, so operand -107 calls subr 0; with 2000 subrs the bias is 1131.
		return count < 1240 ? 107 : count < 33900 ? 1131 : 32768;
	}

	/**
	 * The interpreter of Type 2 charstrings: paints the path of one glyph.
	 */
	private class CharString {
		private final GeneralPath path;
		private final int[] subrs;
		/**
		 * Fixed at 48 entries; push silently drops any value beyond that.
		 */
		private final double[] stack = new double[48];
		private int sp;
		/**
		 * Current point in glyph space; every path operator adds its deltas to it.
		 */
		private double x;
		private double y;
		/**
		 * Stems declared so far, including those implied by the operands before a hintmask. This
		 * count sets how many mask bytes follow each hintmask.
		 */
		private int stems;
		/**
		 * The width may appear only once, before the first operator that clears the stack.
		 */
		private boolean widthDone;
		/**
		 * An open subpath is closed before the next moveto and at endchar.
		 */
		private boolean open;
		private boolean ended;

		CharString(GeneralPath path, int[] subrs) {
			this.path = path;
			this.subrs = subrs;
		}

		private void push(double v) {
			if (sp < stack.length)
				stack[sp++] = v;
		}

		/**
		 * The first stack-clearing operator may carry the advance width before its arguments.
		 */
		private void width(boolean odd) {
			// odd means one operand more than the operator takes: the leading advance width, which
			// is dropped by shifting the stack down. For example, [w, dx, dy] before rmoveto
			// becomes [dx, dy].
			if (!widthDone) {
				widthDone = true;
				if (odd && sp > 0) {
					System.arraycopy(stack, 1, stack, 0, sp - 1);
					sp--;
				}
			}
		}

		private void moveTo(double dx, double dy) {
			closeOpen();
			x += dx;
			y += dy;
			path.moveTo((float) x, (float) y);
			open = true;
		}

		private void lineTo(double dx, double dy) {
			x += dx;
			y += dy;
			path.lineTo((float) x, (float) y);
		}

		private void curveTo(double dx1, double dy1, double dx2, double dy2, double dx3, double dy3) {
			double x1 = x + dx1;
			double y1 = y + dy1;
			double x2 = x1 + dx2;
			double y2 = y1 + dy2;
			x = x2 + dx3;
			y = y2 + dy3;
			path.curveTo((float) x1, (float) y1, (float) x2, (float) y2, (float) x, (float) y);
		}

		private void closeOpen() {
			if (open)
				path.closePath();
			open = false;
		}

		void run(int start, int end, int depth) {
			int pos = start;
			while (pos < end && !ended) {
				int b0 = card8(pos++);
				// Bytes 32 to 255 and 28 are operands; all other bytes are operators.
				if (b0 >= 32 || b0 == 28 || b0 == 255) {
					if (b0 == 28) {
						push((short) card16(pos));
						pos += 2;
					} else if (b0 <= 246) {
						push(b0 - 139);
					} else if (b0 <= 250) {
						push((b0 - 247) * 256 + card8(pos++) + 108);
					} else if (b0 <= 254) {
						push(-(b0 - 251) * 256 - card8(pos++) - 108);
					} else {
						// 255: a 16.16 fixed-point number, so 0x00018000 gives 1.5.
						push(offset(pos, 4) / 65536.0);
						pos += 4;
					}
					// Operands are only pushed, and continue skips the operator switch.
					continue;
				}
				switch (b0) {
				case 1: // hstem
				case 3: // vstem
				case 18: // hstemhm
				case 23: // vstemhm
					// Stem operators take pairs of operands, so an odd count means a width comes
					// first.
					width(sp % 2 == 1);
					stems += sp / 2;
					sp = 0;
					break;
				case 19: // hintmask
				case 20: // cntrmask
					width(sp % 2 == 1);
					stems += sp / 2;
					sp = 0;
					// The mask bytes follow the operator, one bit per stem rounded up to whole
					// bytes, so 9 stems take 2 bytes. Operands left pending before the mask count
					// as stems.
					pos += (stems + 7) / 8;
					break;
				case 21: // rmoveto
					// rmoveto takes 2 operands and hmoveto and vmoveto take 1 each, so any extra
					// operand is the width.
					width(sp > 2);
					moveTo(stack[sp - 2], stack[sp - 1]);
					sp = 0;
					break;
				case 22: // hmoveto
					width(sp > 1);
					moveTo(stack[sp - 1], 0);
					sp = 0;
					break;
				case 4: // vmoveto
					width(sp > 1);
					moveTo(0, stack[sp - 1]);
					sp = 0;
					break;
				case 5: // rlineto
					// Takes operands in (dx, dy) pairs, one line per pair.
					for (int i = 0; i + 1 < sp; i += 2)
						lineTo(stack[i], stack[i + 1]);
					sp = 0;
					break;
				case 6: // hlineto
				case 7: // vlineto
					for (int i = 0; i < sp; i++) {
						// hlineto starts horizontal and vlineto starts vertical, and both then
						// alternate. For example, hlineto 10 20 draws (10,0) and then (0,20).
						boolean horizontal = (i % 2 == 0) == (b0 == 6);
						lineTo(horizontal ? stack[i] : 0, horizontal ? 0 : stack[i]);
					}
					sp = 0;
					break;
				case 8: // rrcurveto
					for (int i = 0; i + 5 < sp; i += 6)
						curveTo(stack[i], stack[i + 1], stack[i + 2], stack[i + 3], stack[i + 4], stack[i + 5]);
					sp = 0;
					break;
				case 24: { // rcurveline
					int i = 0;
					// Curves take all but the last two operands, and those two make the final
					// line.
					for (; i + 5 < sp - 2; i += 6)
						curveTo(stack[i], stack[i + 1], stack[i + 2], stack[i + 3], stack[i + 4], stack[i + 5]);
					lineTo(stack[i], stack[i + 1]);
					sp = 0;
					break;
				}
				case 25: { // rlinecurve
					int i = 0;
					// Lines take all but the last six operands, and those six make the final
					// curve.
					for (; i + 1 < sp - 6; i += 2)
						lineTo(stack[i], stack[i + 1]);
					curveTo(stack[i], stack[i + 1], stack[i + 2], stack[i + 3], stack[i + 4], stack[i + 5]);
					sp = 0;
					break;
				}
				case 26: { // vvcurveto
					int i = 0;
					double dx1 = 0;
					// An odd count adds an extra dx1 to the first curve only.
					if (sp % 2 == 1)
						dx1 = stack[i++];
					for (; i + 3 < sp; i += 4) {
						curveTo(dx1, stack[i], stack[i + 1], stack[i + 2], 0, stack[i + 3]);
						dx1 = 0;
					}
					sp = 0;
					break;
				}
				case 27: { // hhcurveto
					int i = 0;
					double dy1 = 0;
					if (sp % 2 == 1)
						dy1 = stack[i++];
					for (; i + 3 < sp; i += 4) {
						curveTo(stack[i], dy1, stack[i + 1], stack[i + 2], stack[i + 3], 0);
						dy1 = 0;
					}
					sp = 0;
					break;
				}
				case 30: // vhcurveto
				case 31: { // hvcurveto
					boolean horizontal = b0 == 31;
					int i = 0;
					while (i + 3 < sp) {
						// The final curve may carry a fifth operand, which gives the end point's
						// other coordinate: dx3 when that curve starts horizontal, dy3 when it
						// starts vertical.
						boolean last = i + 4 >= sp - 1;
						double extra = last && sp - i == 5 ? stack[i + 4] : 0;
						if (horizontal)
							curveTo(stack[i], 0, stack[i + 1], stack[i + 2], extra, stack[i + 3]);
						else
							curveTo(0, stack[i], stack[i + 1], stack[i + 2], stack[i + 3], extra);
						horizontal = !horizontal;
						i += 4;
					}
					sp = 0;
					break;
				}
				case 10: // callsubr
				case 29: { // callgsubr
					// Calls with no operand, or made when depth is above 10, are ignored, so
					// nesting is bounded.
					if (sp == 0 || depth > 10)
						break;
					int[] index = b0 == 10 ? subrs : globalSubrs;
					// Pops the subr number and adds the bias of the chosen INDEX; a result out of
					// range is skipped.
					int n = (int) stack[--sp] + bias(index);
					if (index != null && n >= 0 && n < index.length - 1)
						run(index[n], index[n + 1], depth + 1);
					break;
				}
				case 11: // return
					// Returns to the caller's loop, which carries on after its callsubr.
					return;
				case 14: // endchar
					// endchar takes 0 or 4 operands, so 1 or 5 means a width comes first.
					width(sp == 1 || sp == 5);
					if (sp >= 4)
						seac(stack[sp - 4], stack[sp - 3], (int) stack[sp - 2], (int) stack[sp - 1]);
					closeOpen();
					// ended also stops every enclosing run loop when endchar occurs inside a subr.
					ended = true;
					sp = 0;
					return;
				case 12:
					// The second byte selects the escape operator.
					escape(card8(pos++));
					break;
				default:
					// Unhandled operators only clear the stack.
					sp = 0;
					break;
				}
			}
		}

		private void escape(int op) {
			switch (op) {
			case 35: // flex
				if (sp >= 12) {
					// Two curves from twelve deltas; a thirteenth operand, when present, is
					// ignored.
					curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], stack[5]);
					curveTo(stack[6], stack[7], stack[8], stack[9], stack[10], stack[11]);
				}
				break;
			case 34: // hflex
				if (sp >= 7) {
					double y0 = y;
					curveTo(stack[0], 0, stack[1], stack[2], stack[3], 0);
					// The second curve's dy2 is minus the first curve's rise, so the flex ends at
					// its starting y.
					curveTo(stack[4], 0, stack[5], y0 - y, stack[6], 0);
				}
				break;
			case 36: // hflex1
				if (sp >= 9) {
					double y0 = y;
					curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], 0);
					// The final dy is computed so that the second curve ends back at the starting
					// y.
					curveTo(stack[5], 0, stack[6], stack[7], stack[8], y0 - (y + stack[7]));
				}
				break;
			case 37: // flex1
				if (sp >= 11) {
					double dx = stack[0] + stack[2] + stack[4] + stack[6] + stack[8];
					double dy = stack[1] + stack[3] + stack[5] + stack[7] + stack[9];
					// The last operand moves along the axis with the larger total delta, while the
					// other axis returns to its start. For example, deltas summing to dx 50 and dy
					// 3 make x6 the last operand and y6 -3.
					double x6 = Math.abs(dx) > Math.abs(dy) ? stack[10] : -dx;
					double y6 = Math.abs(dx) > Math.abs(dy) ? -dy : stack[10];
					curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], stack[5]);
					curveTo(stack[6], stack[7], stack[8], stack[9], x6, y6);
				}
				break;
			default:
				break;
			}
			// Every escape clears the stack, whether or not it was handled.
			sp = 0;
		}

		/**
		 * endchar with four arguments: the base glyph and, moved, the accent, both of the standard
		 * encoding.
		 */
		private void seac(double adx, double ady, int bchar, int achar) {
			// bchar and achar are codes of the standard encoding. They become names and then
			// glyphs of this font, and each glyph is drawn by its own getGlyph call.
			String[] names = StandardEncoding.getInstance().getGlyphNames();
			// Codes outside 0 to 255 leave the glyph as it was drawn so far.
			if (bchar < 0 || bchar > 255 || achar < 0 || achar > 255)
				return;
			closeOpen();
			path.append(getGlyph(getGlyphForName(names[bchar])), false);
			GeneralPath accent = getGlyph(getGlyphForName(names[achar]));
			// The accent is shifted by (adx, ady) in glyph space before it joins the base.
			accent.transform(AffineTransform.getTranslateInstance(adx, ady));
			path.append(accent, false);
		}
	}
}
