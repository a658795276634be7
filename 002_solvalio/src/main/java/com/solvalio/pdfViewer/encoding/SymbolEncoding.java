/*
 * Supplies the built-in encoding of the standard Symbol font to FontEncoding as two parallel
 * 256-entry arrays: TABLE holds the Unicode value of each code and NAMES its glyph name. Unlike
 * MacRomanEncoding and WinAnsiEncoding, it keeps no shared instance, so each construction copies
 * both static arrays into a new, independent encoding. Decoding through SimpleEncoding takes glyph
 * chars and text from TABLE, and CffGlyphs finds glyphs in an embedded program by the NAMES
 * entries.
 */
package com.solvalio.pdfViewer.encoding;

/**
 * The built-in encoding of the standard Symbol font: the Unicode value and the glyph name of each
 * code (0 and null where the code shows nothing).
 */
public class SymbolEncoding extends FontEncoding {
	/**
	 * Indexed by code from 0 to 255, and a zero entry means the code shows nothing. Here codes 0
	 * to 31, 127 to 159, 240 and 255 hold zero, so SimpleEncoding.decodeCodes keeps the raw code
	 * as the glyph char and gives no text for them unless a ToUnicode CMap supplies it. Every
	 * nonzero entry becomes both the glyph char and the default text of its code. Editing a value
	 * changes the text that is extracted and matched for that code, but not which outline is
	 * drawn, since outlines are looked up by name.
	 */
	private static final char[] TABLE = {
		0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
		0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
		0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
		0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
		0x0020, 0x0021, 0x2200, 0x0023, 0x2203, 0x0025, 0x0026, 0x220b,
		0x0028, 0x0029, 0x2217, 0x002b, 0x002c, 0x2212, 0x002e, 0x002f,
		0x0030, 0x0031, 0x0032, 0x0033, 0x0034, 0x0035, 0x0036, 0x0037,
		0x0038, 0x0039, 0x003a, 0x003b, 0x003c, 0x003d, 0x003e, 0x003f,
		0x2245, 0x0391, 0x0392, 0x03a7, 0x2206, 0x0395, 0x03a6, 0x0393,
		0x0397, 0x0399, 0x03d1, 0x039a, 0x039b, 0x039c, 0x039d, 0x039f,
		0x03a0, 0x0398, 0x03a1, 0x03a3, 0x03a4, 0x03a5, 0x03c2, 0x2126,
		0x039e, 0x03a8, 0x0396, 0x005b, 0x2234, 0x005d, 0x22a5, 0x005f,
		0xf8e5, 0x03b1, 0x03b2, 0x03c7, 0x03b4, 0x03b5, 0x03c6, 0x03b3,
		0x03b7, 0x03b9, 0x03d5, 0x03ba, 0x03bb, 0x00b5, 0x03bd, 0x03bf,
		0x03c0, 0x03b8, 0x03c1, 0x03c3, 0x03c4, 0x03c5, 0x03d6, 0x03c9,
		0x03be, 0x03c8, 0x03b6, 0x007b, 0x007c, 0x007d, 0x223c, 0x0000,
		0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
		0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
		0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
		0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000,
		0x20ac, 0x03d2, 0x2032, 0x2264, 0x2044, 0x221e, 0x0192, 0x2663,
		0x2666, 0x2665, 0x2660, 0x2194, 0x2190, 0x2191, 0x2192, 0x2193,
		0x00b0, 0x00b1, 0x2033, 0x2265, 0x00d7, 0x221d, 0x2202, 0x2022,
		0x00f7, 0x2260, 0x2261, 0x2248, 0x2026, 0xf8e6, 0xf8e7, 0x21b5,
		0x2135, 0x2111, 0x211c, 0x2118, 0x2297, 0x2295, 0x2205, 0x2229,
		0x222a, 0x2283, 0x2287, 0x2284, 0x2282, 0x2286, 0x2208, 0x2209,
		0x2220, 0x2207, 0xf6da, 0xf6d9, 0xf6db, 0x220f, 0x221a, 0x22c5,
		0x00ac, 0x2227, 0x2228, 0x21d4, 0x21d0, 0x21d1, 0x21d2, 0x21d3,
		0x25ca, 0x2329, 0xf8e8, 0xf8e9, 0xf8ea, 0x2211, 0xf8eb, 0xf8ec,
		0xf8ed, 0xf8ee, 0xf8ef, 0xf8f0, 0xf8f1, 0xf8f2, 0xf8f3, 0xf8f4,
		0x0000, 0x232a, 0x222b, 0x2320, 0xf8f5, 0x2321, 0xf8f6, 0xf8f7,
		0xf8f8, 0xf8f9, 0xf8fa, 0xf8fb, 0xf8fc, 0xf8fd, 0xf8fe, 0x0000,
	};

