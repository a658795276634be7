/*
 * Describes one font: its family, style, full, PostScript-style and family,style names, weight,
 * bold and italic, size and family class. Each constructor stores its inputs and the derived,
 * standardFont and fromStandardName flags, and then calls resolveNames. resolveNames uses those
 * flags to pick one path: a fixed table of standard names, parsing a style suffix off a
 * non-standard family name, or building the other names from family and style. Static helpers
 * strip subset prefixes and style suffixes, guess a weight from a name and compare two instances.
 */
package com.solvalio.pdf.dialogs;

public class FontInfo {
	/**
	 * Holds the caller's FAMILY_* value, except that resolveNames forces FAMILY_SWISS for any name
	 * in its fixed table, Times and Courier included.
	 */
	private int familyClass;
	public static final int FAMILY_NONE = 0;
	public static final int FAMILY_ROMAN = 1;
	public static final int FAMILY_SWISS = 2;
	public static final int FAMILY_MODERN = 3;
	public static final int FAMILY_SCRIPT = 4;

	/**
	 * Order matters: in each group the spaced, hyphen and comma forms come before the bare word,
	 * so "Arial Bold" loses " Bold" with its space instead of leaving "Arial ".
	 */
	private static final String [] STYLE_SUFFIXES = { " Bold", "-Bold", ",Bold", "Bold", " Italic", "-Italic", ",Italic", "Italic", " Oblique", "-Oblique", ",Oblique", "Oblique"};

	private String postScriptName;
	private String familyName;
	private String fullName;
	private String styleName;
	private String familyStyleName;
	private int weight;
	private boolean bold;
	private boolean italic;
	/**
	 * derived is set when family and style come in separately, and fromStandardName when the font
	 * is built from a single full name; resolveNames branches on these two and on standardFont.
	 */
	private boolean derived;
	private boolean standardFont;
	private boolean fromStandardName;
	private float size;

	/**
	 * Passes standardFont true, so resolveNames builds the names from the family and flags instead
	 * of parsing the family name.
	 */
	public FontInfo(String familyName, int flags, float size, int familyClass) {
		this(familyName, true, flags, size, familyClass);
	}

	/**
	 * Flag bit 0x01 sets bold and 0x02 sets italic, so flags 3 gives both. With standardFont
	 * false, resolveNames instead looks for a style suffix on familyName.
	 */
	public FontInfo(String familyName, boolean standardFont, int flags, float size, int familyClass) {
		this.familyName = familyName;
		this.standardFont = standardFont;
		this.bold = ((flags & 0x01) == 0x01);
		this.italic = ((flags & 0x02) == 0x02);
		this.derived = true;
		this.size = size;
		this.familyClass = familyClass;
		resolveNames();
	}

	public FontInfo(String familyName, boolean bold, boolean italic, float size, int familyClass) {
		this.familyName = familyName;
		this.standardFont = true;
		this.bold = bold;
		this.italic = italic;
		this.derived = true;
		this.size = size;
		this.familyClass = familyClass;
		resolveNames();
	}

	/**
	 * Starts from a full name only; resolveNames either finds it in the fixed table or works out
	 * family, weight, bold, italic and style from the text.
	 */
	public FontInfo(String font, float size, int familyClass) {
		fullName = font;
		fromStandardName = true;
		this.size = size;
		this.familyClass = familyClass;
		resolveNames();
	}

	public float getSize() {
		return size;
	}

	/**
	 * The size, as the editors pass it to the text attributes of the font.
	 */
	public float getPostScriptName2() {
		return getSize();
	}

	public int getFamilyClass() {
		return familyClass;
	}

