package com.solvalio.pdf.font;

import com.solvalio.pdf.FontSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.ObjectCache;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.dialogs.WeakValueCache;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.text.CMap;
import com.solvalio.pdfViewer.text.CMapLoader;
import com.solvalio.pdfViewer.text.CidFont;
import com.solvalio.pdfViewer.text.CidFontInfo;
import com.solvalio.pdfViewer.text.CidProgram;
import com.solvalio.pdfViewer.text.CidWidthMap;
import com.solvalio.pdfViewer.text.CidWidths;
import com.solvalio.pdfViewer.text.FontDescriptor;
import com.solvalio.pdfViewer.text.FontLookup;
import com.solvalio.pdfViewer.text.FontMetricsSource;
import com.solvalio.pdfViewer.text.FontWidths;
import com.solvalio.pdfViewer.text.ProgramGlyphs;
import com.solvalio.pdfViewer.text.StandardFont;
import com.solvalio.pdfViewer.text.TextFont;
import com.solvalio.pdfViewer.text.ToUnicodeMap;
import com.solvalio.pdfViewer.text.TrueTypeCidFont;
import com.solvalio.pdfViewer.text.TrueTypeCidProgram;
import com.solvalio.pdfViewer.text.TrueTypeFont;
import com.solvalio.pdfViewer.text.Type1Font;
import com.solvalio.pdfViewer.text.Type3Font;
import com.solvalio.pdfViewer.text.encoding.EncodingMap;
import com.solvalio.pdfViewer.text.encoding.FontEncoding;
import com.solvalio.pdfViewer.text.encoding.GlyphList;
import com.solvalio.pdfViewer.text.program.CffProgram;
import com.solvalio.pdfViewer.text.program.FontParseException;
import com.solvalio.pdfViewer.text.program.FontProgram;
import com.solvalio.pdfViewer.text.program.TrueTypeProgram;
import com.solvalio.pdfViewer.text.render.RenderContext;
import com.solvalio.util.DebugLog;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * <b>FontFactory</b> creates fonts from PDF font dictionaries. Depending on the font it builds an
 * embedded font, a standard font, a system font or a substitute font, e.g. a TrueTypeFont, a Type1Font etc.
 * Fonts and embedded font programs are cached by their references.
 */
public class FontFactory {
	/**
	 * objectCache is used to cache fonts by their PDFReference (and size).
	 * Unreferenced fonts (e.g. Inline) are not cached.
	 */
	private ObjectCache objectCache = new ObjectCache();

    private WeakValueCache fontProgramCache = new WeakValueCache();
	
	/**
	 * The font renderer needs to gain access to some document information at runtime
	 */
	private DocumentContext document;

	/**
	 * When embedded Type3 fonts are created, they need a name for internal
	 * cache. Type3 fonts don't require names so one isn't present. In those
	 * cases, we generate a fake name.
	 */
	private int type3Count = 1;
	
	private SubstituteFontMapper fontMapper;

	// Font Subtypes
	/**
	 * Composite PDF fonts.
	 */
	public final static String TYPE0 = "Type0";

	/**
	 * Basic PDF fonts.
	 */
	public final static String TYPE1 = "Type1";

	/**
	 * Type 3 PDF fonts.
	 */
	public final static String TYPE3 = "Type3";

	/**
	 * PDF TrueType fonts.
	 */
	public final static String TRUE_TYPE = "TrueType";

	/**
	 * CID font subtypes.
	 */
	public final static String CID_FONT_TYPE0 = "CIDFontType0";
	
	public final static String CID_FONT_TYPE2 = "CIDFontType2";
	
	/**
	 * Highest CID value a CID font can address.
	 */
	private final static int MAX_CID = 0xFFFF;
	
	private static Map<String, String> pfbPathsByName = new HashMap<String, String>();
	
	static {
		pfbPathsByName.put("courier", "/fonts/qc.pfb");
		pfbPathsByName.put("courier-bold", "/fonts/qcb.pfb");
		pfbPathsByName.put("courier-oblique", "/fonts/qci.pfb");
		pfbPathsByName.put("courier-boldoblique", "/fonts/qcbi.pfb");
		
		pfbPathsByName.put("helvetica", "/fonts/qh.pfb");
		pfbPathsByName.put("helvetica-bold", "/fonts/qhb.pfb");
		pfbPathsByName.put("helvetica-oblique", "/fonts/qhi.pfb");
		pfbPathsByName.put("helvetica-boldoblique", "/fonts/qhbi.pfb");
		
		pfbPathsByName.put("times-roman", "/fonts/qt.pfb");
		pfbPathsByName.put("times-bold", "/fonts/qtb.pfb");
		pfbPathsByName.put("times-italic", "/fonts/qti.pfb");
		pfbPathsByName.put("times-bolditalic", "/fonts/qtbi.pfb");
	
		pfbPathsByName.put("symbol", "/fonts/qsy.pfb");
		pfbPathsByName.put("zapfdingbats", "/fonts/qzd.pfb");		
	}
	
	
	private static Map<String, String> fullNamesByCode;
	