	/**
	 * Must stay aligned with TABLE entry for entry: NAMES[i] names the glyph of code i, and it is
	 * null exactly where TABLE holds zero (codes 0 to 31, 127 to 159, 240 and 255).
	 * SimpleEncoding.getGlyphName returns these names, and CffGlyphs passes them to
	 * CffOutlines.getGlyphForName. A name that the embedded program's charset lacks gives glyph 0,
	 * after which the program's own built-in encoding is tried for the same code. Reordering or
	 * shifting this array therefore changes which outline each code draws.
	 */
	private static final String[] NAMES = {
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		"space", "exclam", "universal", "numbersign", "existential", "percent", "ampersand", "suchthat",
		"parenleft", "parenright", "asteriskmath", "plus", "comma", "minus", "period", "slash",
		"zero", "one", "two", "three", "four", "five", "six", "seven",
		"eight", "nine", "colon", "semicolon", "less", "equal", "greater", "question",
		"congruent", "Alpha", "Beta", "Chi", "Delta", "Epsilon", "Phi", "Gamma",
		"Eta", "Iota", "theta1", "Kappa", "Lambda", "Mu", "Nu", "Omicron",
		"Pi", "Theta", "Rho", "Sigma", "Tau", "Upsilon", "sigma1", "Omega",
		"Xi", "Psi", "Zeta", "bracketleft", "therefore", "bracketright", "perpendicular", "underscore",
		"radicalex", "alpha", "beta", "chi", "delta", "epsilon", "phi", "gamma",
		"eta", "iota", "phi1", "kappa", "lambda", "mu", "nu", "omicron",
		"pi", "theta", "rho", "sigma", "tau", "upsilon", "omega1", "omega",
		"xi", "psi", "zeta", "braceleft", "bar", "braceright", "similar", null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		"Euro", "Upsilon1", "minute", "lessequal", "fraction", "infinity", "florin", "club",
		"diamond", "heart", "spade", "arrowboth", "arrowleft", "arrowup", "arrowright", "arrowdown",
		"degree", "plusminus", "second", "greaterequal", "multiply", "proportional", "partialdiff", "bullet",
		"divide", "notequal", "equivalence", "approxequal", "ellipsis", "arrowvertex", "arrowhorizex", "carriagereturn",
		"aleph", "Ifraktur", "Rfraktur", "weierstrass", "circlemultiply", "circleplus", "emptyset", "intersection",
		"union", "propersuperset", "reflexsuperset", "notsubset", "propersubset", "reflexsubset", "element", "notelement",
		"angle", "gradient", "registerserif", "copyrightserif", "trademarkserif", "product", "radical", "dotmath",
		"logicalnot", "logicaland", "logicalor", "arrowdblboth", "arrowdblleft", "arrowdblup", "arrowdblright", "arrowdbldown",
		"lozenge", "angleleft", "registersans", "copyrightsans", "trademarksans", "summation", "parenlefttp", "parenleftex",
		"parenleftbt", "bracketlefttp", "bracketleftex", "bracketleftbt", "bracelefttp", "braceleftmid", "braceleftbt", "braceex",
		null, "angleright", "integral", "integraltp", "integralex", "integralbt", "parenrighttp", "parenrightex",
		"parenrightbt", "bracketrighttp", "bracketrightex", "bracketrightbt", "bracerighttp", "bracerightmid", "bracerightbt", null,
	};

	public SymbolEncoding() {
		// Both arrays are copied on every construction, so one instance's arrays never affect
		// another instance or the static tables.
		super(TABLE.clone(), NAMES.clone(), "Symbol"); //$NON-NLS-1$
	}
}