	public String getPostScriptName() {
		return postScriptName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getFamilyStyleName() {
		return familyStyleName;
	}

	public String getStyleName() {
		return styleName;
	}

	public String getFamily() {
		return getFamilyName();
	}

	public boolean isBold() {
		return getBold();
	}

	public boolean isItalic() {
		return getItalic();
	}

	public boolean getBold() {
		return bold;
	}

	public boolean getItalic() {
		return italic;
	}

	public int getFontFlags() {
		return FontUtil.styleFlags(bold, italic);
	}

	public int getWeight() {
		return weight;
	}
	
	/**
	 * Each constructor calls this last, after setting every field it reads.
	 */
	private void resolveNames() {
		// A table hit sets every name, the weight and both style flags at once. A full name
		// outside the table falls through to the generic path.
		if (fromStandardName) {
			boolean found = false;
			if (fullName.equals("Times-Roman")) {
				bold = false;
				italic = false;
				familyName = "Times";
				postScriptName = "TimesRoman";
				familyStyleName = "TimesRoman";
				styleName = "Regular";
				weight = 400;
				found = true;
			} else if (fullName.equals("Times-Bold")) {
				bold = true;
				italic = false;
				familyName = "Times";
				postScriptName = "Times-Bold";
				familyStyleName = "Times,Bold";
				styleName = "Bold";
				weight = 700;
				found = true;
			} else if (fullName.equals("Times-BoldItalic")) {
				bold = true;
				italic = true;
				familyName = "Times";
				postScriptName = "Times-BoldItalic";
				familyStyleName = "Times,BoldItalic";
				styleName = "Bold Italic";
				weight = 700;
				found = true;
			} else if (fullName.equals("Times-Italic")) {
				bold = false;
				italic = true;
				familyName = "Times";
				postScriptName = "Times-Italic";
				familyStyleName = "Times,Italic";
				styleName = "Italic";
				weight = 400;
				found = true;
			} else if (fullName.equals("Helvetica")) {
				bold = false;
				italic = false;
				familyName = "Helvetica";
				postScriptName = "Helvetica";
				familyStyleName = "Helvetica";
				styleName = "Regular";
				weight = 400;
				found = true;
			} else if (fullName.equals("Helvetica-Bold")) {
				bold = true;
				italic = false;
				familyName = "Helvetica";
				postScriptName = "Helvetica-Bold";
				familyStyleName = "Helvetica,Bold";
				styleName = "Bold";
				weight = 700;
				found = true;
			} else if (fullName.equals("Helvetica-BoldOblique")) {
				bold = true;
				italic = true;
				familyName = "Helvetica";
				postScriptName = "Helvetica-BoldOblique";
				familyStyleName = "Helvetica,BoldOblique";
				styleName = "Bold Oblique";
				weight = 700;
				found = true;
			} else if (fullName.equals("Helvetica-Italic")) {
				bold = false;
				italic = true;
				familyName = "Helvetica";
				postScriptName = "Helvetica-Italic";
				familyStyleName = "Helvetica,Italic";
				styleName = "Italic";
				weight = 400;
				found = true;
			} else if (fullName.equals("Courier")) {
				bold = false;
				italic = false;
				familyName = "Courier";
				postScriptName = "Courier";
				familyStyleName = "Courier";
				styleName = "Regular";
				weight = 400;
				found = true;
			} else if (fullName.equals("Courier-Bold")) {
				bold = true;
				italic = false;
				familyName = "Courier";
				postScriptName = "Courier-Bold";
				familyStyleName = "Courier,Bold";
				styleName = "Bold";
				weight = 700;
				found = true;
			} else if (fullName.equals("Courier-BoldOblique")) {
				bold = true;
				italic = true;
				familyName = "Courier";
				postScriptName = "Courier-BoldOblique";
				familyStyleName = "Courier,BoldOblique";
				styleName = "Bold Oblique";
				weight = 700;
				found = true;
			} else if (fullName.equals("Courier-Oblique")) {
				bold = false;
				italic = true;
				familyName = "Courier";
				postScriptName = "Courier-Oblique";
				familyStyleName = "Courier,Oblique";
				styleName = "Oblique";
				weight = 400;
				found = true;
			} else if (fullName.equals("Symbol")) {
				bold = false;
				italic = false;
				familyName = "Symbol";
				postScriptName = "Symbol";
				familyStyleName = "Symbol";
				styleName = "";
				weight = 400;
				found = true;
			} else if (fullName.equals("Zapf Dingbats")) {
				bold = false;
				italic = false;
				familyName = "Zapf Dingbats";
				postScriptName = "ZapfDingbats";
				familyStyleName = "ZapfDingbats";
				styleName = "";
				weight = 400;
				found = true;
			}
			// Returning here keeps the table values; otherwise the generic path below would
			// rebuild fullName and postScriptName.
			if (found) {
				familyClass = FAMILY_SWISS;
				derived = true;
				standardFont = true;
				return;
			}
		}
		// Example: "Arial,BoldItalic" keeps that text as postScriptName, and yields familyName
		// "Arial", fullName "Arial Bold Italic", weight 700 and both flags true. Flags can only be
		// switched on here, never off.
		if (derived && !standardFont) {
			if (familyName.endsWith("-Bold") || familyName.endsWith(",Bold")) {
				weight = 700;
				bold = true;
				postScriptName = familyName;
				styleName = "Bold";
				// "-Bold" and ",Bold" are the same length, so one subtraction serves both
				// spellings.
				familyName = familyName.substring(0, familyName.length() - "-Bold".length());
				fullName = familyName + " " + styleName;
				familyStyleName = familyName + ",Bold";
			} else if (familyName.endsWith("-BoldItalic") || familyName.endsWith(",BoldItalic")) {
				weight = 700;
				bold = true;
				italic = true;
				postScriptName = familyName;
				styleName = "Bold Italic";
				familyName = familyName.substring(0, familyName.length() - "-BoldItalic".length());
				fullName = familyName + " " + styleName;
				familyStyleName = familyName + ",BoldItalic";
			} else if (familyName.endsWith("-Italic") || familyName.endsWith(",Italic")) {
				weight = 400;
				italic = true;
				postScriptName = familyName;
				styleName = "Italic";
				familyName = familyName.substring(0, familyName.length() - "-Italic".length());
				fullName = familyName + " " + styleName;
				familyStyleName = familyName + ",Italic";
			}
			return;
		}
		// A full name reaches here only when it is not in the table, so its weight comes from the
		// name; family-plus-flags fonts get 700 or 400 from bold.
		if (fromStandardName) {
			weight = weightFromName(fullName);
		} else if (derived) {
			weight = bold ? 700 : 400;
		}
		// Example: family "Arial Narrow", bold and italic gives styleName "Bold Italic", fullName
		// "Arial Narrow Bold Italic", postScriptName "ArialNarrow-Bold Italic" and familyStyleName
		// "ArialNarrow,BoldItalic".
		if (derived) {
			deriveStyleName();
			if (!styleName.isEmpty()) {
				fullName = familyName + " " + styleName;
				postScriptName = familyName.replace(" ", "") + "-" + styleName;
				familyStyleName = familyName.replace(" ", "") + "," + styleName.replace(" ", "");
			} else {
				fullName = familyName;
				postScriptName = familyName;
				familyStyleName = familyName;
			}
		} else {
			// Example: "Arial Bold Italic" gets weight 700, so bold is true; "Italic" sets italic,
			// and familyName becomes "Arial" while fullName stays as given.
			if (fromStandardName) {
				if (fullName.contains("Italic") || fullName.contains("Oblique")) {
					italic = true;
				}
				bold = weight >= 600;
				deriveStyleName();
			} else {
				return;
			}
			familyName = stripStyleSuffixes(fullName);
			String prev;
			do {
				prev = familyName;
				for (int i = 0; i < STYLE_SUFFIXES.length; i++) {
					if (familyName.endsWith(STYLE_SUFFIXES[i])) {
						familyName = familyName.substring(0, familyName.length() - STYLE_SUFFIXES[i].length());
						break;
					}
				}
			} while (!familyName.equals(prev));
			// Spaces are removed from the family name in both derived names; a plain style leaves
			// them equal to the family name.
			if (!styleName.isEmpty()) {
				postScriptName = familyName.replace(" ", "") + "-" + styleName;
				familyStyleName = familyName.replace(" ", "") + "," + styleName.replace(" ", "");
			} else {
				postScriptName = familyName;
				familyStyleName = familyName;
			}
		}
	}

	/**
	 * Gives an empty style when neither bold nor italic is set, which the callers test to decide
	 * whether to append a style at all.
	 */
	private void deriveStyleName() {
		if (bold && italic) {
			styleName = "Bold Italic";
		} else if (bold) {
			styleName = "Bold";
		} else if (italic) {
			styleName = "Italic";
		} else {
			styleName = "";
		}
	}
	
	/**
	 * Six capital letters followed by '+', the tag PDF puts before the name of an embedded font
	 * subset.
	 */
	public static final String SUBSET_PREFIX_REGEX = "[A-Z]{6}\\+";

	public static boolean hasSubsetPrefix(String name) {

		// Needs more than 7 characters, so a bare "ABCDEF+" with no font name after it gives
		// false.
		if (name.length() > 7 && name.substring(0, 7).matches(SUBSET_PREFIX_REGEX)) {
			return true;
		}
		return false;
	}

	public static String stripSubsetPrefix(String name) {
		// The pattern is not anchored, so the first such run anywhere in the name is removed;
		// "ABCDEF+Arial" becomes "Arial".
		return name.replaceFirst(SUBSET_PREFIX_REGEX, "");
	}
	
	/**
	 * This function tests familyName, size, bold and italic to decide if
	 * two font info objects describe the same 'final' font.
	 */
	public static boolean equalFonts (FontInfo info1, FontInfo info2) {
		// Returns false when either argument is null, even when both are.
		if (info1 == null || info2 == null)
			return false;
		
		// Weight, family class and the derived names are not compared, and sizes must be exactly
		// equal floats.
		if (PdfUtil.stringsEqual (info1.getFamilyName(), info2.getFamilyName ()) &&
			info1.getSize() == info2.getSize() &&
			info1.getBold () == info2.getBold() &&
			info1.getItalic() == info2.getItalic())
			return true;
			
		return false;
	}
	
	/**
	 * Returns 0 for null. Otherwise it lowercases the name and takes the first keyword that
	 * matches: "Arial Bold" gives 700, "Roboto-Light" 300, and a name with no keyword gives 400.
	 */
	public static int weightFromName(String fontName) {
		int weight = 0;
		if (fontName != null) {
			fontName = fontName.toLowerCase();
			// Order decides clashes: "Foo Semi Bold" hits " bold" first and gives 700, while "Foo
			// SemiBold" gives 600.
			if (fontName.contains("regular") || fontName.contains("normal")) {
				weight = 400;
			} else if (fontName.contains(" bold")) {
				weight = 700;
			} else if (fontName.contains("semi-bold") || fontName.contains("semibold") || fontName.contains("demi-bold") || fontName.contains("demibold")) {
				weight = 600;
			} else if (fontName.contains("extra-bold") || fontName.contains("ultra-bold")) {
				weight = 800;
			} else if (fontName.contains("bold")) {
				weight = 700;
			} else if (fontName.contains("medium")) {
				weight = 500;
			} else if (fontName.contains("light")) {
				weight = 300;
			} else if (fontName.contains("heavy") || fontName.contains("black")) {
				weight = 900;
			} else if (fontName.contains("thin")) {
				weight = 100;
			} else {
				weight = 400;
			}
		}
		return weight;
	}
	
	/**
	 * Removes one suffix per pass until a pass changes nothing: "Foo-BoldItalic" loses "Italic"
	 * and then "-Bold", leaving "Foo".
	 */
	public static String stripStyleSuffixes(String name) {
		String prev;
		do {
			prev = name;
			for (int i = 0; i < STYLE_SUFFIXES.length; i++) {
				if (name.endsWith(STYLE_SUFFIXES[i])) {
					name = name.substring(0, name.length() - STYLE_SUFFIXES[i].length());
					break;
				}
			}
		} while (!name.equals(prev));
		return name;
	}
}