	/**
	 * The fullNamesByCode and codesByFullName are used to convert
	 * between full names and codes.
	 */
	static {
		fullNamesByCode = new HashMap<String, String>();
		fullNamesByCode.put("CoBO", "Courier-BoldOblique"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("CoBo", "Courier-Bold"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("CoOb", "Courier-Oblique"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("Cour", "Courier"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("HeBO", "Helvetica-BoldOblique"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("HeBo", "Helvetica-Bold"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("HeOb", "Helvetica-Oblique"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("Helv", "Helvetica"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("Helvetica", "Helvetica"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("Symb", "Symbol"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("TiBI", "Times-BoldItalic"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("TiBo", "Times-Bold"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("TiIt", "Times-Italic"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("TiRo", "Times-Roman"); //$NON-NLS-1$ //$NON-NLS-2$
		fullNamesByCode.put("ZaDb", "ZapfDingbats"); //$NON-NLS-1$ //$NON-NLS-2$
	}
			
	/**
	 * The codesByFullName is a reverse lookup of names to codes.
	 */
	public static Map<String, String> codesByFullName;
	
	static {
		codesByFullName = new HashMap<String, String>();
		codesByFullName.put("Courier-BoldOblique", "CoBO"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Courier-Bold", "CoBo"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Courier-Oblique", "CoOb"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Courier", "Cour"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Helvetica-BoldOblique", "HeBO"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Helvetica-Bold", "HeBo"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Helvetica-Oblique", "HeOb"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Helvetica", "Helv"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Symbol", "Symb"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Times-BoldItalic", "TiBI"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Times-Bold", "TiBo"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Times-Italic", "TiIt"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("Times-Roman", "TiRo"); //$NON-NLS-1$ //$NON-NLS-2$
		codesByFullName.put("ZapfDingbats", "ZaDb"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private final static FontMetricsSource defaultFont;
	private final static FontProgram fallbackFontProgram;
	
	static {
		defaultFont = FontLookup.createStandardSource("Helvetica", 10, FontEncoding.byName("StandardEncoding"), RenderContext.getDefault()); //$NON-NLS-1$ //$NON-NLS-2$
		fallbackFontProgram = FontLookup.findStandardFont("Helvetica").getProgram();
	}
	
	/**
	 * Binds this factory to an document rendering context.
	 */
	public FontFactory(DocumentContext documentContext) {
		document = documentContext;
	}
	
	public FontMetricsSource createFont(PdfDictionary fontDict, float fontSize, AnnotationContext context) throws PDFException {
		return createFontNamed(fontDict, fontSize, context, null);
	}
	
	public FontMetricsSource createFontNamed(PdfDictionary fontDict, float fontSize, AnnotationContext context, String fontKey) throws PDFException {
		Object key = null;
		Object sizeKey = null;
		PDFReference fontRef = fontDict.getReference();
		if (fontRef != null) {
			// Only a font held by indirect reference is cached under that reference alone; a
			// direct dictionary is keyed by its owner's reference plus fontKey, and with neither
			// it is built fresh every call.
			if (fontDict.getRawValue() instanceof PDFReference) {
				key = fontRef;
				// The size key pairs the reference with the point size, e.g. "12 0 R:10.0", so one
				// parsed font can serve many sizes.
				sizeKey = key + ":" + fontSize; //$NON-NLS-1$
			} else if (fontKey != null) {
				key = fontRef.toString() + ":" + fontKey; //$NON-NLS-1$
				sizeKey = key + ":" + fontSize; //$NON-NLS-1$
			}			
		}

		if (key != null) {
			// The size key is checked first so a font already resized to this size is reused
			// without another withSize call.
			FontMetricsSource font = (FontMetricsSource) objectCache.get(sizeKey);
			if (font != null)
				return font;
			
			font = (FontMetricsSource) objectCache.get(key);
			if (font != null) {
				// A size of -1 returns the cached font at whatever size it was built with.
				if (fontSize != -1 && font.getSize() != fontSize) {
					font = font.withSize(fontSize);
					objectCache.put(sizeKey, font);
				}
				
				return font;
			}
		}

		FontMetricsSource font = null;
		
		try {
			font = buildFont(fontDict, fontSize, context);
		} catch (FontLoadException e) {
			String baseFont = null;
			PdfObject fntName = fontDict.get("BaseFont"); //$NON-NLS-1$
			if (fntName != null) {
				baseFont = fntName.toString();
			}
			font = createSubstituteFont(fontSize, e.getMessage(), baseFont);
		}
		
		// Both keys get the same instance, so a later request at another size finds the base entry
		// and derives from it.
		if (key != null) {
			objectCache.put(key, font);
			objectCache.put(sizeKey, font);
		}
		
		return font;
	}
	
	/**
	 * The order matters: Type3 and Type0 are checked before the descriptor path because neither
	 * goes through BaseFont lookup the same way.
	 */
	private FontMetricsSource buildFont(PdfDictionary fontDict, float fontSize, AnnotationContext context) throws PDFException {
		ToUnicodeMap toUnicodeMap = extractToUnicode(fontDict);
		
		if (isType3Font(fontDict))
			return createType3Font(fontDict, fontSize, context, toUnicodeMap);
		
		if (isType0Font(fontDict))
			return createCompositeFont(fontDict, fontSize, toUnicodeMap);
		
		// A bare CIDFontType0 or CIDFontType2 dictionary is only valid as a descendant of a Type0
		// font, so it is never built directly.
		if (isCidFont(fontDict)) {
			// CIDFont subtypes are not supported as top-level font dictionaries.
			return createSubstituteFont(fontSize, fontDict.get("Subtype") + " fonts not supported.", null);
		}

		return buildFontFromDescriptor(fontDict, fontSize, toUnicodeMap);
	}


	private FontMetricsSource buildFontFromDescriptor(PdfDictionary fontDict, float fontSize, ToUnicodeMap toUnicodeMap) throws PDFException {
		PdfObject baseFontRef = fontDict.get("BaseFont"); //$NON-NLS-1$
		if (baseFontRef == null)
			return createSubstituteFont(fontSize, "Missing base font name.", null);
				
		String baseFontName = baseFontRef.getStringValue();
		
		PdfDictionary fontDescDict = (PdfDictionary) fontDict.get("FontDescriptor"); //$NON-NLS-1$
		FontDescriptor fontDesc = createFontDescriptor(fontDescDict);

		// An embedded font file always wins over any installed or standard font of the same name.
		if (hasFontFile(fontDict)) {
			return createEmbeddedFont(fontDict, fontDesc, fontSize, toUnicodeMap, baseFontName);
		}

		return loadNamedFont(baseFontName, fontDict, fontDesc, fontSize, toUnicodeMap);
	}
	
	/**
	 * For a Type0 font the descriptor lives in the first descendant font; this assumes
	 * DescendantFonts is present and non-empty.
	 */
	public static boolean hasFontFile(PdfDictionary fontDict) throws PDFException {
		if (fontDict != null) {
			PdfObject fntType = fontDict.get("Subtype"); //$NON-NLS-1$
			FontDescriptor fontDesc;
			if (fntType != null && fntType.matches(TYPE0)) {
				PdfArray descFonts = (PdfArray) fontDict.get("DescendantFonts"); //$NON-NLS-1$
				PdfDictionary descFont = (PdfDictionary) descFonts.get(0);
				fontDesc = createFontDescriptor((PdfDictionary) descFont.get("FontDescriptor")); //$NON-NLS-1$
			} else {
				fontDesc = createFontDescriptor((PdfDictionary) fontDict.get("FontDescriptor")); //$NON-NLS-1$
			}
	
			if (fontDesc != null && (fontDesc.getFontFile2() != null || fontDesc.getFontFile() != null || fontDesc.getFontFile3() != null))
				return true;
		}
		
		return false;
	}

	/**
	 * Checks if the given PDF font is a type0 font based on the font dictionary.
	 * @param fontDict The pdf font dictionary to check
	 * @return True if the font is a type0 font
	 * @throws PDFException
	 */
	private static boolean isType0Font(PdfDictionary fontDict) throws PDFException {
		if (fontDict.get("Subtype") != null && fontDict.get("Subtype").matches(TYPE0)) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if the given Pdf font dictionary represents a cid font.
	 * @param fontDict
	 * @return true if it's a cid font
	 */
	private static boolean isCidFont(PdfDictionary fontDict) throws PDFException {
		if (fontDict.get("Subtype") != null && (fontDict.get("Subtype").matches(CID_FONT_TYPE0) //$NON-NLS-1$ //$NON-NLS-2$
				|| fontDict.get("Subtype").matches(CID_FONT_TYPE2))) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
	
	private static boolean isType3Font(PdfDictionary fontDict) throws PDFException {
		if (fontDict.get("Subtype") != null && fontDict.get("Subtype").matches(TYPE3)) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;	
	}
	
	/**
	 * Lookup order is exact standard font, exact system font, then loose matches in
	 * loadFallbackFont.
	 */
	private FontMetricsSource loadNamedFont(String baseFontName, PdfDictionary fontDict, FontDescriptor fontDesc, float fontSize, ToUnicodeMap toUnicodeMap) throws PDFException {
		StandardFont standardFont = FontLookup.findStandardFont(baseFontName);
		if (standardFont != null) {
			FontProgram program = standardFont .getProgram();
			if (program != null)
				return createEmbeddedSimpleFont(program, baseFontName, fontDict, fontDesc, fontSize, toUnicodeMap);				
		}
		
		return loadSystemFont(baseFontName, fontDict, fontDesc, fontSize, toUnicodeMap);
	}
	
	private FontMetricsSource loadSystemFont(String baseFontName, PdfDictionary fontDict, FontDescriptor fontDesc, float fontSize, ToUnicodeMap toUnicodeMap) throws PDFException {
		Font systemFont = FontLookup.findSystemFont(baseFontName);
		// A second try strips spaces, so "Arial Black" can also match "ArialBlack".
		if (systemFont == null && baseFontName != null && baseFontName.indexOf(' ') != -1)
			systemFont = FontLookup.findSystemFont(baseFontName.replaceAll(" ", "")); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (systemFont != null)
			return createSimpleFont(systemFont, baseFontName, fontDict, fontDesc, fontSize, toUnicodeMap);
		
		return loadFallbackFont(baseFontName, fontDict, fontDesc, fontSize, toUnicodeMap);
	}
	
	private FontMetricsSource loadFallbackFont(String baseFontName, PdfDictionary fontDict, FontDescriptor fontDesc, float fontSize, ToUnicodeMap toUnicodeMap) throws PDFException {
		StandardFont standardFont = FontLookup.findStandardFontLoose(baseFontName);
		if (standardFont != null) {
			FontProgram program = standardFont .getProgram();
			if (program != null)
				return createEmbeddedSimpleFont(program, baseFontName, fontDict, fontDesc, fontSize, toUnicodeMap);				
		}
		
		Font systemFont = FontLookup.findSystemFontFor(baseFontName, fontDesc, fontSize);
		if (systemFont != null)
			return createSimpleFont(systemFont, baseFontName, fontDict, fontDesc, fontSize, toUnicodeMap);
		
		// No font matched at all; the caller makes a substitute from this exception.
		throw new FontLoadException("Unable to find font: " + baseFontName); //$NON-NLS-1$
	}

	public static FontDescriptor createFontDescriptor(PdfDictionary fontDescDict) throws PDFException {
		if (fontDescDict != null )
			return new FontDescriptor(fontDescDict);
		
		return null;
	}

	private static FontMetricsSource createSimpleFont(Font systemFont, String baseFontName, PdfDictionary fontDict, FontDescriptor fontDesc, float fontSize, ToUnicodeMap toUnicodeMap) throws PDFException {
		boolean isTrueType = false;
		// This reads Subtype without a null check, so a font dictionary without Subtype throws
		// here.
		if (fontDict != null && fontDict.get("Subtype").matches(TRUE_TYPE)) { //$NON-NLS-1$
			isTrueType = true;
		}
		
		FontEncoding baseEncoding = null;
		// TrueType fonts get no default base encoding, so a missing Encoding leaves encoding null
		// and allows the symbolic path below.
		if (!isTrueType)
			baseEncoding = FontEncoding.byName("StandardEncoding"); //$NON-NLS-1$
		
		FontEncoding encoding = fontDict != null ? resolveEncoding(baseFontName, fontDict, baseEncoding, null) : baseEncoding;
		
		// Symbolic handling applies only to a TrueType font flagged symbolic in its descriptor and
		// with no resolved encoding.
		boolean symbolic = fontDesc != null && fontDesc.isSymbolic() 
			&& encoding == null;
		if (isTrueType && symbolic) {
			symbolic = true;
		} else {
			symbolic = false;
		}

		EncodingMap encodingMap = new EncodingMap(encoding, toUnicodeMap, symbolic);
		FontWidths widths = createWidthMetrics(fontDict, fontDesc, true);

		FontMetricsSource font;
		if (isTrueType) {
			font = new TrueTypeFont(baseFontName, encodingMap, fontDict != null ? fontDict.getReference() : null, widths, symbolic);
		} else {
			font = new Type1Font(baseFontName, encodingMap, fontDict != null ? fontDict.getReference() : null, widths);
		}

		font.setSource(new TextFont(font, systemFont, fontSize, encodingMap, fontDesc));
		return font;
	}
	
	/**
	 * Used for configured substitutes: StandardEncoding, no ToUnicode and empty widths, so glyph
	 * advances come from the AWT font.
	 */
	private static FontMetricsSource createFallbackSimpleFont(Font systemFont, String baseFontName, float fontSize) throws PDFException {
		FontEncoding baseEncoding = FontEncoding.byName("StandardEncoding"); //$NON-NLS-1$
		
		EncodingMap encodingMap = new EncodingMap(baseEncoding, null, false);
		
		FontWidths widths = new FontWidths();

		FontMetricsSource font = new Type1Font(baseFontName, encodingMap, null, widths);
		font.setSource(new TextFont(font, systemFont, fontSize, encodingMap, null));

		return font;
	}

	private FontMetricsSource createEmbeddedSimpleFont(FontProgram program, String baseFontName, PdfDictionary fontDict, FontDescriptor fontDesc, float fontSize, ToUnicodeMap toUnicodeMap) throws PDFException {
		// The program's own encoding is the base, so Differences can be resolved against its glyph
		// names.
		FontEncoding encoding = resolveEncoding(baseFontName, fontDict, program.getEncoding(), program);

		EncodingMap encodingMap = new EncodingMap(encoding, toUnicodeMap, false);
		FontWidths widths = createWidthMetrics(fontDict, fontDesc, true);

		Type1Font font = new Type1Font(baseFontName, encodingMap, fontDict.getReference(), widths);
		font.setSource(new ProgramGlyphs(program, font, encodingMap, fontSize, fontDesc));
		// Marked built-in because the program comes from the bundled standard fonts, not from the
		// document.
		font.setBuiltIn(true);

		return font;
	}
	
	private FontMetricsSource createCompositeFont(PdfDictionary fontDict, float fontSize, ToUnicodeMap toUnicodeMap) throws PDFException {
		CidFontInfo cidFontInfo = null;
		try {
			// If the CID font cannot be read, a named non-Identity CMap falls back to a
			// substitute; Identity encodings and streams rethrow.
			cidFontInfo = readCidFont(fontDict, toUnicodeMap);
		} catch (PDFException e) {
			// Fall back to a substitute font for named encodings that are not Identity.
			PdfObject enc = fontDict.get("Encoding"); //$NON-NLS-1$
			if (enc != null && (enc instanceof PdfName || enc instanceof PDFString) &&
					!enc.toString().startsWith("Identity-")) { //$NON-NLS-1$
				String baseFont = fontDict.get("BaseFont").getStringValue(); //$NON-NLS-1$
				return createSubstituteFont(fontSize, e.getMessage(), baseFont);
			} else {
				throw e;
			}
		}

		FontMetricsSource font = null;
		if (cidFontInfo.descriptor.isEmbedded()) {
			font = createEmbeddedCidFont(cidFontInfo, fontSize);
		} else {
			// Unembedded CID fonts are resolved by their CIDSystemInfo registry and ordering.
			font = createCidFontByOrdering(cidFontInfo, fontSize);
		}

		return font;
	}
	
	private FontMetricsSource createType3Font(PdfDictionary fontDict, float fontSize, AnnotationContext context, ToUnicodeMap toUnicodeMap) throws PDFException {
		// A Type3 font without /Name gets a generated name such as "Type3-1"; the counter only
		// advances when it is used, so names stay unique per factory.
		String baseFontName = "Type3-" + type3Count; //$NON-NLS-1$
		if (fontDict.get("Name") != null) { //$NON-NLS-1$
			baseFontName = ((PdfName) fontDict.get("Name")).getName(); //$NON-NLS-1$
		} else {
			type3Count ++;
		}

		FontEncoding encoding = resolveEncoding(baseFontName, fontDict, null, null);
		EncodingMap encodingMap = new EncodingMap(encoding, toUnicodeMap, false);
		// Type3 widths stay in glyph space, so they are not divided by 1000 like other simple
		// fonts.
		FontWidths widths = createWidthMetrics(fontDict, null, false);
		FontMetricsSource font = new Type3Font(fontDict,
				baseFontName,
				encodingMap,
				fontSize,
				document,
				context,
				widths);
		font.setEmbedded(true);

		return font;
	}

	private FontMetricsSource createEmbeddedFont(PdfDictionary fontDict, FontDescriptor fontDesc, float fontSize, ToUnicodeMap toUnicodeMap, String baseFontName) throws PDFException {
		FontProgram program = null;
		boolean fallback = false;
		try {
			// A parse failure still yields a usable fallback program through the exception, and
			// the font is then flagged as fallback.
			program = loadEmbeddedProgram(fontDesc, baseFontName);
		} catch (EmbeddedFontException e) {			
			program = e.program;
			fallback = true;
		}
		
		FontEncoding encoding = resolveEncoding(baseFontName, fontDict, program.getEncoding(), program);

		boolean isTrueType = fontDict.get("Subtype").matches(TRUE_TYPE); //$NON-NLS-1$
		boolean symbolic = fontDesc != null && fontDesc.isSymbolic();
		if (isTrueType && symbolic) {
			symbolic = true;
		} else {
			symbolic = false;
		}
		
		EncodingMap encodingMap = new EncodingMap(encoding, toUnicodeMap, symbolic);
		FontWidths widths = createWidthMetrics(fontDict, fontDesc, true);

		FontMetricsSource font;
		if (isTrueType) {
			font = new TrueTypeFont(baseFontName, encodingMap, fontDict.getReference(), widths, symbolic);
		} else {
			font = new Type1Font(baseFontName, encodingMap, fontDict.getReference(), widths);
		}
		
		font.setSource(new ProgramGlyphs(program, font, encodingMap, fontSize, fontDesc));

		font.setEmbedded(true);
		font.setFallback(fallback);

		return font;
	}
	
	private CidFontInfo readCidFont(PdfDictionary fontDict, ToUnicodeMap toUnicodeMap) throws PDFException {
		CidFontInfo info = new CidFontInfo();
		info.objectRef = fontDict.getReference();

		PdfArray descFonts = (PdfArray)fontDict.get("DescendantFonts"); //$NON-NLS-1$
		
		// Only the first descendant is read; a Type0 font has exactly one.
		info.descendant = (PdfDictionary)descFonts.get(0);

		if (info.descendant == null)
			throw new PDFException("Error finding composite font dictionary"); //$NON-NLS-1$

		PdfName cidFontType = (PdfName) info.descendant.get("Subtype"); //$NON-NLS-1$
		info.cidFontType2 = cidFontType != null && cidFontType.matches(CID_FONT_TYPE2);
		
		PdfDictionary sysInfo = (PdfDictionary) info.descendant.get("CIDSystemInfo"); //$NON-NLS-1$
		if (sysInfo != null) {
			info.registry  = ((PDFString) sysInfo.get("Registry")).getValue(); //$NON-NLS-1$
			info.ordering = ((PDFString) sysInfo.get("Ordering")).getValue(); //$NON-NLS-1$
		}

		info.toUnicode = toUnicodeMap;

		try {
			info.orderingMap = loadUnicodeMap(info.registry, info.ordering);
		} catch (IOException e) {
			throw new PDFException("Getting CIDFont's ToUnicode stream", e); //$NON-NLS-1$
		}

		info.cmap = readCmap(fontDict);

		if (info.descendant.get("BaseFont") != null) { //$NON-NLS-1$
			info.baseFont = ((PdfName)info.descendant.get("BaseFont")).getName(); //$NON-NLS-1$
			
			if (info.cmap != null && info.orderingMap != null) {
				// If the base font name is not valid UTF-8, decode it
				// through the CMap and the ordering's unicode map.
				byte bb[] = PDFString.stringToBytes(info.baseFont);
				boolean utf8 = false;
				CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder(); //$NON-NLS-1$
				try {
					decoder.decode(ByteBuffer.wrap(bb));
				} catch (Throwable t) {
					// The flag is true when decoding fails, meaning the name is not UTF-8 and
					// needs the CMap translation.
					utf8 = true;
				}
				
				if (utf8) {
					char chars[] = info.cmap.decode(bb);
					info.baseFont = info.orderingMap.mapChars(chars, false);
				}
			}
			
		} else {
			info.baseFont = "descFont"; //$NON-NLS-1$
		}

		if (info.descendant.get("FontDescriptor") != null) { //$NON-NLS-1$
			PdfDictionary fontDesc = (PdfDictionary)info.descendant.get("FontDescriptor"); //$NON-NLS-1$
			info.descriptor = createFontDescriptor(fontDesc);
			info.widths = readCidWidths(info.descendant, fontDesc);
		} else {
			// A CID font without a descriptor cannot be rendered, so it is sent to the substitute
			// path in createFontNamed.
			throw new FontLoadException("Missing Font Descriptor in CID font."); //$NON-NLS-1$
		}

		applyCidOrdering(fontDict, info);
		
		return info;
	}

	/**
	 * Read the ordering of a cid font.
	 * @param fontDict The pdf font dictionary that represents the font
	 * @param info The cid font info to fill
	 * @throws PDFException
	 */
	private void applyCidOrdering(PdfDictionary fontDict, CidFontInfo info) throws PDFException {
		PdfObject enc = fontDict.get("Encoding"); //$NON-NLS-1$
		// A CMap stream may carry its own CIDSystemInfo; a named CMap takes the descendant font's
		// registry and ordering.
		if (enc instanceof PDFStream)
		{
			PdfDictionary cmapDict = (PdfDictionary) ((PDFStream)enc).get("CIDSystemInfo"); //$NON-NLS-1$
			if (cmapDict != null) {
				info.encodingOrdering = ((PDFString) cmapDict.get("Ordering")).getValue(); //$NON-NLS-1$
				info.encodingRegistry = ((PDFString) cmapDict.get("Registry")).getValue(); //$NON-NLS-1$
			}
		}
		
		else {
				info.encodingOrdering = info.ordering;
				info.encodingRegistry = info.registry;
		}
	}
	
	private CMap readCmap(PdfDictionary fontDict) throws PDFException {
		// Try and load the CMAP encoding data
		PdfObject enc = fontDict.get("Encoding"); //$NON-NLS-1$

		if (enc instanceof PdfName) {
			String cmapName = ((PdfName) enc).getName();
			try {
				return CMapLoader.loadCMap(cmapName);
			} catch (IOException e1) {
				throw new FontLoadException("Couldn't find CMap named: " + cmapName); //$NON-NLS-1$
			}
		}

		// Anything other than a name is assumed to be a CMap stream; a missing Encoding makes this
		// cast and the next call fail.
		PDFStream cmapStream = (PDFStream)enc;

		PdfNumber writeMode = (PdfNumber) cmapStream.get("WMode"); //$NON-NLS-1$
		int wmode = 0;
		if (writeMode != null)
		{
			wmode = writeMode.intValue();
		}
		return new CMap(cmapStream.getDecodedData(), wmode);
	}

	private CidWidths readCidWidths(PdfDictionary descendant, PdfDictionary fontDesc) throws PDFException {
		CidWidths widths = new CidWidths();
		
		// There may be a default width (DW)
		if (descendant.get("DW") != null) { //$NON-NLS-1$
			widths.defaultWidth = PdfUtil.toInt(descendant.get("DW")); //$NON-NLS-1$
		}

		// DW2 holds the default vertical origin y and vertical advance, in that order.
		if (descendant.get("DW2") != null) {
			widths.defaultVerticalOriginY = PdfUtil.toInt(((PdfArray)descendant.get("DW2")).get(0));
			widths.defaultVerticalAdvance = PdfUtil.toInt(((PdfArray)descendant.get("DW2")).get(1));
		}
		
		// The width table (W)
		PdfObject o = descendant.get("W"); //$NON-NLS-1$
		if (o != null && o instanceof PdfArray) {
			PdfArray wArray = (PdfArray)o;

			widths.widthMap = parseWidthTable(wArray, widths.defaultWidth);
		}

		if (fontDesc.get("MissingWidth") != null) { //$NON-NLS-1$
			widths.missingWidth = PdfUtil.toInt(fontDesc.get("MissingWidth")); //$NON-NLS-1$
		} else {
			// Without MissingWidth, unknown CIDs use the DW width.
			widths.missingWidth = widths.defaultWidth;
		}

		return widths;
	}
	
	private ToUnicodeMap loadUnicodeMap(String registry, String ordering) throws IOException, PDFException {
		
		if (registry == null || ordering == null)
			return null;
		
		return CMapLoader.loadUnicodeMap(registry, ordering);
	}

	private FontMetricsSource createCidFont(CidFontInfo cidFontInfo, float size) throws PDFException {
		StandardFont standardFont = FontLookup.findStandardFont(cidFontInfo.baseFont);
		if (standardFont != null)
			return createCidFontFromProgram(standardFont.getProgram(), cidFontInfo, size);
		
		Font systemFont = FontLookup.findSystemFont(cidFontInfo.baseFont);
		if (systemFont != null)
			return createUnembeddedCidFont(systemFont, cidFontInfo, size);			
		
		standardFont = FontLookup.findStandardFontLoose(cidFontInfo.baseFont);
		if (standardFont != null)
			return createCidFontFromProgram(standardFont.getProgram(), cidFontInfo, size);
		
		systemFont = FontLookup.findSystemFontFor(cidFontInfo.baseFont, null, size);
		if (systemFont == null)
			throw new FontLoadException("Unable to find font: " + cidFontInfo.baseFont); //$NON-NLS-1$//$NON-NLS-2$
		
		return createUnembeddedCidFont(systemFont, cidFontInfo, size);			
	}

	/**
	 * Create a substituted font with a prepared AWT font. 
	 * @param font the font to apply to the font shell
	 * @param cidFontInfo cid font info to 
	 * @param size Pt size of the font.
	 * @return The new font object
	 */
	private FontMetricsSource createSubstitutedCidFont(Font font, CidFontInfo cidFontInfo, float size) {
		if (cidFontInfo.cidFontType2)
			return new TrueTypeCidFont(font, cidFontInfo, size, true);
		
		return new CidFont(font, cidFontInfo, size, true);
	}
	
	private FontMetricsSource createUnembeddedCidFont(Font font, CidFontInfo cidFontInfo, float size) {
		if (cidFontInfo.cidFontType2)
			return new TrueTypeCidFont(font, cidFontInfo, size, false);
		
		return new CidFont(font, cidFontInfo, size, false);
	}

	/**
	 * Create the font with a font program. 
	 * @param program the font program to apply to the font shell
	 * @param cidFontInfo cid font info to 
	 * @param size Pt size of the font.
	 * @return The new font object
	 */
	private FontMetricsSource createCidFontFromProgram(FontProgram program, CidFontInfo cidFontInfo, float size) {
		if (cidFontInfo.cidFontType2)
			return new TrueTypeCidFont(program, cidFontInfo, size, false);
		
		return new CidFont(program, cidFontInfo, size, false);
	}
	
	private FontMetricsSource createSubstitutedCidProgram(FontProgram program, CidFontInfo cidFontInfo, float size) {
		if (cidFontInfo.cidFontType2)
			return new TrueTypeCidFont(program, cidFontInfo, size, true);
		
		return new CidFont(program, cidFontInfo, size, true);
	}

	private FontMetricsSource createCidFontFromSystem(CidFontInfo cidFontInfo, float size) throws FontLoadException {
		try {
			FontProgram program = getFontMapper().findProgram(cidFontInfo.registry, cidFontInfo.ordering, cidFontInfo.baseFont, cidFontInfo.descriptor, size);
			if (program != null) {
				FontMetricsSource font = createSubstitutedCidProgram(program, cidFontInfo, size);
				font.setFallback(getFontMapper().isFallback());
				return font;
			}
			
			Font f = getFontMapper().findFont(cidFontInfo.registry, cidFontInfo.ordering, cidFontInfo.descriptor, cidFontInfo.baseFont, size);
			if (f != null) {
				FontMetricsSource font = createSubstitutedCidFont(f, cidFontInfo, size);
				font.setFallback(getFontMapper().isFallback());
				return font;
			}
		} catch (PDFException e) {
			throw new FontLoadException(e.getMessage(), e);
		} catch (IOException e) {
			throw new FontLoadException("Error loading font: " + e.getMessage(), e);
		} catch (Exception e) {
			DebugLog.log(e);
			throw new FontLoadException("Error creating font.", e);
		}
		
		throw new FontLoadException("Unknown CID font: " + cidFontInfo.registry + "::" + cidFontInfo.ordering); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private FontMetricsSource createCidFontByOrdering(CidFontInfo cidFontInfo, float size) throws PDFException {

		if (cidFontInfo.registry == null || cidFontInfo.ordering == null)
			throw new FontLoadException("Unknown CID font: " + cidFontInfo.baseFont); //$NON-NLS-1$
		
		FontMetricsSource font = null;
		
		// Adobe-Identity fonts are matched by base font name; other Adobe orderings go through the
		// substitute mapper; other registries fall through to createCidFont below.
		if (PdfUtil.isEqual(cidFontInfo.registry, "Adobe") &&
				PdfUtil.isEqual(cidFontInfo.ordering, "Identity")) //$NON-NLS-1$ //$NON-NLS-2$
			font = createCidFont(cidFontInfo, size);
		else if (PdfUtil.isEqual(cidFontInfo.registry, "Adobe"))
			font = createCidFontFromSystem(cidFontInfo, size);
		
		// Debug output is printed only when the system property solvalio.debug.fontInfo equals
		// "true", in any case.
		if (font != null && System.getProperty("solvalio.debug.fontInfo" ) != null && System.getProperty("solvalio.debug.fontInfo" ).toLowerCase( ).equals( "true" ) ) //$NON-NLS-1$ //$NON-NLS-2$
		{
			if  (font.getAlias() != null)
				System.out.println("Doc font: " + cidFontInfo.baseFont + " --> (" + font.getAlias() + ") --> " + font.getFont().getFamilyName());
			else
				System.out.println("Doc font: " + cidFontInfo.baseFont + " --> " + font.getFont().getFamilyName());
		}

		if( font == null ) {
			font = createCidFont( cidFontInfo, size );
		}
		return font;
	}
	
	private FontMetricsSource createEmbeddedCidFont(CidFontInfo cidFontInfo, float size) throws PDFException {
		FontProgram program = null;
		boolean fallback = false;
		try {
			program = loadEmbeddedProgram(cidFontInfo.descriptor, cidFontInfo.baseFont);
		} catch (EmbeddedFontException e) {			
			program = e.program;
			fallback = true;
		}	
		
		FontMetricsSource font;
		if (cidFontInfo.cidFontType2)
			font = new TrueTypeCidProgram(program, cidFontInfo, size);
		else
			font = new CidProgram(program, cidFontInfo, size);
		
		font.setFallback(fallback);

		return font;
	}
	
	/**
	 * @param fontDict A PDF font dictionary to use when constructing this font
	 * 
	 */
	private static FontWidths createWidthMetrics(PdfDictionary fontDict, FontDescriptor fontDesc, boolean fixScale) throws PDFException {
		FontWidths widths = new FontWidths();

		if (fontDict != null) {
			widths.firstChar = RectUtil.getInt(fontDict.get("FirstChar"), 0); //$NON-NLS-1$
			widths.lastChar = RectUtil.getInt(fontDict.get("LastChar"), 0); //$NON-NLS-1$

			PdfArray width = (PdfArray) fontDict.get("Widths"); //$NON-NLS-1$
			if (width != null && width.size() > 0) {
				widths.widths = new double[width.size()];

				for (int i = 0; i < width.size(); i++) {
					// Widths are stored in thousandths of text space, e.g. 500 becomes 0.5 when
					// fixScale is set.
					widths.widths[i] = width.get(i).toDouble();
					if (fixScale)
						widths.widths[i] /= 1000;
				}
			}
		}

		// A MissingWidth of -1 means the descriptor gave none, so the FontWidths default stays.
		if (fontDesc != null && fontDesc.getMissingWidth() != -1)
			widths.missingWidth = fontDesc.getMissingWidth();

		return widths;
	}

	/**
	 * W entries come in two forms: "c [w1 w2 ...]" gives widths to consecutive CIDs from c, and
	 * "cFirst cLast w" gives one width to a range. For example [10 [500 600] 20 25 700] sets CIDs
	 * 10 and 11, then 20 through 25 to 700.
	 */
	private CidWidthMap parseWidthTable(PdfArray wArray, int defaultWidth) throws PDFException {
		CidWidthMap widths = new CidWidthMap(defaultWidth);

		int i = 0;
		while (i < wArray.size()) {
			int first = PdfUtil.toInt(wArray.get(i));
			PdfObject o = wArray.get(i + 1);
			
			// A trailing lone number has no partner, so parsing stops instead of reading past the
			// end.
			if (o == null)
				break;

			if (o instanceof PdfArray) {

				PdfArray cArray = (PdfArray) o;

				for (int j = 0; j < cArray.size(); j++) {
					widths.put(first + j, PdfUtil.toInt(cArray.get(j)));
				}

				i += 2;
			} else {
				int last = PdfUtil.toInt(o);
				int width = PdfUtil.toInt(wArray.get(i + 2));

				// Ranges are clamped to 0..MAX_CID so a huge or negative range cannot loop over
				// billions of codes.
				int start = Math.max(first, 0);
				int end = Math.min(last, MAX_CID);
				for (int j = start; j <= end; j++) {
					widths.put(j, width);
				}

				i += 3;
			}
		}

		return widths;
	}
	
	/**
	 * Apply a PDF differences array to a font encoding
	 * @param encoding The encoding to modify
	 * @param diffsArray The differences array that should be applied to the encoding
	 * @param program Font program, if any the char should be altered to use the code from the program
	 * @throws PDFException
	 */
	private static void applyDifferences(FontEncoding encoding, PdfArray diffsArray, FontProgram program) throws PDFException {
		if (diffsArray.size() == 0)
			return;

		// The first element must be a number; it gives the starting code for the names that
		// follow.
		int index = PdfUtil.toInt(diffsArray.get(0));

		for (int i = 1; i < diffsArray.size(); i ++) {
			PdfObject obj = diffsArray.get(i);
			
			// A number sets the code for the glyph names that follow it
			if (obj instanceof PdfNumber) {
				index = PdfUtil.toInt(obj);
				continue;
			}
			
			String name = null;
			if (obj instanceof PdfName) {												
				name = ((PdfName) obj).getName();				
			} else if (obj instanceof PDFString) {			
				name = obj.getStringValue();
			}
		
			if (name != null) {
				// Names not in the glyph list are looked up in the font program; if that fails the
				// code maps to -1, stored as char 0xFFFF.
				Integer charCode = GlyphList.codeFor(name);
				int c = -1;
				if (charCode == null) {
					// Unknown glyph name: ask the font program for its code
					if (program != null) {
						try {
							c = program.getGlyphCode(name);
						} catch (IOException e) {}
					}
					
				} else {
					c = charCode;
				}

				encoding.setGlyph(index, (char)c, name);

				// Each name takes the next consecutive code, e.g. [32 /a /b] sets 32 to a and 33
				// to b.
				index ++;
			}
		}
		
		// The suffix and delta flag mark the encoding as a modified copy; callers pass a clone so
		// shared encodings stay unchanged.
		encoding.setName(encoding.getName() + "-Delta"); //$NON-NLS-1$
		encoding.setDelta(true);
	}
	
	/**
	 * When several font files are present, FontFile3 overrides FontFile, which overrides
	 * FontFile2, because later checks replace earlier ones.
	 */
	private FontProgram loadEmbeddedProgram(FontDescriptor fontDesc, String baseFontName) throws PDFException {
		
		PDFStream fontFile = null;
		if (fontDesc.getFontFile2() != null)
			fontFile = fontDesc.getFontFile2();
		if (fontDesc.getFontFile() != null)
			fontFile = fontDesc.getFontFile();
		if (fontDesc.getFontFile3() != null) {
			fontFile = fontDesc.getFontFile3();
			PdfObject subtypeObj = fontFile.get("Subtype");
			
			if (!(subtypeObj instanceof PdfName))
				return fallbackFontProgram("Unable to handle " + subtypeObj.toString() + " fonts.");
				
			String subtype = ((PdfName)subtypeObj).getName();
			// Only Type1-family, CFF and OpenType FontFile3 subtypes are parsed; others get the
			// fallback program or an error.
			if (!"Type1".equalsIgnoreCase(subtype) && !"MMType1".equalsIgnoreCase(subtype) && !"Type1C".equalsIgnoreCase(subtype) && //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					!"CIDFontType0C".equalsIgnoreCase(subtype) && !"OpenType".equalsIgnoreCase(subtype))  //$NON-NLS-1$ //$NON-NLS-2$
				return fallbackFontProgram("Unable to handle " + subtype + " fonts.");
		}
		
		if (fontFile == null)
			return fallbackFontProgram("Missing font file.");

		try {
			// Programs are cached by the font file's reference, so fonts sharing one embedded file
			// parse it once.
			FontProgram font = (FontProgram)fontProgramCache.getValue(fontFile.getReference());
			if (font != null)
				return font;
			
			try {
				font = FontProgram.parse(ByteBuffer.wrap(fontFile.getRawData()), baseFontName);
			} catch (Exception e) {
				throw e;
			} finally {
				// Runs in finally so the raw font data is dumped even when parsing fails; then the
				// name is the base font with a .fon suffix.
				if (JavaVersion.isSet("solvalio.debug.fontDump")) { //$NON-NLS-1$
					// Dump the embedded font data to disk for debugging
					String docName = document.getDocument().getPDFSource().getName();
					
					String fileName = null;
					String suffix = null;
					if (font != null) {
						suffix = ".pfb";
						if (font instanceof TrueTypeProgram) {
							suffix = ".ttf";
						} else if (font instanceof CffProgram) {
							if (font.isOpenType())
								suffix = ".otf";
							else
								suffix = ".cff";
						}	
						
						String name = font.getFontName();
						if (name == null || name.length() == 0)
							name = font.getFullName();
						
						if (name == null || name.length() == 0) {
							name = baseFontName;
						}
								
						fileName = name.replaceAll("[^a-zA-Z0-9.-]", "_");
					} else {
						fileName = baseFontName;
						suffix = ".fon";
					}
					
					String objRef = null;
					if (fontFile.getReference() != null) {
						objRef = "[" + fontFile.getReference().getObjectNumber() + "," + fontFile.getReference().getGenerationNumber() + "]";	
					}
					
					String filePath = "C:/pdfdebug/fonts/" + docName;
					
					filePath = filePath + "_" + fileName;
					
					if (objRef != null) {
						filePath = filePath + "_" + objRef;
					}
					
					filePath = filePath + suffix;
					
					File out = new File( filePath );
					out.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream( out );
					fos.write( fontFile.getRawData() ); 
					fos.close( );
				}
			}

			fontProgramCache.putValue(fontFile.getReference(), font);
			return font;
		} catch (FontParseException e) {
			FontProgram program = fallbackFontProgram("Font parsing error loading embedded font.");
			throw new EmbeddedFontException(e.getMessage(), program, e);
		} catch (Throwable t) {
			DebugLog.log(t);
			
			return fallbackFontProgram("Error loading embedded font.");
		}
	}

	/**
	 * Returns the bundled Helvetica program only when substitute fonts are allowed; otherwise the
	 * message becomes a PDFException.
	 */
	private FontProgram fallbackFontProgram(String message) throws PDFException {
		if (FontSettings.isUseSubstituteFont()) {
			return fallbackFontProgram;
		} 
		
		throw new PDFException(message);		
	}
	
	/**
	 * The mapper is created on first use and reused for the life of this factory.
	 */
	private SubstituteFontMapper getFontMapper() {
		if (fontMapper == null) {
			fontMapper = new SubstituteFontMapper(fallbackFontProgram, document);
		}
		
		return fontMapper;
	}
																												 
	public static class FontLoadException extends PDFException {
		private static final long serialVersionUID = 1L;

		public FontLoadException(String string, Throwable t) {
			super(string, t);
		}

		public FontLoadException(String string) {
			super(string);
		}		
	}
	
	private static class EmbeddedFontException extends PDFException {
		public FontProgram program;
		
		public EmbeddedFontException(String message, FontProgram program, Throwable t) {
			super(message, t);
			
			this.program = program;
		}		
	}

	/**
	 * Errors reading ToUnicode are logged and treated as no map, so a bad map never stops the font
	 * from loading.
	 */
	public static ToUnicodeMap extractToUnicode(PdfDictionary fontDict) {
		try {
			PdfObject toUnicodeObj = fontDict.get("ToUnicode"); //$NON-NLS-1$
			if (toUnicodeObj == null)
				return null;
			
			if (toUnicodeObj instanceof PDFStream) {
				return new ToUnicodeMap((PDFStream)toUnicodeObj);
			}

			if (toUnicodeObj instanceof PdfName) {
				// A named ToUnicode is loaded from the bundled /cmaps resources; an unknown name
				// yields null.
				InputStream mapIn = FontFactory.class.getResourceAsStream("/cmaps/" + ((PdfName)toUnicodeObj).getName()); //$NON-NLS-1$
				if (mapIn == null)
					return null;
				
				return new ToUnicodeMap(mapIn);
			}
		} catch (Throwable t) {
			DebugLog.log(t);
		}
		return null;
	}

	/**
	 * This function is used to adjust the font encoding based on the available font, substitute font, and other font attributes that override the encoding.
	 * @param baseFontName The name of the font as provided by the pdf
	 * @param fontDict The pdf font dictionary that represents the font
	 * @param baseEncoding The encoding that is directly associated with a font if available
	 * @param program The program to extract glyph codes from, if any.
	 * @return A FontEncoding that should be used for this font
	 * @throws PDFException
	 */
	public static FontEncoding resolveEncoding(String baseFontName, PdfDictionary fontDict, FontEncoding baseEncoding, FontProgram program) throws PDFException {
		PdfObject enc = fontDict.get("Encoding"); //$NON-NLS-1$
		
		// With no Encoding, the font's own encoding wins; only without one do the symbol-font
		// names pick a built-in encoding.
		if (enc == null) {
			if (baseEncoding != null)
				return baseEncoding;
			
			if (PdfUtil.isEqual(baseFontName, "Wingdings") ||  //$NON-NLS-1$
				PdfUtil.isEqual(baseFontName, "Wingdings2") ||  //$NON-NLS-1$
				PdfUtil.isEqual(baseFontName, "Wingdings 2")) //$NON-NLS-1$
				return FontEncoding.byName("WindowsSymbol"); //$NON-NLS-1$
			
			// This dereferences baseFontName, so a null name with no base encoding throws here.
			if (baseFontName.contains("ZapfDingbats") || baseFontName.contains("MonotypeSorts")) //$NON-NLS-1$ //$NON-NLS-2$
				return FontEncoding.byName("identity"); //$NON-NLS-1$
			
			if (baseFontName.equals("Symbol")) //$NON-NLS-1$
			{
				return FontEncoding.byName("identity"); //$NON-NLS-1$
			}

			// We have no options but to use the baseEncoding set by the parent.
			return baseEncoding;
		}

		if (enc instanceof PdfName) {
			String encodingName = ((PdfName) enc).getName();

			// Symbol-style fonts ignore a named encoding when no program encoding exists, because
			// their codes are not text characters.
			if (baseEncoding == null) {
				if (PdfUtil.isEqual(baseFontName, "Symbol")) { //$NON-NLS-1$
					encodingName = "Symbol"; //$NON-NLS-1$
				} else if (PdfUtil.isEqual(baseFontName, "ZapfDingbats") || PdfUtil.isEqual(baseFontName, "MonotypeSorts")) { //$NON-NLS-1$ //$NON-NLS-2$
					encodingName = "ZapfDingbats"; //$NON-NLS-1$
				} else if (PdfUtil.isEqual(baseFontName, "Wingdings")) { //$NON-NLS-1$
					encodingName = "Wingdings"; //$NON-NLS-1$
				} else if (PdfUtil.isEqual(baseFontName, "Wingdings 2") || PdfUtil.isEqual(baseFontName, "Wingdings2")) { //$NON-NLS-1$
					// For Wingdings 2 with a program, the named encoding is kept as given.
					if (program == null)
						encodingName = "WindowsSymbol"; //$NON-NLS-1$
				}
			}

			FontEncoding baseEnc = FontEncoding.byName(encodingName);
			// An unknown encoding name falls back to the base encoding, which may be null.
			if (baseEnc == null)
				baseEnc = baseEncoding;

			return baseEnc;
		} 
		
		if (enc instanceof PdfDictionary) {
			
			PdfDictionary encDict = (PdfDictionary) enc;

			
			FontEncoding fontEnc;
			if (baseEncoding == null) {
				if (PdfUtil.isEqual(baseFontName, "Symbol")) { //$NON-NLS-1$
					fontEnc = FontEncoding.byName("Symbol"); //$NON-NLS-1$
				} else if (PdfUtil.isEqual(baseFontName, "ZapfDingbats") || PdfUtil.isEqual(baseFontName, "MonotypeSorts")) { //$NON-NLS-1$ //$NON-NLS-2$
					fontEnc = FontEncoding.byName("ZapfDingbats"); //$NON-NLS-1$
				} else if (PdfUtil.isEqual(baseFontName, "Wingdings")) { //$NON-NLS-1$
					fontEnc = FontEncoding.byName("Wingdings"); //$NON-NLS-1$
				} else if (encDict.get("BaseEncoding") != null) { //$NON-NLS-1$
					fontEnc = FontEncoding.byName(((PdfName) encDict.get("BaseEncoding")).getName()); //$NON-NLS-1$
				} else
					fontEnc = FontEncoding.byName("StandardEncoding"); //$NON-NLS-1$
			} else {
				fontEnc = baseEncoding;
				if (encDict.get("BaseEncoding") != null) { //$NON-NLS-1$
					fontEnc = FontEncoding.byName(((PdfName) encDict.get("BaseEncoding")).getName()); //$NON-NLS-1$
					// An unknown BaseEncoding name keeps the font's own encoding.
					if (fontEnc == null) {
						fontEnc = baseEncoding;
					}
				}
			}

			if (encDict.get("Differences") != null) { //$NON-NLS-1$
				PdfArray unicodeGlyphs = (PdfArray) encDict.get("Differences"); //$NON-NLS-1$

				if (fontEnc == null)
					fontEnc = FontEncoding.byName("StandardEncoding"); //$NON-NLS-1$

				// The encoding is cloned before Differences are applied, because byName may return
				// a shared instance.
				fontEnc = (FontEncoding) fontEnc.clone();
				applyDifferences(fontEnc, unicodeGlyphs, program);
			}

			return fontEnc;
		} 

		// An Encoding of any other type yields no encoding.
		return null;
	}
	
	/**
	 * createSubstituteFont
	 * Creates a font for substitution, or throws an exception with the passed-in message
	 * if the developer specified that substitute fonts are not to be used.
	 * @param size {@link float} The size of the font to be used
	 * @param message {@link String} The text of the reason a substitute font is being used
	 * @param baseFontName The name of the font as provided by the pdf (null is ok here).  This is used to look up
	 * a configured substitute font.
	 * @return {@link FontMetricsSource} The font to use
	 * @throws PDFException This exception will be thrown if using a substitute font is not permitted.
	 */
	public static FontMetricsSource createSubstituteFont(float size, String message, String baseFontName) throws PDFException {
		FontEncoding baseEncoding = FontEncoding.byName("StandardEncoding");
		
		// Try a configured substitute font first
		Font foundFont = FontSettings.getSubstituteFont(baseFontName);
		// A configured substitute for this name takes priority over the general Helvetica
		// substitute and is used even when substitution is off.
		if (foundFont != null)
			return createFallbackSimpleFont(foundFont.deriveFont(size), baseFontName, size);

		if (FontSettings.isUseSubstituteFont()) {
			if (DebugLog.isDebug())
				System.out.println("Sustitute font used (Helvetica)");
			return FontLookup.createStandardSource("Helvetica", size, baseEncoding, null);
		}
		throw new PDFException(message);
	}
	
	public static FontMetricsSource createStandardFont(String baseFontName, float fontSize) {
		// Accepts either a short code such as "HeBo" or a full name such as "Helvetica-Bold";
		// anything else returns null.
		String fullName = fullNamesByCode.get(baseFontName);
		if (fullName != null)
			return FontLookup.createStandardSource(fullName, fontSize, null, null);
		
		if (fullNamesByCode.containsValue(baseFontName))
			return FontLookup.createStandardSource(baseFontName, fontSize, null, null);
		
		return null;
	}
	
	public static InputStream openStandardFontStream(String baseFontName) {
		// The lookup lower-cases the name, so "Times-Roman" and "times-roman" both match; a null
		// name throws.
		String fontPath = pfbPathsByName.get(baseFontName.toLowerCase());

		if (fontPath != null)
			return FontFactory.class.getResourceAsStream(fontPath);
				
		return null;
	}

	public static final FontMetricsSource getDefaultFont() {
		return defaultFont;
	}
}
