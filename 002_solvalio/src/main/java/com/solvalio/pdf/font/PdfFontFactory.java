/*
 * Builds and registers the PDF font resources of one document. It covers the standard 14 Type 1
 * fonts, installed AWT fonts described only by their metrics, font files embedded whole or subset
 * through a reflectively loaded sfntly wrapper, and existing fonts re-embedded in place. Each
 * builder assembles a font dictionary, its descriptor, width tables and font-program streams, then
 * hands the dictionary to findFont and registerFont. Those return an equal font already in the
 * page-derived fontList, or write the new dictionary through the document's ObjectWriter and
 * append it. Static tables map CMap names to CID system info and hold widths, flags and stream
 * lengths for the standard fonts. The avgWidth and defaultWidth fields are scratch state that
 * buildWidthArray sets and that the embedding methods read right after it.
 */
package com.solvalio.pdf.font;

import com.solvalio.dither.AwtFontMetrics;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.opentype.CharacterSet;
import com.solvalio.pdf.font.opentype.CmapSupport;
import com.solvalio.pdf.fonts.truetype.FontLocator;
import com.solvalio.pdf.font.opentype.OpenTypeFont;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.dialogs.FontUtil;
import com.solvalio.pdf.dialogs.StreamUtil;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.writer.ObjectWriter;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdfViewer.font.StdFontMetrics;
import com.solvalio.pdfViewer.text.FontMetricsProvider;
import com.solvalio.pdfViewer.text.FontNameMapper;
import com.solvalio.pdfViewer.text.FontLookup;
import com.solvalio.pdfViewer.encoding.FontEncoder;
import com.solvalio.pdfViewer.encoding.FontEncoding;
import com.solvalio.pdfViewer.encoding.MacRomanEncoding;
import com.solvalio.pdfViewer.encoding.WinAnsiEncoding;
import com.solvalio.pdfViewer.text.truetype.TrueTypeFont;
import com.solvalio.util.DebugLog;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Manages PDF font resources within a document.
 */
public class PdfFontFactory {
	/**
	 * The Document for which this class is managing the PDF resources.
	 */
	private DocumentContext document;

	/**
	 * Map from "index-encoding" key to standard font object.
	 */
	private Map<String, EmbeddedFont> fontCache;

	/**
	 * Reference to base14 Helvetica PDF Font dictionary, lazily initialized.
	 */
	private PDFReference helveticaRef = null;

	/**
	 * Set by the constructor and by invalidate(). While it is true, getFonts() rebuilds fontList
	 * from the pages and then clears it. registerFont appends to fontList without touching this
	 * flag, so after the next invalidate() the list holds only what the pages' objects yield.
	 */
	private boolean fontsDirty;

	/**
	 * Fonts known to the document, null until the first getFonts() call. findFont searches this
	 * list and registerFont appends to it. Every registerFont call takes findFont's result as its
	 * argument, and Java evaluates arguments first, so the list is always loaded before
	 * registerFont adds to it.
	 */
	private List<EmbeddedFont> fontList;

	/**
	 * The font resources written by getFontReference, for each key.
	 */
	private Map<Object, Hashtable<String, PDFReference>> fontResourceCaches = new HashMap<Object, Hashtable<String, PDFReference>>();

	/**
	 * The sfntly wrapper class, resolved once per JVM by ensureSfntlyLoaded. Every font-program
	 * operation goes through static methods looked up on it by reflection: load, subset, metrics,
	 * cmap queries and save. Each such operation is reached only after a call to
	 * ensureSfntlyLoaded has set this field.
	 */
	private static Class<?> sfntlyClass = null;

	/**
	 * Monitor for the check-and-set of sfntlyClass, so that several first calls running at once
	 * resolve the class only once.
	 */
	private static String sfntlyLock = "";

	/**
	 * Indexes of the standard 14 fonts, 0 to 13 in Times, Helvetica, Courier, Symbol, ZapfDingbats
	 * order. standardFontName, getStandardFont and embedStd14Font accept them, and
	 * standardFontIndex returns them.
	 */
	public static final int TIMES_ROMAN = 0;
	public static final int TIMES_BOLD = 1;
	public static final int TIMES_ITALIC = 2;
	public static final int TIMES_BOLD_ITALIC = 3;
	public static final int HELVETICA = 4;
	public static final int HELVETICA_BOLD = 5;
	public static final int HELVETICA_OBLIQUE = 6;
	public static final int HELVETICA_BOLD_OBLIQUE = 7;
	public static final int COURIER = 8;
	public static final int COURIER_BOLD = 9;
	public static final int COURIER_OBLIQUE = 10;
	public static final int COURIER_BOLD_OBLIQUE = 11;
	public static final int SYMBOL = 12;
	public static final int ZAPF_DINGBATS = 13;

	/**
	 * Created lazily by getFontResources() from the document's IPDFDocument, then reused for the
	 * life of this factory.
	 */
	private FontSource fontResources;

	/**
	 * Predefined CMap names mapped to the Registry, Ordering and Supplement written into
	 * CIDSystemInfo. Being a key here is what makes an encoding count as a CID encoding in
	 * createFontDictionary, embedFontFromPath, embedFontResource and evaluateEmbedding. Lookups
	 * match the exact name, case included.
	 */
	private static Map<String, CidSystemInfo> cidEncodings = new TreeMap<String, CidSystemInfo>();

	/**
	 * Names accepted as simple single-byte encodings by getStandardFont, createFontDictionary and
	 * embedStd14Font. The set is used only for membership tests.
	 */
	private static Set<String> standardEncodings;

	/**
	 * Standard 14 metrics keyed by lowercased PostScript name, such as "helvetica-bold". Callers
	 * lowercase the name before the lookup, and an unknown name yields null.
	 */
	private static Hashtable<String, StdFontMetrics> std14Fonts;
	/**
	 * MissingWidth values in 1/1000 em, written into the descriptors of embedded standard fonts.
	 * The keys are the same lowercased names as std14Fonts.
	 */
	private static Hashtable<String, Integer> missingWidths;
	/**
	 * Descriptor Flags for each standard font. The values combine the bits that getFontResource
	 * sets: 0x1 fixed pitch, 0x2 serif, 0x4 symbolic, 0x20 nonsymbolic and 0x40 italic. For
	 * example, times-italic is 98 = 0x40 + 0x20 + 0x2.
	 */
	private static Hashtable<String, Integer> fontFlags;
	/**
	 * Length1, Length2 and Length3 values written on each embedded standard Type 1 font stream,
	 * kept under the same lowercased names.
	 */
	private static Hashtable<String, FontLengths> fontLengths;

	static {
		// Horizontal and vertical variants each get their own entry with the same system info. The
		// "-V" suffix is what the embedding paths test to flag vertical text, and that flag then
		// makes them throw.
		cidEncodings.put("Identity-H", new CidSystemInfo("Adobe", "Identity", 0));
		cidEncodings.put("Identity-V", new CidSystemInfo("Adobe", "Identity", 0));

		cidEncodings.put("GB-EUC-H", new CidSystemInfo("Adobe", "GB1", 0));
		cidEncodings.put("GB-EUC-V", new CidSystemInfo("Adobe", "GB1", 0));
		cidEncodings.put("GBpc-EUC-H", new CidSystemInfo("Adobe", "GB1", 0));
		cidEncodings.put("GBpc-EUC-V", new CidSystemInfo("Adobe", "GB1", 0));
		cidEncodings.put("GBK-EUC-H", new CidSystemInfo("Adobe", "GB1", 2));
		cidEncodings.put("GBK-EUC-V", new CidSystemInfo("Adobe", "GB1", 2));
		cidEncodings.put("GBKp-EUC-H", new CidSystemInfo("Adobe", "GB1", 2));
		cidEncodings.put("GBKp-EUC-V", new CidSystemInfo("Adobe", "GB1", 2));
		cidEncodings.put("GBK2K-H", new CidSystemInfo("Adobe", "GB1", 2));
		cidEncodings.put("GBK2K-V", new CidSystemInfo("Adobe", "GB1", 4));
		cidEncodings.put("UniGB-UCS2-H", new CidSystemInfo("Adobe", "GB1", 4));
		cidEncodings.put("UniGB-UCS2-V", new CidSystemInfo("Adobe", "GB1", 4));
		cidEncodings.put("UniGB-UTF16-H", new CidSystemInfo("Adobe", "GB1", 4));
		cidEncodings.put("UniGB-UTF16-V", new CidSystemInfo("Adobe", "GB1", 4));

		cidEncodings.put("B5pc-H", new CidSystemInfo("Adobe", "CNS1", 0));
		cidEncodings.put("B5pc-V", new CidSystemInfo("Adobe", "CNS1", 0));
		cidEncodings.put("HKscs-B5-H", new CidSystemInfo("Adobe", "CNS1", 3));
		cidEncodings.put("HKscs-B5-V", new CidSystemInfo("Adobe", "CNS1", 3));
		cidEncodings.put("ETen-B5-H", new CidSystemInfo("Adobe", "CNS1", 0));
		cidEncodings.put("ETen-B5-V", new CidSystemInfo("Adobe", "CNS1", 0));
		cidEncodings.put("ETenms-B5-H", new CidSystemInfo("Adobe", "CNS1", 0));
		cidEncodings.put("ETenms-B5-V", new CidSystemInfo("Adobe", "CNS1", 0));
		cidEncodings.put("CNS-EUC-H", new CidSystemInfo("Adobe", "CNS1", 0));
		cidEncodings.put("CNS-EUC-V", new CidSystemInfo("Adobe", "CNS1", 0));
		cidEncodings.put("UniCNS-UCS2-H", new CidSystemInfo("Adobe", "CNS1", 3));
		cidEncodings.put("UniCNS-UCS2-V", new CidSystemInfo("Adobe", "CNS1", 3));
		cidEncodings.put("UniCNS-UTF16-H", new CidSystemInfo("Adobe", "CNS1", 4));
		cidEncodings.put("UniCNS-UTF16-V", new CidSystemInfo("Adobe", "CNS1", 4));

		cidEncodings.put("83pv-RKSJ-H", new CidSystemInfo("Adobe", "Japan1", 1));
		cidEncodings.put("90ms-RKSJ-H", new CidSystemInfo("Adobe", "Japan1", 2));
		cidEncodings.put("90ms-RKSJ-V", new CidSystemInfo("Adobe", "Japan1", 2));
		cidEncodings.put("90msp-RKSJ-H", new CidSystemInfo("Adobe", "Japan1", 2));
		cidEncodings.put("90msp-RKSJ-V", new CidSystemInfo("Adobe", "Japan1", 2));
		cidEncodings.put("90pv-RKSJ-H", new CidSystemInfo("Adobe", "Japan1", 1));
		cidEncodings.put("Add-RKSJ-H", new CidSystemInfo("Adobe", "Japan1", 1));
		cidEncodings.put("Add-RKSJ-V", new CidSystemInfo("Adobe", "Japan1", 1));
		cidEncodings.put("EUC-H", new CidSystemInfo("Adobe", "Japan1", 1));
		cidEncodings.put("EUC-V", new CidSystemInfo("Adobe", "Japan1", 1));
		cidEncodings.put("Ext-RKSJ-H", new CidSystemInfo("Adobe", "Japan1", 2));
		cidEncodings.put("Ext-RKSJ-V", new CidSystemInfo("Adobe", "Japan1", 2));
		// The bare names "H" and "V" are keys as well, so an encoding named "H" takes the CID
		// paths like any other CMap name here.
		cidEncodings.put("H", new CidSystemInfo("Adobe", "Japan1", 1));
		cidEncodings.put("V", new CidSystemInfo("Adobe", "Japan1", 1));
		cidEncodings.put("UniJIS-UCS2-H", new CidSystemInfo("Adobe", "Japan1", 4));
		cidEncodings.put("UniJIS-UCS2-V", new CidSystemInfo("Adobe", "Japan1", 4));
		cidEncodings.put("UniJIS-UCS2-HW-H", new CidSystemInfo("Adobe", "Japan1", 4));
		cidEncodings.put("UniJIS-UCS2-HW-V", new CidSystemInfo("Adobe", "Japan1", 4));
		cidEncodings.put("UniJIS-UTF16-H", new CidSystemInfo("Adobe", "Japan1", 5));
		cidEncodings.put("UniJIS-UTF16-V", new CidSystemInfo("Adobe", "Japan1", 5));

		cidEncodings.put("KSC-EUC-H", new CidSystemInfo("Adobe", "Korea1", 0));
		cidEncodings.put("KSC-EUC-V", new CidSystemInfo("Adobe", "Korea1", 0));
		cidEncodings.put("KSCms-UHC-H", new CidSystemInfo("Adobe", "Korea1", 1));
		cidEncodings.put("KSCms-UHC-V", new CidSystemInfo("Adobe", "Korea1", 1));
		cidEncodings.put("KSCms-UHC-HW-H", new CidSystemInfo("Adobe", "Korea1", 1));
		cidEncodings.put("KSCms-UHC-HW-V", new CidSystemInfo("Adobe", "Korea1", 1));
		cidEncodings.put("KSCpc-EUC-H", new CidSystemInfo("Adobe", "Korea1", 0));
		cidEncodings.put("UniKS-UCS2-H", new CidSystemInfo("Adobe", "Korea1", 1));
		cidEncodings.put("UniKS-UCS2-V", new CidSystemInfo("Adobe", "Korea1", 1));
		cidEncodings.put("UniKS-UTF16-H", new CidSystemInfo("Adobe", "Korea1", 2));
		cidEncodings.put("UniKS-UTF16-V", new CidSystemInfo("Adobe", "Korea1", 2));

		// A TreeSet is used only for contains() checks, so the order of the names has no effect.
		standardEncodings = new TreeSet<String>();
		standardEncodings.add("StandardEncoding");
		standardEncodings.add("MacRomanEncoding");
		standardEncodings.add("WinAnsiEncoding");
		standardEncodings.add("PDFDocEncoding");
		standardEncodings.add("MacExpertEncoding");
		standardEncodings.add("ZapfDingbats");
		standardEncodings.add("Symbol");
		standardEncodings.add("WindowsSymbol");
		standardEncodings.add("Wingdings");

		// The same fourteen lowercased keys appear in std14Fonts, missingWidths, fontFlags and
		// fontLengths. Code that finds a name in one table can therefore unbox the entries of the
		// others without a null check.
		std14Fonts = new Hashtable<String, StdFontMetrics>();
		std14Fonts.put("courier", com.solvalio.pdfViewer.font.Courier.REGULAR);
		std14Fonts.put("courier-bold", com.solvalio.pdfViewer.font.Courier.BOLD);
		std14Fonts.put("courier-oblique", com.solvalio.pdfViewer.font.Courier.OBLIQUE);
		std14Fonts.put("courier-boldoblique", com.solvalio.pdfViewer.font.Courier.BOLD_OBLIQUE);
		std14Fonts.put("helvetica", com.solvalio.pdfViewer.font.Helvetica.REGULAR);
		std14Fonts.put("helvetica-bold", com.solvalio.pdfViewer.font.Helvetica.BOLD);
		std14Fonts.put("helvetica-oblique", com.solvalio.pdfViewer.font.Helvetica.OBLIQUE);
		std14Fonts.put("helvetica-boldoblique", com.solvalio.pdfViewer.font.Helvetica.BOLD_OBLIQUE);
		std14Fonts.put("times-roman", com.solvalio.pdfViewer.font.TimesRoman.REGULAR);
		std14Fonts.put("times-bold", com.solvalio.pdfViewer.font.TimesRoman.BOLD);
		std14Fonts.put("times-italic", com.solvalio.pdfViewer.font.TimesRoman.ITALIC);
		std14Fonts.put("times-bolditalic", com.solvalio.pdfViewer.font.TimesRoman.BOLD_ITALIC);
		std14Fonts.put("symbol", com.solvalio.pdfViewer.font.Symbol.REGULAR);
		std14Fonts.put("zapfdingbats", com.solvalio.pdfViewer.font.ZapfDingbats.REGULAR);

		missingWidths = new Hashtable<String, Integer>();
		missingWidths.put("courier", new Integer(600));
		missingWidths.put("courier-bold", new Integer(600));
		missingWidths.put("courier-oblique", new Integer(600));
		missingWidths.put("courier-boldoblique", new Integer(600));
		missingWidths.put("helvetica", new Integer(278));
		missingWidths.put("helvetica-bold", new Integer(278));
		missingWidths.put("helvetica-oblique", new Integer(278));
		missingWidths.put("helvetica-boldoblique", new Integer(278));
		missingWidths.put("times-roman", new Integer(250));
		missingWidths.put("times-bold", new Integer(250));
		missingWidths.put("times-italic", new Integer(250));
		missingWidths.put("times-bolditalic", new Integer(250));
		missingWidths.put("symbol", new Integer(250));
		missingWidths.put("zapfdingbats", new Integer(278));

		fontFlags = new Hashtable<String, Integer>();
		// fixed pitch, nonsymbolic
		fontFlags.put("courier", new Integer(33));
		fontFlags.put("courier-bold", new Integer(33));
		// fixed pitch, italic, nonsymbolic
		fontFlags.put("courier-oblique", new Integer(97));
		fontFlags.put("courier-boldoblique", new Integer(97));
		// Helvetica entries carry only the nonsymbolic bit, 32, plus 0x40 for the two oblique
		// styles, giving 96.
		fontFlags.put("helvetica", new Integer(32));
		fontFlags.put("helvetica-bold", new Integer(32));
		fontFlags.put("helvetica-oblique", new Integer(96));
		fontFlags.put("helvetica-boldoblique", new Integer(96));
		// Times entries add the serif bit: 34 = 0x20 + 0x2, and 98 when the italic bit is added as
		// well.
		fontFlags.put("times-roman", new Integer(34));
		fontFlags.put("times-bold", new Integer(34));
		fontFlags.put("times-italic", new Integer(98));
		fontFlags.put("times-bolditalic", new Integer(98));
		// Symbol and ZapfDingbats carry only the symbolic bit, 4, with no nonsymbolic bit.
		fontFlags.put("symbol", new Integer(4));
		fontFlags.put("zapfdingbats", new Integer(4));

		// Each FontLengths takes Length1, Length2 and Length3 in that order, parsed from hex. The
		// third value is the same for all fourteen fonts.
		fontLengths = new Hashtable<String, FontLengths>();
		fontLengths.put(
				"courier",
				new FontLengths(Integer.parseInt("380", 16), Integer.parseInt("53E7", 16), Integer.parseInt("219", 16)));
		fontLengths
				.put("courier-bold",
						new FontLengths(Integer.parseInt("393", 16), Integer.parseInt("5390", 16), Integer.parseInt(
								"219", 16)));
		fontLengths.put("courier-oblique",
				new FontLengths(Integer.parseInt("3A1", 16), Integer.parseInt("5C69", 16), Integer.parseInt("219", 16)));
		fontLengths.put("courier-boldoblique",
				new FontLengths(Integer.parseInt("3AF", 16), Integer.parseInt("59E3", 16), Integer.parseInt("219", 16)));
		fontLengths.put(
				"helvetica",
				new FontLengths(Integer.parseInt("38E", 16), Integer.parseInt("4FBA", 16), Integer.parseInt("219", 16)));
		fontLengths.put("helvetica-bold",
				new FontLengths(Integer.parseInt("3B6", 16), Integer.parseInt("7075", 16), Integer.parseInt("219", 16)));
		fontLengths
				.put("helvetica-oblique",
						new FontLengths(Integer.parseInt("3C2", 16), Integer.parseInt("910B", 16), Integer.parseInt(
								"219", 16)));
		fontLengths
				.put("helvetica-boldoblique",
						new FontLengths(Integer.parseInt("3D1", 16), Integer.parseInt("90B6", 16), Integer.parseInt(
								"219", 16)));
		fontLengths
				.put("times-roman",
						new FontLengths(Integer.parseInt("3A3", 16), Integer.parseInt("6065", 16), Integer.parseInt(
								"219", 16)));
		fontLengths.put("times-bold",
				new FontLengths(Integer.parseInt("3A2", 16), Integer.parseInt("9F1B", 16), Integer.parseInt("219", 16)));
		fontLengths.put("times-italic",
				new FontLengths(Integer.parseInt("398", 16), Integer.parseInt("966D", 16), Integer.parseInt("219", 16)));
		fontLengths
				.put("times-bolditalic",
						new FontLengths(Integer.parseInt("3BC", 16), Integer.parseInt("B547", 16), Integer.parseInt(
								"219", 16)));
		fontLengths.put("symbol", new FontLengths(Integer.parseInt("12AA", 16), Integer.parseInt("5D2E", 16), Integer
				.parseInt("219", 16)));
		fontLengths.put("zapfdingbats",
				new FontLengths(Integer.parseInt("FEE", 16), Integer.parseInt("7409", 16), Integer.parseInt("219", 16)));
	}

	/**
	 * Average glyph width. The latest buildWidthArray call sets it, resetting it to -1 first, and
	 * so does a simple-font width pass in embedFontFromPath or embedFontResource. Those methods
	 * write AvgWidth when the value is not negative. It starts at 0, and a width pass that counts
	 * nothing leaves the previous value in place.
	 */
	private int avgWidth;

	/**
	 * Default CID width set by buildWidthArray: the most frequent nonzero width when it occurs
	 * more than three times, else -1. Callers replace -1 with the font's first advance before
	 * writing DW. createFontDictionary works with a local variable of the same name instead.
	 */
	private int defaultWidth;

	private static final int ENCODING_STANDARD = 0;
	private static final int ENCODING_WIN_ANSI = 1;
	private static final int ENCODING_MAC_ROMAN = 2;

	/**
	 * Create a new PDF font resource manager for the PDF document with the specified context.
	 * 
	 * @param document Associated DocumentContext.
	 */
	PdfFontFactory(DocumentContext document) {
		fontCache = new HashMap<String, EmbeddedFont>();
		this.document = document;
		// fontList stays null and invalidate() marks it stale. The first getFonts() or findFont()
		// call therefore loads it from the pages.
		fontList = null;
		invalidate();
	}

	/**
	 * Gets the value of document
	 * 
	 * @return the document
	 */
	public DocumentContext getDocument() {
		return document;
	}

	/**
	 * Resolves the wrapper class by name the first time it is needed. A missing class becomes a
	 * PDFException that names the jar, and any other lookup error carries its message. Once
	 * sfntlyClass is set, later calls only take the lock and return.
	 */
	private static void ensureSfntlyLoaded() throws PDFException {
		synchronized (sfntlyLock) {
			if (sfntlyClass == null) {
				try {
					sfntlyClass = Class.forName("com.solvalio.sfntly.QSfntly");
				} catch (ClassNotFoundException e) {
					throw new PDFException("ERROR - Requires qsfntly.jar file in class path or build with qsfntly classes.");
				} catch (Exception e) {
					throw new PDFException("ERROR - Finding QSFNTLY classes: " + e.getMessage());
				}
			}
		}
	}

	public void invalidate() {
		fontsDirty = true;
	}

	/**
	 * Returns the cached fontList, reloading it from the pages first when invalidate() has been
	 * called. The same list object is handed out and is changed in place by registerFont until the
	 * next reload replaces it.
	 */
	public List<EmbeddedFont> getFonts() {
		if (fontsDirty) {
			loadFontList();
			fontsDirty = false;
		}

		return fontList;
	}

	/**
	 * Gathers a font from every object that each page exposes. A reference that resolves to a
	 * dictionary, or a direct dictionary, becomes an EmbeddedFont. A reference that fails to
	 * resolve, or resolves to anything else, is skipped, and any other object is reported on
	 * stdout. A HashSet merges fonts that EmbeddedFont's equality treats as the same, so the list
	 * order does not follow page order.
	 */
	void loadFontList() {
		Set<EmbeddedFont> fonts = new HashSet<EmbeddedFont>();

		Iterator<?> pages = document.getPages().iterator();
		while (pages.hasNext()) {
			// Each page item is cast to AnnotationContext; any other type raises
			// ClassCastException and ends the load.
			for (PdfObject obj : ((AnnotationContext) pages.next()).getObjects()) {
				if (obj instanceof PDFReference) {
					try {
						if (((PDFReference) obj).getObject() instanceof PdfDictionary) {
							fonts.add(new EmbeddedFont(document, (PDFReference) obj));
						}
					} catch (PDFException e) {
						continue;
					}
				} else if (obj instanceof PdfDictionary) {
					fonts.add(new EmbeddedFont(document, (PdfDictionary) obj));
				} else {
					System.out.println("ERROR: Unexpected internal object for font dictionary.");
				}
			}
		}

		fontList = new LinkedList<EmbeddedFont>(fonts);
	}

	/**
	 * Lookup base font name of the specified standard font.
	 * 
	 * @param fontIndex Integer constant of desired font.
	 * @return String name of font, in PDF.
	 */
	public static final String standardFontName(int fontIndex) {
		String fontName = null;
		switch (fontIndex) {
		default:
			return null;
		case TIMES_ROMAN:
			fontName = "Times-Roman";
			break;
		case TIMES_BOLD:
			fontName = "Times-Bold";
			break;
		case TIMES_ITALIC:
			fontName = "Times-Italic";
			break;
		case TIMES_BOLD_ITALIC:
			fontName = "Times-BoldItalic";
			break;
		case HELVETICA:
			fontName = "Helvetica";
			break;
		case HELVETICA_BOLD:
			fontName = "Helvetica-Bold";
			break;
		case HELVETICA_OBLIQUE:
			fontName = "Helvetica-Oblique";
			break;
		case HELVETICA_BOLD_OBLIQUE:
			fontName = "Helvetica-BoldOblique";
			break;
		case COURIER:
			fontName = "Courier";
			break;
		case COURIER_BOLD:
			fontName = "Courier-Bold";
			break;
		case COURIER_OBLIQUE:
			fontName = "Courier-Oblique";
			break;
		case COURIER_BOLD_OBLIQUE:
			fontName = "Courier-BoldOblique";
			break;
		case SYMBOL:
			fontName = "Symbol";
			break;
		case ZAPF_DINGBATS:
			fontName = "ZapfDingbats";
			break;
		}

		return fontName;
	}

	/**
	 * Get cached font resource from the document.
	 * 
	 * @throws PDFException
	 */
	public EmbeddedFont getStandardFont(int fontIndex, String encodingName) throws PDFException {
		// For example, HELVETICA_BOLD with WinAnsiEncoding gives the key "5-WinAnsiEncoding", and
		// a null encoding gives "5-null". Each encoding therefore gets its own cached dictionary
		// per font.
		String cacheKey = Integer.toString(fontIndex) + "-" + encodingName;

		if (fontCache.containsKey(cacheKey)) {
			EmbeddedFont pf = fontCache.get(cacheKey);
			// A cached font whose dictionary now reads as null is evicted, and a fresh one is
			// built and cached below.
			if (pf.getDict() != null) {
				return pf;
			}
			fontCache.remove(cacheKey);
		}
		String fontName = standardFontName(fontIndex);

		// The check runs after the cache lookup, so only encodings that passed it ever reach the
		// cache. A null or empty encoding passes and produces no Encoding entry.
		if (encodingName != null && encodingName.length() > 0 && standardEncodings.contains(encodingName) == false) {
			throw new PDFException("Invalid encoding value: " + encodingName);
		}

		com.solvalio.pdf.objects.PdfDictionary fontDict = new com.solvalio.pdf.objects.PdfDictionary();
		fontDict.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
		fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type1"));
		fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(fontName));
		// Symbol and ZapfDingbats never get an Encoding entry, whatever encoding is passed. They
		// still get a separate cache key per encoding.
		if (fontIndex != SYMBOL && fontIndex != ZAPF_DINGBATS && encodingName != null && encodingName.length() > 0) {
			fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName(encodingName));
		}

		// findFont returns an equal font already in the document, and then the new dictionary is
		// discarded unwritten. Otherwise registerFont writes it. Either way the result is marked
		// SOURCE_STD14 and cached under the key.
		EmbeddedFont pf = registerFont(findFont(fontDict), fontDict);
		pf.setSource(EmbeddedFont.SOURCE_STD14);
		fontCache.put(cacheKey, pf);
		return pf;
	}

	/**
	 * Match the specified font name to the corresponding index.
	 * 
	 * @return The index in the font enumeration for the specified name.
	 */
	public static int standardFontIndex(String fontname) {
		// The name first goes through FontNames.mirrorBrackets, and a null result gives -1. Only
		// an exact, case-sensitive standard name gives its own index. Any other name falls back to
		// HELVETICA: lowercase "times-roman" and "Foo" both return 4.
		fontname = FontNames.mirrorBrackets(fontname);
		if (fontname == null)
			return -1;
		if (fontname.equals("Times-Roman"))
			return TIMES_ROMAN;
		if (fontname.equals("Times-Bold"))
			return TIMES_BOLD;
		if (fontname.equals("Times-Italic"))
			return TIMES_ITALIC;
		if (fontname.equals("Times-BoldItalic"))
			return TIMES_BOLD_ITALIC;
		if (fontname.equals("Helvetica"))
			return HELVETICA;
		if (fontname.equals("Helvetica-Bold"))
			return HELVETICA_BOLD;
		if (fontname.equals("Helvetica-Oblique"))
			return HELVETICA_OBLIQUE;
		if (fontname.equals("Helvetica-BoldOblique"))
			return HELVETICA_BOLD_OBLIQUE;
		if (fontname.equals("Courier"))
			return COURIER;
		if (fontname.equals("Courier-Bold"))
			return COURIER_BOLD;
		if (fontname.equals("Courier-Oblique"))
			return COURIER_OBLIQUE;
		if (fontname.equals("Courier-BoldOblique"))
			return COURIER_BOLD_OBLIQUE;
		if (fontname.equals("Symbol"))
			return SYMBOL;
		if (fontname.equals("ZapfDingbats"))
			return ZAPF_DINGBATS;

		return HELVETICA;
	}

	public FontSource getFontResources() {
		// Built on the first call only; later calls return the same FontSource even if the
		// document's IPDFDocument has changed.
		if (fontResources == null) {
			IPDFDocument d = document.getDocument();
			fontResources = new FontSource(d);
		}

		return fontResources;
	}

	/**
	 * Returns the shared static map itself, so a change made through it affects every factory and
	 * every embedding path.
	 */
	public static Map<String, CidSystemInfo> getCidEncodings() {
		return cidEncodings;
	}

	public EmbeddedFont createSystemFont(String name, String encoding) throws PDFException {
		// FontLookup.findFont resolves the name to an installed AWT font. A null result is
		// reported as a PDFException, and nothing is written.
		Font f = FontLookup.findFont(name);
		if (f == null)
			throw new PDFException("ERROR: Couldn't find system font: " + name);
		return createFontDictionary(f, encoding);
	}

	/**
	 * Describes an installed AWT font without embedding its program. It builds either a Type0 font
	 * over a CIDFontType2 descendant, for a non-Identity CID CMap, or a simple TrueType font over
	 * a 256-code encoding. All metrics come from a copy of the font derived at size 1000, so every
	 * width is already in thousandths of an em.
	 */
	public EmbeddedFont createFontDictionary(Font font, String encoding) throws PDFException {
		boolean verticalText = false;
		boolean cidDescendant = false;
		CidSystemInfo csi = null;

		boolean encode = false;
		if (encoding != null && encoding.length() > 0)
			encode = true;

		// Identity-H and Identity-V are refused here, and any other "-V" CMap is refused once the
		// Type0 dictionary has been started. Names found in neither table raise "Unrecognized
		// encoding.", while a null or empty encoding takes the WinAnsi path below.
		if (encode) {
			if (cidEncodings.containsKey(encoding)) {
				csi = cidEncodings.get(encoding);

				if (encoding.equals("Identity-V") || encoding.equals("Identity-H")) {
					throw new PDFException("Identity-H/V encodings require embedded font");
				}
				cidDescendant = true;
				if (encoding.endsWith("-V"))
					verticalText = true;
			} else {
				if (!standardEncodings.contains(encoding))
					throw new PDFException("Unrecognized encoding.");
			}
		}

		String psName = font.getName();
		int index = -1;
		// Only the part before the first hyphen is kept, so "Foo-BoldMT" becomes "Foo". A name
		// with no hyphen, or one that starts with a hyphen, is kept whole because indexOf must be
		// greater than 0.
		if ((index = psName.indexOf('-')) > 0) {
			psName = psName.substring(0, index);
		}

		com.solvalio.pdf.objects.PdfDictionary fontDict = new com.solvalio.pdf.objects.PdfDictionary();
		fontDict.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));

		// WIDTH 1.0 and SIZE 1000 give a regular-width 1000-point font, so charWidth returns
		// integer widths directly in 1/1000 em.
		Map<TextAttribute, Object> attEmphasis = new HashMap<TextAttribute, Object>();
		attEmphasis.put(TextAttribute.WIDTH, new Float(1.0));
		attEmphasis.put(TextAttribute.SIZE, new Float(1000.0f));
		Font localFont = font.deriveFont(attEmphasis);

		// Deriving with an identity transform drops any transform the caller's font carried before
		// the metrics are measured.
		FontMetrics metrics = new AwtFontMetrics(localFont.deriveFont(new AffineTransform()), new FontRenderContext(null, true, true));

		// Width of the font's missing glyph. It is the fallback DW when no width repeats often
		// enough, and it is always the MissingWidth entry.
		int defaultWidth = metrics.charWidth((char) localFont.getMissingGlyphCode());
		int maxWidth = -1;

		if (cidDescendant) {
			fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type0"));
			// The BaseFont joins the family and the CMap name, so "Foo" with GBK-EUC-H gives
			// "Foo-GBK-EUC-H". The descendant keeps the bare family name.
			fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(psName + "-" + encoding));
			fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName(encoding));

			com.solvalio.pdf.objects.PdfArray dFonts = new com.solvalio.pdf.objects.PdfArray();
			fontDict.put("DescendantFonts", new com.solvalio.pdf.objects.PDFIndirectObject(dFonts));

			com.solvalio.pdf.objects.PdfDictionary descendant = new com.solvalio.pdf.objects.PdfDictionary();
			dFonts.add(0, descendant);

			descendant.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
			descendant.put("Subtype", new com.solvalio.pdf.objects.PdfName("CIDFontType2"));
			descendant.put("BaseFont", new com.solvalio.pdf.objects.PdfName(psName));

			if (verticalText == true)
				throw new PDFException("Vertical text not supported yet.");

			// build CID width table
			List<CharRange> characters = new LinkedList<CharRange>();
			// Every code point from U+0000 to U+FFFF that the font can display becomes a
			// one-character run with its width, in ascending order. Code points above U+FFFF are
			// never considered.
			for (int i = 0; i <= 0xFFFF; i++) {
				char ch = (char) i;

				if (localFont.canDisplay(ch)) {
					// get width from current font
					int width = metrics.charWidth(ch);

					CharRange range = new CharRange();
					range.start = i;
					range.end = i;
					range.width = width;
					characters.add(range);

					maxWidth = Math.max(maxWidth, width);
				}
			}

			// get default width by building width frequency table
			int maxFrequency = -1;
			// The strict > means the first width to reach a new highest count wins a tie. For
			// widths 500, 600, 500, 600, 500, 600, 600, the width 500 reaches 3 first. Then 600
			// reaches 4 on the last step and replaces it.
			int defaultWidth2 = -1;
			Map<Integer, Integer> widths = new HashMap<Integer, Integer>();
			for (CharRange range : characters) {
				Integer w = new Integer(range.width);
				int frequency = 1;
				if (widths.containsKey(w)) {
					frequency = widths.get(w) + 1;
				}
				widths.put(w, new Integer(frequency));

				if (frequency > maxFrequency) {
					maxFrequency = frequency;
					defaultWidth2 = w;
				}
			}

			int dw;
			// A width must occur at least four times to become DW; otherwise the missing-glyph
			// width is used.
			if (maxFrequency > 3) {
				dw = defaultWidth2;
			} else {
				dw = defaultWidth;
			}

			descendant.put("DW", new com.solvalio.pdf.objects.PdfNumber(dw));

			// Next set up W table
			CharRange last = null;
			List<CharRange> values = new LinkedList<CharRange>();
			// Runs whose width equals DW are left out, so W lists only the exceptions. The gaps
			// this leaves stop neighbouring runs from merging. Consecutive code points of equal
			// width merge into one run, so 'A' to 'C' at 600 become start 65, end 67.
			for (CharRange range : characters) {
				if (range.width == dw)
					continue;

				if (last == null) {
					last = range;
					continue;
				} else if (range.start == last.end + 1 && range.width == last.width) {
					last.end = range.start;
					continue;
				} else {
					values.add(last);
					last = range;
					continue;
				}
			}
			if (last != null) {
				values.add(last);
				last = null;
			}

			// Runs become W entries in two forms. A multi-code run writes "start end width", and
			// consecutive single-code runs are gathered into "start [w1 w2 ...]". For example,
			// runs 0-2:500, 3:600, 4:700 and 5:550 yield [0 2 500 3 [600 700 550]].
			int start = 0;
			com.solvalio.pdf.objects.PdfArray wTable = new com.solvalio.pdf.objects.PdfArray();
			com.solvalio.pdf.objects.PdfArray table = null;

			for (CharRange range : values) {
				boolean added = false;
				if (table != null) {
					// A single run joins the open array only when its code comes right after the
					// array's last entry. Otherwise the array is flushed as "start [..]" before
					// the current run is handled.
					if (range.start == range.end && range.start == start + table.size()) {
						table.add(new com.solvalio.pdf.objects.PdfNumber(range.width));
						added = true;
					} else {
						wTable.add(new com.solvalio.pdf.objects.PdfNumber(start));
						wTable.add(table);
						table = null;
					}
				}
				if (!added) {
					if (range.start == range.end) {
						start = range.start;
						table = new com.solvalio.pdf.objects.PdfArray();
						table.add(new com.solvalio.pdf.objects.PdfNumber(range.width));
					} else {
						wTable.add(new com.solvalio.pdf.objects.PdfNumber(range.start));
						wTable.add(new com.solvalio.pdf.objects.PdfNumber(range.end));
						wTable.add(new com.solvalio.pdf.objects.PdfNumber(range.width));
					}
				}
			}
			if (table != null) {
				wTable.add(new com.solvalio.pdf.objects.PdfNumber(start));
				wTable.add(table);
			}

			descendant.put("W", new com.solvalio.pdf.objects.PDFIndirectObject(wTable));

			// System info is copied from the cidEncodings entry of the chosen CMap, so the
			// descendant matches the encoding named on the Type0 font.
			com.solvalio.pdf.objects.PdfDictionary systemInfo = new com.solvalio.pdf.objects.PdfDictionary();
			descendant.put("CIDSystemInfo", new com.solvalio.pdf.objects.PDFIndirectObject(systemInfo));
			systemInfo.put("Ordering", new com.solvalio.pdf.objects.PDFString(csi.ordering));
			systemInfo.put("Registry", new com.solvalio.pdf.objects.PDFString(csi.registry));
			systemInfo.put("Supplement", new com.solvalio.pdf.objects.PdfNumber(csi.supplement));

			// set up Font Descriptor
			com.solvalio.pdf.objects.PdfDictionary fontDesc = new com.solvalio.pdf.objects.PdfDictionary();
			descendant.put("FontDescriptor", new com.solvalio.pdf.objects.PDFIndirectObject(fontDesc));

			fontDesc.put("Type", new com.solvalio.pdf.objects.PdfName("FontDescriptor"));
			fontDesc.put("FontName", new com.solvalio.pdf.objects.PdfName(font.getPSName()));
			String ff = font.getFamily();
			if (ff != null && ff.length() > 0)
				fontDesc.put("FontFamily", new com.solvalio.pdf.objects.PDFString(ff));

			// Flags is fixed at 0x20 (nonsymbolic) for every font. Italic and bold show only in
			// ItalicAngle, StemV and FontWeight.
			fontDesc.put("Flags", new com.solvalio.pdf.objects.PdfNumber(0x0020));
			// This descriptor builds its box from the maximum ascent and descent, while the
			// simple-font branch uses the plain ones. In both branches CapHeight is the plain
			// ascent and the right edge is the widest measured width.
			fontDesc.put("FontBBox",
					RectUtil.create(0.0, -metrics.getMaxDescent(), maxWidth, metrics.getMaxAscent()));
			fontDesc.put("Ascent", new com.solvalio.pdf.objects.PdfNumber(metrics.getMaxAscent()));
			fontDesc.put("Descent", new com.solvalio.pdf.objects.PdfNumber(-metrics.getMaxDescent()));
			fontDesc.put("CapHeight", new com.solvalio.pdf.objects.PdfNumber(metrics.getAscent()));
			// Italic fonts get a fixed -13 angle, not one measured from the font.
			if (font.isItalic())
				fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(-13));
			else
				fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(0));
			if (font.isBold()) {
				fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(150));
				fontDesc.put("FontWeight", new com.solvalio.pdf.objects.PdfNumber(700));
			} else {
				fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(90));
				fontDesc.put("FontWeight", new com.solvalio.pdf.objects.PdfNumber(400));
			}
			fontDesc.put("MaxWidth", new com.solvalio.pdf.objects.PdfNumber(maxWidth));
			fontDesc.put("MissingWidth", new com.solvalio.pdf.objects.PdfNumber(defaultWidth));
		} else // Non-CID encoding
		{
			FontEncoding encobj;
			// With no encoding the widths are measured over WinAnsi, but no Encoding entry is
			// written for it.
			if (encode)
				encobj = FontEncoding.forName(encoding);
			else
				encobj = WinAnsiEncoding.getInstance();

			char[] characters = encobj.getTable();

			com.solvalio.pdf.objects.PdfArray cwTable = new com.solvalio.pdf.objects.PdfArray();
			// Code i is measured through the encoding table, so Widths[i] is the width of the
			// Unicode character that the encoding places at code i. For example, WinAnsi code 65
			// gives the width of 'A'.
			for (int i = 0; i <= 0xFF; i++) {
				char value = characters[i];
				int width = metrics.charWidth((int) value);
				cwTable.add(new com.solvalio.pdf.objects.PdfNumber(width));

				maxWidth = Math.max(maxWidth, width);
			}
			fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("TrueType"));
			fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(psName));
			fontDict.put("FirstChar", new com.solvalio.pdf.objects.PdfNumber(0));
			fontDict.put("LastChar", new com.solvalio.pdf.objects.PdfNumber(255));
			fontDict.put("Widths", new com.solvalio.pdf.objects.PDFIndirectObject(cwTable));
			if (encode == true)
				fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName(encoding));

			// Create Font Descriptor dictionary
			com.solvalio.pdf.objects.PdfDictionary fontDesc = new com.solvalio.pdf.objects.PdfDictionary();
			fontDict.put("FontDescriptor", new com.solvalio.pdf.objects.PDFIndirectObject(fontDesc));
			fontDesc.put("Type", new com.solvalio.pdf.objects.PdfName("FontDescriptor"));
			fontDesc.put("FontName", new com.solvalio.pdf.objects.PdfName(psName));
			String ff = font.getFamily();
			if (ff != null && ff.length() > 0)
				fontDesc.put("FontFamily", new com.solvalio.pdf.objects.PDFString(ff));
			fontDesc.put("Flags", new com.solvalio.pdf.objects.PdfNumber(0x0020));
			fontDesc.put("FontBBox",
					RectUtil.create(0.0, -metrics.getDescent(), maxWidth, metrics.getAscent()));
			fontDesc.put("Ascent", new com.solvalio.pdf.objects.PdfNumber(metrics.getAscent()));
			fontDesc.put("Descent", new com.solvalio.pdf.objects.PdfNumber(-metrics.getDescent()));
			fontDesc.put("CapHeight", new com.solvalio.pdf.objects.PdfNumber(metrics.getAscent()));
			if (font.isItalic())
				fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(-13));
			else
				fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(0));
			if (font.isBold()) {
				fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(150));
				fontDesc.put("FontWeight", new com.solvalio.pdf.objects.PdfNumber(700));
			}
			else {
				fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(90));
				fontDesc.put("FontWeight", new com.solvalio.pdf.objects.PdfNumber(400));
			}
			fontDesc.put("MaxWidth", new com.solvalio.pdf.objects.PdfNumber(maxWidth));
			fontDesc.put("MissingWidth", new com.solvalio.pdf.objects.PdfNumber(defaultWidth));
		}

		// Marked SOURCE_STD14 whether an existing equal font was found or this dictionary was
		// written.
		EmbeddedFont rsrc = registerFont(findFont(fontDict), fontDict);
		rsrc.setSource(EmbeddedFont.SOURCE_STD14);

		return rsrc;
	}

	/**
	 * Embeds the given font file data as a simple TrueType or Type1 font with WinAnsiEncoding and stores the
	 * resulting font reference in the cache under the font name.
	 * 
	 * @param fontStream
	 * @param type
	 * @param globalCache
	 * @return the font that was embedded
	 * @throws IOException
	 * @throws FontFormatException
	 * @throws PDFException
	 * @throws Exception
	 */
	public Font embedFontStream(InputStream fontStream, int type, Hashtable<String, PDFReference> globalCache)
			throws IOException, FontFormatException, PDFException, Exception {
		// The data is read into memory once and reused three times: for AWT parsing, for the
		// TrueTypeFont metrics and for the embedded stream.
		byte[] fontData = StreamUtil.readFully(fontStream);

		// Font.createFont throws FontFormatException for data AWT cannot parse, before anything
		// has been written to the document.
		Font font = Font.createFont(type, new ByteArrayInputStream(fontData));

		com.solvalio.pdf.objects.PDFStream stream = new com.solvalio.pdf.objects.PDFStream();
		stream.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));
		stream.setData(fontData);
		// Length1 is the byte count of the font data as read, before the FlateDecode filter is
		// applied.
		stream.put("Length1", new com.solvalio.pdf.objects.PdfNumber(fontData.length));

		TrueTypeFont tm = TrueTypeFont.load(ByteBuffer.wrap(fontData), null);

		int maxWidth = 0;

		com.solvalio.pdf.objects.PdfArray widths = new com.solvalio.pdf.objects.PdfArray();
		char[] uChars = WinAnsiEncoding.getInstance().getTable();
		for (int i = 0; i < 256; i++) {
			// Advances are scaled to 1000 units per em and rounded, so an advance of 1229 at 2048
			// units gives round(600.1) = 600. Codes 0 to 255 are mapped through the WinAnsi table,
			// matching the Encoding written below.
			int width = Math.round(tm.getGlyph(uChars[i], false, false).getAdvance() * 1000.0F / tm.getUnitsPerEm());
			widths.add(new com.solvalio.pdf.objects.PdfNumber(width));
			maxWidth = Math.max(maxWidth, width);
		}
		PDFReference wTable = document.getObjectWriter().addObject(widths);

		// Descent is stored negated and negated again when it is written. Descent and the bbox
		// bottom therefore both equal round(1000 * getDescent() / unitsPerEm).
		int ascent = (int) Math.round(1000.0 * tm.getAscent() / tm.getUnitsPerEm());
		int descent = -(int) Math.round(1000.0 * tm.getDescent() / tm.getUnitsPerEm());

		Rectangle r = tm.getBounds();

		int minX = (int) Math.round(1000.0 * r.getMinX() / tm.getUnitsPerEm());
		int maxX = (int) Math.round(1000.0 * r.getMaxX() / tm.getUnitsPerEm());

		com.solvalio.pdf.objects.PdfArray bbox = new com.solvalio.pdf.objects.PdfArray();
		bbox.add(new com.solvalio.pdf.objects.PdfNumber(minX));
		bbox.add(new com.solvalio.pdf.objects.PdfNumber(-descent));
		bbox.add(new com.solvalio.pdf.objects.PdfNumber(maxX));
		bbox.add(new com.solvalio.pdf.objects.PdfNumber(ascent));

		// AWT logical fonts, whose font name starts with "dialog" in any case, are named by
		// getName() instead. Unlike resourceName, no style suffix is added.
		String fontName = font.getFontName();

		if (fontName.toLowerCase().startsWith("dialog")) {
			fontName = font.getName();
		}

		// Create a Font Descriptor for current font
		com.solvalio.pdf.objects.PdfDictionary fontDesc = new com.solvalio.pdf.objects.PdfDictionary();
		fontDesc.put("Type", new com.solvalio.pdf.objects.PdfName("FontDescriptor"));
		fontDesc.put("Ascent", new com.solvalio.pdf.objects.PdfNumber(ascent));
		fontDesc.put("CapHeight", new com.solvalio.pdf.objects.PdfNumber(ascent));
		fontDesc.put("Descent", new com.solvalio.pdf.objects.PdfNumber(-descent));
		fontDesc.put("Flags", new com.solvalio.pdf.objects.PdfNumber(0x0020));
		fontDesc.put("FontBBox", bbox);
		fontDesc.put("FontName", new com.solvalio.pdf.objects.PdfName(fontName));
		if (font.isItalic())
			fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(-13));
		else
			fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(0));
		if (font.isBold()) {
			fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(150));
			fontDesc.put("FontWeight", new com.solvalio.pdf.objects.PdfNumber(700));
		} else {
			fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(90));
			fontDesc.put("FontWeight", new com.solvalio.pdf.objects.PdfNumber(400));
		}

		// TrueType data goes under FontFile2 and anything else under FontFile; the Subtype below
		// follows the same test.
		PDFReference bRef = document.getObjectWriter().addObject(stream);
		if (type == Font.TRUETYPE_FONT) {
			fontDesc.put("FontFile2", bRef);
		} else {
			fontDesc.put("FontFile", bRef);
		}

		// Four objects are written in order: widths, program stream, descriptor and font
		// dictionary. Each is referenced from the next, so none is nested directly.
		PDFReference fRef = document.getObjectWriter().addObject(fontDesc);

		// Create a font dictionary for current font
		com.solvalio.pdf.objects.PdfDictionary fontDict = new com.solvalio.pdf.objects.PdfDictionary();
		fontDict.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
		if (type == Font.TRUETYPE_FONT)
			fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("TrueType"));
		else
			fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type1"));
		fontDict.put("Name", new com.solvalio.pdf.objects.PdfName(fontName));
		fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(fontName));
		fontDict.put("FirstChar", new com.solvalio.pdf.objects.PdfNumber(0));
		fontDict.put("LastChar", new com.solvalio.pdf.objects.PdfNumber(255));
		fontDict.put("Widths", wTable);
		fontDict.put("FontDescriptor", fRef);
		fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName("WinAnsiEncoding"));

		PDFReference ref = document.getObjectWriter().addObject(fontDict);
		// The font is filed in globalCache under the chosen name. For fonts that are not "dialog"
		// fonts, this key equals resourceName(font), so a later getFontResource with the same
		// cache returns this reference.
		globalCache.put(fontName, ref);

		return font;
	}

	/**
	 * getFontResource with the cache of the fonts written for key (the writer that holds them):
	 * one font resource per font and writer.
	 */
	public PDFReference getFontReference(Font font, boolean showSubstitutions, Object key) {
		return getFontResource(font, showSubstitutions, getFontMap(key));
	}

	/**
	 * The font resources written for key (the writer that holds them), by the name getFontResource
	 * files each AWT font under; made empty when there is none yet. A font put in it is the one
	 * getFontReference gives for the AWT font of that name.
	 */
	public Hashtable<String, PDFReference> getFontMap(Object key) {
		// A cache is created on first use and never removed, so each key keeps its map for the
		// factory's lifetime. Keys are matched by the equals and hashCode of the object the caller
		// passes.
		Hashtable<String, PDFReference> cache = fontResourceCaches.get(key);
		if (cache == null) {
			cache = new Hashtable<String, PDFReference>();
			fontResourceCaches.put(key, cache);
		}
		return cache;
	}

	/**
	 * The name a font resource is filed under for an AWT font: its font name, or for the logical
	 * "dialog" fonts its name with a Reader-style style suffix.
	 */
	public static String resourceName(Font font) {
		// A bold italic logical font named "Dialog" is filed as "Dialog,BoldItalic". A physical
		// font keeps its getFontName() unchanged, whatever its style, because the style is already
		// in that name.
		String fontName = font.getFontName();
		if (fontName.toLowerCase().startsWith("dialog")) {
			fontName = font.getName();

			if (font.isBold() && font.isItalic())
				fontName += ",BoldItalic";
			else if (font.isBold())
				fontName += ",Bold";
			else if (font.isItalic())
				fontName += ",Italic";
		}
		return fontName;
	}

	/**
	 * Find or create the font resource for the given font.
	 */
	public PDFReference getFontResource(Font font, boolean showSubstitutions, Hashtable<String, PDFReference> globalCache) {
		// Three outcomes, tried in order. First, a reference cached under the resource name is
		// returned. Second, when FontNameMapper maps the font to a name, a non-embedded Type1
		// dictionary is created. Third, if substitutions are allowed, a TrueType dictionary
		// described by AWT metrics is created, without an embedded program. Every new dictionary
		// is written at once and filed under the resource name.
		boolean bold = font.isBold();
		boolean italic = font.isItalic();

		String fontName = resourceName(font);

		// Check if there's an existing entry for this font reference
		PDFReference pRef = globalCache.get(fontName);
		if (pRef != null) {
			return pRef;
		}

		String systemFont = FontNameMapper.map(font);
		if (systemFont != null) {
			// Before building anything, the cache is also checked under the mapped name. A new
			// Type1 dictionary is still filed only under fontName.
			pRef = globalCache.get(systemFont);
			if (pRef != null) {
				return pRef;
			}

			// create new reference
			com.solvalio.pdf.objects.PdfDictionary fontDict = new com.solvalio.pdf.objects.PdfDictionary();
			fontDict.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
			fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type1"));
			fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(systemFont));
			// The test uses font.getName() case-insensitively, not the mapped name. Symbol and
			// ZapfDingbats get no Encoding entry, and every other mapped font gets
			// WinAnsiEncoding.
			if (!"ZapfDingbats".equalsIgnoreCase(font.getName()) && !"Symbol".equalsIgnoreCase(font.getName())) {
				fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName("WinAnsiEncoding"));
			}

			pRef = document.getObjectWriter().addObject(fontDict);
			globalCache.put(fontName, pRef);

			return pRef;
		}

		// Return null if it's not show-able
		if (!showSubstitutions) {
			return null;
		}

		// Add font to document
		Map<TextAttribute, Object> attEmphasis = new HashMap<TextAttribute, Object>();
		attEmphasis.put(TextAttribute.WIDTH, new Float(1.0));
		attEmphasis.put(TextAttribute.SIZE, new Float(1000.0f));

		com.solvalio.pdf.objects.PdfArray widths = new com.solvalio.pdf.objects.PdfArray();
		// Same sizing as createFontDictionary: size 1000 with an identity transform, so charWidth
		// gives widths in 1/1000 em.
		FontMetrics metrics = new AwtFontMetrics(font.deriveFont(attEmphasis).deriveFont(new AffineTransform()), new FontRenderContext(null, true, true));
		int maxWidth = 0;
		FontEncoding enc = WinAnsiEncoding.getInstance();
		// mapByte gives the Unicode character that WinAnsi places at each code, so Widths[i] is
		// measured for that character.
		for (int i = 0; i < 256; i++) {
			char c = enc.mapByte((byte) i);

			widths.add(new com.solvalio.pdf.objects.PdfNumber(metrics.charWidth(c)));
			maxWidth = Math.max(maxWidth, metrics.charWidth(c));
		}

		PDFReference wTable = document.getObjectWriter().addObject(widths);

		// Flags start nonsymbolic, and italic adds 0x40. A FlaggedFont can then swap nonsymbolic
		// for symbolic and add fixed pitch, serif and script. For an italic, symbolic, fixed-pitch
		// FlaggedFont: 0x20 + 0x40 - 0x20 + 0x4 + 0x1 = 0x45.
		int flags = 0x0020; // nonsymbolic
		if (italic)
			flags += 0x40;

		if (font instanceof FlaggedFont) {
			FlaggedFont ff = (FlaggedFont) font;
			if (ff.symbolic) {
				flags -= 0x20; // unset non-symbolic
				flags += 0x4; // set symbolic
			}
			if (ff.fixedPitch) {
				flags += 0x1;
			}
			if (ff.serif) {
				flags += 0x2;
			}
			if (ff.script) {
				flags += 0x8;
			}
		}

		// Create a Font Descriptor for current font
		com.solvalio.pdf.objects.PdfDictionary fontDesc = new com.solvalio.pdf.objects.PdfDictionary();
		fontDesc.put("Type", new com.solvalio.pdf.objects.PdfName("FontDescriptor"));
		// CapHeight is set to the ascent, and the box runs from 0 to the widest width horizontally
		// and from minus the descent to the ascent vertically.
		fontDesc.put("Ascent", new com.solvalio.pdf.objects.PdfNumber(metrics.getAscent()));
		fontDesc.put("CapHeight", new com.solvalio.pdf.objects.PdfNumber(metrics.getAscent()));
		fontDesc.put("Descent", new com.solvalio.pdf.objects.PdfNumber(-metrics.getDescent()));
		fontDesc.put("Flags", new com.solvalio.pdf.objects.PdfNumber(flags));
		fontDesc.put("FontBBox",
				RectUtil.create(0.0, -metrics.getDescent(), maxWidth, metrics.getAscent()));
		fontDesc.put("FontName", new com.solvalio.pdf.objects.PdfName(fontName));
		if (italic)
			fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(-13));
		else
			fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(0));

		if (bold) {
			fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(150));
			fontDesc.put("FontWeight", new com.solvalio.pdf.objects.PdfNumber(700));
		} else {
			fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(90));
			fontDesc.put("FontWeight", new com.solvalio.pdf.objects.PdfNumber(400));
		}

		// The descriptor is written before the font dictionary is built, so the dictionary can
		// refer to it by reference.
		PDFReference fRef = document.getObjectWriter().addObject(fontDesc);

		// Create a font dictionary for current font
		com.solvalio.pdf.objects.PdfDictionary fontDict = new com.solvalio.pdf.objects.PdfDictionary();
		fontDict.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
		fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("TrueType"));
		fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(fontName));
		fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName("WinAnsiEncoding"));
		fontDict.put("Widths", wTable);
		fontDict.put("FontDescriptor", fRef);
		fontDict.put("FirstChar", new com.solvalio.pdf.objects.PdfNumber(0));
		fontDict.put("LastChar", new com.solvalio.pdf.objects.PdfNumber(255));

		pRef = document.getObjectWriter().addObject(fontDict);
		globalCache.put(fontName, pRef);

		return pRef;
	}

	/**
	 * Built and written only once per factory, through the first writer passed. Later calls return
	 * that same reference whatever writer they pass.
	 */
	public PDFReference getHelvetica(ObjectWriter ac) {
		if (helveticaRef == null) {
			com.solvalio.pdf.objects.PdfDictionary fontDict = new com.solvalio.pdf.objects.PdfDictionary();
			fontDict.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
			fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type1"));
			fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName("Helvetica"));
			fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName("WinAnsiEncoding"));
			helveticaRef = ac.addObject(fontDict);
		}
		return helveticaRef;
	}

	/**
	 * Builds a Type0 font with Identity-H encoding over a CIDFontType0 descendant. Its CFF program
	 * comes from the bundled /fonts/qocr.cff resource. The font also gets the identity ToUnicode
	 * CMap from getToUnicodeCMap and fixed metrics, with DW and MissingWidth of 500 and a box of
	 * 0,-250 to 500,500. Any failure, a missing resource included, is logged and rethrown as
	 * PDFException.
	 */
	public EmbeddedFont getOcrFont() throws PDFException {
		InputStream cffData = PdfFontFactory.class.getResourceAsStream("/fonts/qocr.cff");

		try {
			com.solvalio.pdf.objects.PdfDictionary fontDict = new com.solvalio.pdf.objects.PdfDictionary();
			fontDict.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
			fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName("QOCR"));
			fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName("Identity-H"));
			fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type0"));
			fontDict.put("ToUnicode", new com.solvalio.pdf.objects.PDFIndirectObject(getToUnicodeCMap()));

			com.solvalio.pdf.objects.PdfArray dFonts = new com.solvalio.pdf.objects.PdfArray();
			// Here the DescendantFonts array is direct and the descendant dictionary inside it is
			// indirect. The other Type0 builders do the reverse.
			fontDict.put("DescendantFonts", dFonts);

			com.solvalio.pdf.objects.PdfDictionary descendant = new com.solvalio.pdf.objects.PdfDictionary();
			dFonts.add(0, new com.solvalio.pdf.objects.PDFIndirectObject(descendant));
			descendant.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
			descendant.put("BaseFont", new com.solvalio.pdf.objects.PdfName("QOCR"));
			descendant.put("DW", new com.solvalio.pdf.objects.PdfNumber(500));
			descendant.put("Subtype", new com.solvalio.pdf.objects.PdfName("CIDFontType0"));

			com.solvalio.pdf.objects.PdfDictionary systemInfo = new com.solvalio.pdf.objects.PdfDictionary();
			descendant.put("CIDSystemInfo", new com.solvalio.pdf.objects.PDFIndirectObject(systemInfo));
			systemInfo.put("Ordering", new com.solvalio.pdf.objects.PDFString("Identity"));
			systemInfo.put("Registry", new com.solvalio.pdf.objects.PDFString("Adobe"));
			systemInfo.put("Supplement", new com.solvalio.pdf.objects.PdfNumber(0));

			com.solvalio.pdf.objects.PdfArray bbox = new com.solvalio.pdf.objects.PdfArray();
			bbox.add(new com.solvalio.pdf.objects.PdfNumber(0));
			bbox.add(new com.solvalio.pdf.objects.PdfNumber(-250));
			bbox.add(new com.solvalio.pdf.objects.PdfNumber(500));
			bbox.add(new com.solvalio.pdf.objects.PdfNumber(500));

			byte[] cff = StreamUtil.readFully(cffData);

			com.solvalio.pdf.objects.PDFStream fileStream = new com.solvalio.pdf.objects.PDFStream();
			fileStream.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));
			fileStream.setData(cff);
			// Subtype CIDFontType0C marks the stream as bare CFF data, which is why it goes under
			// FontFile3 and not FontFile2.
			fileStream.put("Subtype", new com.solvalio.pdf.objects.PdfName("CIDFontType0C"));

			com.solvalio.pdf.objects.PdfDictionary fontDesc = new com.solvalio.pdf.objects.PdfDictionary();
			descendant.put("FontDescriptor", new com.solvalio.pdf.objects.PDFIndirectObject(fontDesc));
			fontDesc.put("Type", new com.solvalio.pdf.objects.PdfName("FontDescriptor"));
			fontDesc.put("FontName", new com.solvalio.pdf.objects.PdfName("QOCR"));
			fontDesc.put("Flags", new com.solvalio.pdf.objects.PdfNumber(0x000004));

			fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(0));
			fontDesc.put("Ascent", new com.solvalio.pdf.objects.PdfNumber(1000));
			fontDesc.put("Descent", new com.solvalio.pdf.objects.PdfNumber(-250));
			fontDesc.put("CapHeight", new com.solvalio.pdf.objects.PdfNumber(1000));
			fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(1000));
			fontDesc.put("StemH", new com.solvalio.pdf.objects.PdfNumber(100));
			fontDesc.put("XHeight", new com.solvalio.pdf.objects.PdfNumber(1000));
			fontDesc.put("MissingWidth", new com.solvalio.pdf.objects.PdfNumber(500));
			fontDesc.put("FontBBox", bbox);
			fontDesc.put("FontFile3", new com.solvalio.pdf.objects.PDFIndirectObject(fileStream));

			// When an equal font already exists, that font is returned and marked SOURCE_EMBEDDED
			// instead of writing a new one.
			EmbeddedFont pf = registerFont(findFont(fontDict), fontDict);
			pf.setSource(EmbeddedFont.SOURCE_EMBEDDED);

			return pf;
		} catch (Exception e) {
			DebugLog.logError(e);

			throw new PDFException("Embedding OCR font from file", e);
		}
	}

	/**
	 * Embeds a font file through sfntly. It checks the file's embedding permissions and can narrow
	 * the program to a character subset with a unique six-letter tag. It then builds either a
	 * simple TrueType font over a single-byte encoding, or a Type0 font over a CIDFontType2
	 * descendant with a generated ToUnicode map. Failures after the face is loaded are logged and
	 * rethrown as PDFException.
	 */
	public EmbeddedFont embedFontFromPath(String fontFilePath, int index,
			EmbedOptions embedOptions, Set<Character> subset) throws PDFException, IOException {
		if (fontFilePath == null || fontFilePath.isEmpty()) {
			throw new PDFException("fontFilePath is null or empty.");
		}

		// Null options mean default mode, WinAnsiEncoding and subsetting on.
		EmbedOptions options = embedOptions;
		if (options == null) {
			options = new EmbedOptions();
			options.setMode(EmbedOptions.MODE_DEFAULT);
			options.setEncoding("WinAnsiEncoding");
			options.setSubset(true);
		}

		// CmapSupport parses the file at that face index and supplies the names, permissions,
		// widths and vertical metrics. sfntly separately supplies the program bytes and
		// glyph-level data.
		CmapSupport sourceFont = new CmapSupport(fontFilePath, index);
		sourceFont.load();
		if (!sourceFont.isEmbeddingAllowed()) {
			throw new PDFException("Embedding not allowed for this font.");
		}
		if (sourceFont.isBitmapOnly()) {
			throw new PDFException("Bitmap-only embedding not supported.");
		}

		EmbedStatus status = new EmbedStatus();
		status.setEncoding(options.getEncoding());

		if (options.getEncoding() == null) {
			status.setCid(false);
		} else {
			// An encoding counts as CID only when it is a key of cidEncodings. Any other name,
			// unknown ones included, takes the simple-font path.
			status.setCid(cidEncodings.containsKey(options.getEncoding()));
		}
		if (status.isCid() == true && options.getEncoding().endsWith("-V"))
			status.setVertical(true);
		else
			status.setVertical(false);

		status.setCompact(options.isCompact());

		// The subset target is set only when the caller gave characters, the font permits
		// subsetting and the status does not already report a subset.
		status.setSubsetTarget(subset != null && sourceFont.isSubsetAllowed() && !status.isSubset());

		ensureSfntlyLoaded();

		Object subsetFace = null;
		try {
			Method method = sfntlyClass.getMethod("loadFont", new Class[] { String.class, Integer.class, Boolean.class });
			// loadFont(path, index, true) returns an opaque face object that is passed back into
			// every later sfntly call. It is replaced by the subset face once subsetting runs.
			subsetFace = method.invoke(sfntlyClass, fontFilePath, new Integer(index), new Boolean(true));
		} catch (Exception e) {
			throw new PDFException(e.getMessage());
		}

		try {
			boolean isBold = false;
			boolean isItalic = false;
			// subset to the characters of the requested simple encoding
			if (status.isSubset() == false && options.isSubset() == true && status.getEncoding() != null) {
				FontEncoding encobj = FontEncoding.forName(status.getEncoding());
				if (encobj != null) {
					subset = new HashSet<Character>();
					for (int j = 0; j < 256; j++) {
						char c = encobj.mapByte((byte) j);

						if (c != '\uFFFD') {
							subset.add(new Character(c));
						}
					}
					status.setSubsetTarget(true);
				}
			}

			boolean symbolic = false;
			// The full name becomes BaseFont and FontName, prefixed with the subset tag when
			// subsetting applies.
			String postScriptFontName = sourceFont.getFullName();

			if (status.isSubset()) {
				// check to see if we have all needed characters
				switch (classifyCoverage(subsetFace, subset)) {
				case 0:
					throw new PDFException("Font doesn't have any of needed characters.");
				case 1:
					if (options.getMode() == EmbedOptions.MODE_ARCHIVE) {
						throw new PDFException("Font missing characters for archive.");
					}
					if (options.isSubset())
						throw new PDFException("Font missing subset characters.");
					break;
				default:
					break;
				}

				// U+FFFD, space and newline are always kept. When the set came from the caller,
				// these additions change the caller's set too.
				if (!subset.contains(new Character('\uFFFD')))
					subset.add(new Character('\uFFFD'));
				if (!subset.contains(new Character(' ')))
					subset.add(new Character(' '));
				if (!subset.contains(new Character('\n')))
					subset.add(new Character('\n'));

				if (subset != null) {
					Method method = sfntlyClass.getMethod("subsetFont", new Class[] { Object.class, Boolean.class, Set.class });
					subsetFace = method.invoke(sfntlyClass, subsetFace, new Boolean(options.isKeepNames()), subset);
				}

				// The tag is six random capital letters. It is redrawn until no font already in
				// the document has a BaseFont starting with it, and the name becomes tag + "+" +
				// full name, such as "KQWZRB+Foo".
				String patternStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

				String namePrefix = "";
				boolean uniqueName = false;
				List<EmbeddedFont> embeddedFonts = getFonts();
				while (uniqueName == false) {
					namePrefix = "";
					Random ran = new Random();
					for (int i = 1; i <= 6; i++) {
						int pos = ran.nextInt(26);
						namePrefix += patternStr.substring(pos, pos + 1);
					}

					// Ensure the subset name isn't a duplicate within the document
					uniqueName = true;
					for (EmbeddedFont pf : embeddedFonts) {
						// getDict() on an existing font may throw PDFException here. The outer
						// catch then wraps it and ends the whole embedding.
						String objval = PdfUtil.asString(pf.getDict().get("BaseFont"));
						if (objval != null && objval.startsWith(namePrefix)) {
							uniqueName = false;
							break;
						}
					}
				}

				postScriptFontName = namePrefix + "+" + postScriptFontName;
			}

			com.solvalio.pdf.objects.PdfDictionary fontDict = new com.solvalio.pdf.objects.PdfDictionary();
			fontDict.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));

			int maxWidthValue = -1;
			com.solvalio.pdf.objects.PdfDictionary targetDict;
			if (!status.isCid()) {
				fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(postScriptFontName));
				fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("TrueType"));
				if (status.getEncoding() != null) {
					fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName(status.getEncoding()));
				}

				// FirstChar and LastChar are the lowest and highest codes whose character is
				// mapped and, when there is a subset, is in it. A subset {' ', 'A', 'Z'} under
				// WinAnsi gives 32 and 90. When no code qualifies they stay 256 and -1, and Widths
				// is empty.
				int firstCharValue = 256;
				int lastCharValue = -1;
				Set<Character> rangeChars = null;
				if (subset != null) {
					rangeChars = new HashSet<Character>(subset);
				}
				FontEncoding encobj;
				if (status.getEncoding() == null) {
					// Without an encoding, StandardEncoding supplies the code table, but no
					// Encoding entry is written.
					encobj = FontEncoding.forName("StandardEncoding");
				} else {
					encobj = FontEncoding.forName(status.getEncoding());
				}
				char[] ccp = encobj.getTable();
				for (int i = 0; i < 256; i++) {
					char c = ccp[i];
					if (c != '\uFFFD' && (rangeChars == null || rangeChars.contains(new Character(c)))) {
						if (i < firstCharValue)
							firstCharValue = i;
						if (i > lastCharValue)
							lastCharValue = i;
					}
				}
				fontDict.put("FirstChar", new com.solvalio.pdf.objects.PdfNumber(firstCharValue));
				fontDict.put("LastChar", new com.solvalio.pdf.objects.PdfNumber(lastCharValue));

				long totalWidthValue = 0L;
				long widthCount = 0L;
				Set<Character> widthChars;
				if (subset == null) {
					widthChars = null;
				} else {
					widthChars = new HashSet<Character>(subset);
				}
				// Codes between FirstChar and LastChar whose character is outside the subset get
				// the font's first advance. Only the measured codes count toward MaxWidth and the
				// average.
				int missingWidthValue = sourceFont.getFirstAdvance();
				com.solvalio.pdf.objects.PdfArray widthTable = new com.solvalio.pdf.objects.PdfArray();
				for (int i = firstCharValue; i <= lastCharValue; i++) {
					char c = ccp[i];
					if (widthChars != null && !widthChars.contains(new Character(c))) {
						widthTable.add(new com.solvalio.pdf.objects.PdfNumber(missingWidthValue));
					} else {
						int width = sourceFont.getCharWidth(c);
						if (width > maxWidthValue)
							maxWidthValue = width;
						totalWidthValue += (long) width;
						widthCount += 1L;
						widthTable.add(new com.solvalio.pdf.objects.PdfNumber(width));
					}
				}
				fontDict.put("Widths", new com.solvalio.pdf.objects.PDFIndirectObject(widthTable));
				if (widthCount > 0L) {
					// Integer mean of the measured widths, so 500, 600 and 650 give 583. When
					// nothing was measured, avgWidth keeps its previous value.
					avgWidth = (int) (totalWidthValue / widthCount);
				}

				targetDict = fontDict;
			} else {
				fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type0"));
				fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(postScriptFontName));
				fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName(status.getEncoding()));
				// ToUnicode is built from the subset face's Unicode cmap, limited to the subset,
				// so it lists only glyphs that survived subsetting.
				fontDict.put("ToUnicode", new com.solvalio.pdf.objects.PDFIndirectObject(buildToUnicode(subsetFace, subset)));

				com.solvalio.pdf.objects.PdfArray dFonts = new com.solvalio.pdf.objects.PdfArray();
				fontDict.put("DescendantFonts", new com.solvalio.pdf.objects.PDFIndirectObject(dFonts));

				com.solvalio.pdf.objects.PdfDictionary descendant = new com.solvalio.pdf.objects.PdfDictionary();
				dFonts.add(0, descendant);

				descendant.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
				descendant.put("Subtype", new com.solvalio.pdf.objects.PdfName("CIDFontType2"));
				descendant.put("BaseFont", new com.solvalio.pdf.objects.PdfName(postScriptFontName));

				if (status.isVertical()) {
					throw new PDFException("Vertical font not supported - yet...");
				}

				// Per-glyph horizontal widths come from the subset face. buildWidthArray turns
				// them into the W array and sets the avgWidth and defaultWidth fields that are
				// read just below and in the descriptor.
				int unitsPerEm = (Integer) sfntlyClass.getMethod("getUnitsPerEm", Object.class).invoke(sfntlyClass, subsetFace);
				int numGlyphs = (Integer) sfntlyClass.getMethod("getNumGlyphs", Object.class).invoke(sfntlyClass, subsetFace);
				List<Integer> hWidths = (List<Integer>) sfntlyClass
						.getMethod("getHWidths", Object.class, Integer.class, Integer.class)
						.invoke(sfntlyClass, subsetFace, new Integer(unitsPerEm), new Integer(numGlyphs));
				com.solvalio.pdf.objects.PdfArray widthTable = buildWidthArray(numGlyphs, hWidths, unitsPerEm);
				// buildWidthArray leaves -1 when no width occurs more than three times, and then
				// the first advance becomes DW.
				if (defaultWidth == -1) {
					defaultWidth = sourceFont.getFirstAdvance();
				}
				descendant.put("DW", new com.solvalio.pdf.objects.PdfNumber(defaultWidth));
				descendant.put("W", new com.solvalio.pdf.objects.PDFIndirectObject(widthTable));

				CidSystemInfo csi = cidEncodings.get(status.getEncoding());
				com.solvalio.pdf.objects.PdfDictionary systemInfo = new com.solvalio.pdf.objects.PdfDictionary();
				descendant.put("CIDSystemInfo", new com.solvalio.pdf.objects.PDFIndirectObject(systemInfo));
				systemInfo.put("Ordering", new com.solvalio.pdf.objects.PDFString(csi.ordering));
				systemInfo.put("Registry", new com.solvalio.pdf.objects.PDFString(csi.registry));
				systemInfo.put("Supplement", new com.solvalio.pdf.objects.PdfNumber(csi.supplement));
				// Identity CIDToGIDMap makes each CID equal a glyph id of the embedded program,
				// matching W, which was built per glyph index.
				descendant.put("CIDToGIDMap", new com.solvalio.pdf.objects.PdfName("Identity"));

				targetDict = descendant;
			}

			// The descriptor is attached to the simple font itself or to the descendant, whichever
			// targetDict holds.
			com.solvalio.pdf.objects.PdfDictionary fontDesc = new com.solvalio.pdf.objects.PdfDictionary();
			targetDict.put("FontDescriptor", new com.solvalio.pdf.objects.PDFIndirectObject(fontDesc));
			fontDesc.put("Type", new com.solvalio.pdf.objects.PdfName("FontDescriptor"));
			fontDesc.put("FontName", new com.solvalio.pdf.objects.PdfName(postScriptFontName));
			fontDesc.put("FontFamily", new com.solvalio.pdf.objects.PDFString(sourceFont.getFamilyName()));

			// A weight above 500 counts as bold for the style flags set on the result. A weight of
			// 0 leaves FontWeight out.
			int weightClass = (Integer) sfntlyClass.getMethod("getFontWeight", Object.class).invoke(sfntlyClass, subsetFace);
			if (weightClass > 500)
				isBold = true;

			if (weightClass != 0)
				fontDesc.put("FontWeight", new com.solvalio.pdf.objects.PdfNumber(weightClass));

			// The bbox is written as integers truncated from the source font's bounds, in whatever
			// units CmapSupport reports.
			Rectangle bbox = sourceFont.getBounds();
			com.solvalio.pdf.objects.PdfArray bboxRef = new com.solvalio.pdf.objects.PdfArray();
			bboxRef.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMinX()));
			bboxRef.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMinY()));
			bboxRef.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMaxX()));
			bboxRef.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMaxY()));
			fontDesc.put("FontBBox", new com.solvalio.pdf.objects.PDFIndirectObject(bboxRef));

			// Any nonzero italic angle sets the italic flag. symbolic is never set here, so Flags
			// is either 0x20 or 0x60.
			Double italicAngle = (Double) sfntlyClass.getMethod("getItalicAngle", Object.class).invoke(sfntlyClass, subsetFace);
			fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfReal(italicAngle.doubleValue()));
			if (italicAngle.doubleValue() != 0.0)
				isItalic = true;

			int flags;
			if (symbolic)
				flags = 4;
			else
				flags = 0x0020;
			if (isItalic)
				flags |= 0x0040;

			fontDesc.put("Flags", new com.solvalio.pdf.objects.PdfNumber(flags));
			fontDesc.put("Ascent", new com.solvalio.pdf.objects.PdfNumber(Math.round(sourceFont.getAscent())));
			// CapHeight is rescaled to 1000 units from the font's units per em. Ascent and Descent
			// are only rounded as getAscent and getDescent return them.
			fontDesc.put("CapHeight", new com.solvalio.pdf.objects.PdfNumber(Math.round(1000 * sourceFont.getCapHeight() / sourceFont.getUnitsPerEm())));
			fontDesc.put("Descent", new com.solvalio.pdf.objects.PdfNumber(Math.round(sourceFont.getDescent())));
			fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(0));

			if (sourceFont.getXHeight() != -1)
				fontDesc.put("XHeight", new com.solvalio.pdf.objects.PdfNumber(sourceFont.getXHeight()));

			// AvgWidth is written only when not negative, so the -1 that buildWidthArray sets for
			// a font with no usable widths omits it.
			if (avgWidth >= 0)
				fontDesc.put("AvgWidth", new com.solvalio.pdf.objects.PdfNumber(avgWidth));
			if (maxWidthValue >= 0)
				fontDesc.put("MaxWidth", new com.solvalio.pdf.objects.PdfNumber(maxWidthValue));
			if (sourceFont.getFirstAdvance() > 0)
				fontDesc.put("MissingWidth", new com.solvalio.pdf.objects.PdfNumber(sourceFont.getFirstAdvance()));

			// The possibly subset face is serialized to bytes; Length1 is their count before
			// filtering.
			ByteArrayOutputStream os = (ByteArrayOutputStream) sfntlyClass.getMethod("saveFontToStream", Object.class)
					.invoke(sfntlyClass, subsetFace);

			// Add the font data for current font as stream object
			com.solvalio.pdf.objects.PDFStream stream = new com.solvalio.pdf.objects.PDFStream();
			stream.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));
			stream.setData(os.toByteArray());
			stream.put("Length1", new com.solvalio.pdf.objects.PdfNumber(os.size()));
			os.close();

			fontDesc.put("FontFile2", new com.solvalio.pdf.objects.PDFIndirectObject(stream));

			EmbeddedFont pf = registerFont(findFont(fontDict), fontDict);
			pf.setSource(EmbeddedFont.SOURCE_EMBEDDED);
			// The name, family and style set on the result are the tagged name, the source family,
			// and the bold and italic values derived above from weight and angle.
			pf.setFontName(postScriptFontName);
			pf.setFamilyName(sourceFont.getFamilyName());
			pf.setStyleFlags(FontUtil.styleFlags(isBold, isItalic));

			return pf;
		} catch (Exception e) {
			System.out.printf("getEmbeddedFontResource() for %s (%d)\n", fontFilePath, Integer.valueOf(index));
			DebugLog.logError(e);
			throw new PDFException(e.getMessage(), e);
		}
	}

	/**
	 * Follows embedFontFromPath for a font bundled on the classpath and parsed with OpenTypeFont,
	 * without sfntly. The whole resource is embedded unchanged, and a subset only narrows which
	 * codes get measured widths. No permission check is made and no subset tag is added.
	 */
	public EmbeddedFont embedFontResource(String objectPath, int index,
			EmbedOptions embedOptions, Set<Character> subset) throws PDFException, IOException {
		if (objectPath == null || objectPath.isEmpty()) {
			throw new PDFException("resourcePath is null or empty.");
		}

		EmbedOptions options = embedOptions;
		if (options == null) {
			options = new EmbedOptions();
			options.setMode(EmbedOptions.MODE_DEFAULT);
			options.setEncoding("WinAnsiEncoding");
			options.setSubset(true);
		}

		OpenTypeFont sourceFont = new OpenTypeFont(objectPath, index);
		sourceFont.load();

		EmbedStatus status = new EmbedStatus();
		status.setEncoding(options.getEncoding());

		if (options.getEncoding() == null) {
			status.setCid(false);
		} else {
			status.setCid(cidEncodings.containsKey(options.getEncoding()));
		}
		if (status.isCid() == true && options.getEncoding().endsWith("-V"))
			status.setVertical(true);
		else
			status.setVertical(false);

		status.setCompact(options.isCompact());
		// The subset target starts false. Only the set derived from the encoding below turns it
		// on.
		status.setSubsetTarget(false);

		try {
			boolean isBold = false;
			boolean isItalic = false;
			// subset to the characters of the requested simple encoding
			if (status.isSubset() == false && options.isSubset() == true && status.getEncoding() != null) {
				FontEncoding encobj = FontEncoding.forName(status.getEncoding());
				if (encobj != null) {
					subset = new HashSet<Character>();
					for (int j = 0; j < 256; j++) {
						char c = encobj.mapByte((byte) j);

						if (c != '\uFFFD') {
							subset.add(new Character(c));
						}
					}
					status.setSubsetTarget(true);
				}
			}

			boolean symbolic = false;
			// The PostScript name is used as BaseFont and FontName unchanged.
			String postScriptFontName = sourceFont.getPostScriptName();

			com.solvalio.pdf.objects.PdfDictionary fontDict = new com.solvalio.pdf.objects.PdfDictionary();
			fontDict.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));

			int maxWidthValue = -1;
			com.solvalio.pdf.objects.PdfDictionary targetDict;
			if (status.isCid()) {
				fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type0"));
				fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(postScriptFontName));
				fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName(status.getEncoding()));

				com.solvalio.pdf.objects.PdfArray dFonts = new com.solvalio.pdf.objects.PdfArray();
				fontDict.put("DescendantFonts", new com.solvalio.pdf.objects.PDFIndirectObject(dFonts));

				com.solvalio.pdf.objects.PdfDictionary descendant = new com.solvalio.pdf.objects.PdfDictionary();
				dFonts.add(0, descendant);

				descendant.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
				descendant.put("Subtype", new com.solvalio.pdf.objects.PdfName("CIDFontType2"));
				descendant.put("BaseFont", new com.solvalio.pdf.objects.PdfName(postScriptFontName));

				if (status.isVertical() == true) {
					throw new PDFException("Vertical font not supported - yet...");
				}

				// Widths are gathered for every character of each cmap range, in range order, and
				// handed to buildWidthArray as positions 0, 1, 2 and so on. W is therefore indexed
				// by position in this list, not by character code. Ranges 'A'..'C' and 'a'..'b'
				// give five widths at indexes 0 to 4.
				List<Integer> dwWidths = new LinkedList<Integer>();
				CharacterSet chars = sourceFont.getCharMap();
				for (int i = 0; i < chars.getRangeCount(); i++) {
					char[] range = chars.getRange(i);
					for (int j = range[0]; j <= range[1]; j++) {
						dwWidths.add(new Integer(sourceFont.getCharWidth(j)));
					}
				}

				// buildWidthArray also sets avgWidth and defaultWidth for the descriptor and DW
				// below.
				com.solvalio.pdf.objects.PdfArray widthTable = buildWidthArray(dwWidths.size(), dwWidths, 1000);
				if (defaultWidth == -1)
					defaultWidth = sourceFont.getFirstAdvance();

				descendant.put("DW", new com.solvalio.pdf.objects.PdfNumber(defaultWidth));
				descendant.put("W", new com.solvalio.pdf.objects.PDFIndirectObject(widthTable));

				CidSystemInfo csi = cidEncodings.get(status.getEncoding());
				com.solvalio.pdf.objects.PdfDictionary systemInfo = new com.solvalio.pdf.objects.PdfDictionary();
				descendant.put("CIDSystemInfo", new com.solvalio.pdf.objects.PDFIndirectObject(systemInfo));
				systemInfo.put("Ordering", new com.solvalio.pdf.objects.PDFString(csi.ordering));
				systemInfo.put("Registry", new com.solvalio.pdf.objects.PDFString(csi.registry));
				systemInfo.put("Supplement", new com.solvalio.pdf.objects.PdfNumber(csi.supplement));
				descendant.put("CIDToGIDMap", new com.solvalio.pdf.objects.PdfName("Identity"));

				targetDict = descendant;
			} else // Non-CID
			{
				fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(postScriptFontName));
				fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("TrueType"));
				if (status.getEncoding() != null) {
					fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName(status.getEncoding()));
				}

				int firstCharValue = 256;
				int lastCharValue = -1;
				Set<Character> rangeChars = null;
				if (subset != null) {
					rangeChars = new HashSet<Character>(subset);
				}
				FontEncoding encobj;
				if (status.getEncoding() == null) {
					encobj = FontEncoding.forName("StandardEncoding");
				} else {
					encobj = FontEncoding.forName(status.getEncoding());
				}
				char[] ccp = encobj.getTable();
				for (int i = 0; i < 256; i++) {
					char c = ccp[i];
					if (c != '\uFFFD' && (rangeChars == null || rangeChars.contains(new Character(c)))) {
						if (i < firstCharValue)
							firstCharValue = i;
						if (i > lastCharValue)
							lastCharValue = i;
					}
				}
				fontDict.put("FirstChar", new com.solvalio.pdf.objects.PdfNumber(firstCharValue));
				fontDict.put("LastChar", new com.solvalio.pdf.objects.PdfNumber(lastCharValue));

				long totalWidthValue = 0L;
				long widthCount = 0L;
				Set<Character> widthChars;
				if (subset == null) {
					widthChars = null;
				} else {
					widthChars = new HashSet<Character>(subset);
				}
				int missingWidthValue = sourceFont.getFirstAdvance();
				com.solvalio.pdf.objects.PdfArray cwTable = new com.solvalio.pdf.objects.PdfArray();
				for (int i = firstCharValue; i <= lastCharValue; i++) {
					char c = ccp[i];
					if (widthChars != null && !widthChars.contains(new Character(c))) {
						cwTable.add(new com.solvalio.pdf.objects.PdfNumber(missingWidthValue));
					} else {
						int width = sourceFont.getCharWidth(c);
						if (width > maxWidthValue)
							maxWidthValue = width;
						totalWidthValue += (long) width;
						widthCount += 1L;
						cwTable.add(new com.solvalio.pdf.objects.PdfNumber(width));
					}
				}
				// In the simple path, AvgWidth is the integer mean of the measured codes, and
				// MaxWidth is their largest width.
				fontDict.put("Widths", new com.solvalio.pdf.objects.PDFIndirectObject(cwTable));
				if (widthCount > 0L) {
					avgWidth = (int) (totalWidthValue / widthCount);
				}

				targetDict = fontDict;
			}

			com.solvalio.pdf.objects.PdfDictionary fontDesc = new com.solvalio.pdf.objects.PdfDictionary();
			targetDict.put("FontDescriptor", new com.solvalio.pdf.objects.PDFIndirectObject(fontDesc));
			fontDesc.put("Type", new com.solvalio.pdf.objects.PdfName("FontDescriptor"));
			fontDesc.put("FontName", new com.solvalio.pdf.objects.PdfName(postScriptFontName));
			fontDesc.put("FontFamily", new com.solvalio.pdf.objects.PDFString(sourceFont.getFamilyName()));

			int weightClass = sourceFont.getFontWeight();
			if (weightClass > 500)
				isBold = true;

			if (weightClass != 0)
				fontDesc.put("FontWeight", new com.solvalio.pdf.objects.PdfNumber(weightClass));

			// The box is truncated from the OpenTypeFont bounds, as in the path-based method.
			Rectangle bbox = sourceFont.getBounds();
			com.solvalio.pdf.objects.PdfArray bboxRef = new com.solvalio.pdf.objects.PdfArray();

			bboxRef.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMinX()));
			bboxRef.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMinY()));
			bboxRef.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMaxX()));
			bboxRef.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMaxY()));
			fontDesc.put("FontBBox", new com.solvalio.pdf.objects.PDFIndirectObject(bboxRef));

			// The italic angle is a constant 0 here, so the italic flag is never set and Flags is
			// always 0x20.
			double ai = 0.0;
			fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfReal(ai));

			if (ai != 0.0)
				isItalic = true;

			int flags;
			if (symbolic)
				flags = 4;
			else
				flags = 0x0020;
			if (isItalic)
				flags |= 0x0040;

			fontDesc.put("Flags", new com.solvalio.pdf.objects.PdfNumber(flags));

			fontDesc.put("Ascent", new com.solvalio.pdf.objects.PdfNumber(Math.round(sourceFont.getAscent())));
			fontDesc.put("CapHeight", new com.solvalio.pdf.objects.PdfNumber(Math.round(1000 * sourceFont.getCapHeight() / sourceFont.getUnitsPerEm())));

			fontDesc.put("Descent", new com.solvalio.pdf.objects.PdfNumber(Math.round(sourceFont.getDescent())));

			fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(0));

			if (sourceFont.getXHeight() != -1)
				fontDesc.put("XHeight", new com.solvalio.pdf.objects.PdfNumber(sourceFont.getXHeight()));

			if (avgWidth >= 0)
				fontDesc.put("AvgWidth", new com.solvalio.pdf.objects.PdfNumber(avgWidth));
			if (maxWidthValue >= 0)
				fontDesc.put("MaxWidth", new com.solvalio.pdf.objects.PdfNumber(maxWidthValue));
			if (sourceFont.getFirstAdvance() > 0)
				fontDesc.put("MissingWidth", new com.solvalio.pdf.objects.PdfNumber(sourceFont.getFirstAdvance()));

			// The program bytes are read again from the classpath resource for the stream. Length1
			// is their count before filtering.
			InputStream in = PdfFontFactory.class.getResourceAsStream(objectPath);
			byte[] ttfData = StreamUtil.readFully(in);

			// Add the font data for current font as stream object
			com.solvalio.pdf.objects.PDFStream stream = new com.solvalio.pdf.objects.PDFStream();
			stream.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));

			stream.setData(ttfData);
			stream.put("Length1", new com.solvalio.pdf.objects.PdfNumber(ttfData.length));
			in.close();

			fontDesc.put("FontFile2", new com.solvalio.pdf.objects.PDFIndirectObject(stream));

			// Registration marks the result SOURCE_EMBEDDED and sets its name, family and style
			// from the values derived above.
			EmbeddedFont pf = registerFont(findFont(fontDict), fontDict);
			pf.setSource(EmbeddedFont.SOURCE_EMBEDDED);
			pf.setFontName(postScriptFontName);
			pf.setFamilyName(sourceFont.getFamilyName());
			pf.setStyleFlags(FontUtil.styleFlags(isBold, isItalic));

			return pf;
		} catch (Exception e) {
			System.out.printf("getEmbeddedFontResource() for %s (%d)\n", objectPath, Integer.valueOf(index));
			DebugLog.logError(e);
			throw new PDFException(e.getMessage(), e);
		}
	}

	/**
	 * Looks up the standard metrics by case-insensitive name and scales them to size. The name
	 * must be one of the fourteen keys, such as "Times-Bold", because an unknown one gives null
	 * metrics.
	 */
	public static StdFontMetrics deriveStd14Font(String name, float size) {
		StdFontMetrics metrics = std14Fonts.get(name.toLowerCase());
		return metrics.getFont(size);
	}

	/**
	 * Embeds the Type 1 program of a standard font with WinAnsiEncoding. Widths come from the
	 * built-in metrics at size 1000. Ascent, descent and bbox are replaced by values parsed from
	 * the program whenever TrueTypeFont.load accepts it. embedOptions and its encoding must be
	 * non-null, and any subset is refused.
	 */
	public EmbeddedFont embedStd14Font(int fontIndex, EmbedOptions embedOptions,
			Set<Character> subset) throws PDFException, IOException {
		if (subset != null) {
			throw new PDFException("Subsetting not supported for embedded Std14 font. [1]");
		}
		if (!embedOptions.getEncoding().equals("WinAnsiEncoding")) {
			throw new PDFException("Std14 fonts can only embed with WinAnsiEncoding.");
		}

		String encoding = embedOptions.getEncoding();
		if (encoding != null && encoding.length() > 0 && standardEncodings.contains(encoding) == false) {
			throw new PDFException("Invalid encoding value");
		}

		// fontIndex must be 0 to 13, since the lowercased name is used to read the flags, widths
		// and lengths tables.
		String fontName = standardFontName(fontIndex);

		com.solvalio.pdf.objects.PdfDictionary fontDict = new com.solvalio.pdf.objects.PdfDictionary();
		fontDict.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
		fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type1"));
		fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(fontName));
		fontDict.put("FirstChar", new com.solvalio.pdf.objects.PdfNumber(0));
		fontDict.put("LastChar", new com.solvalio.pdf.objects.PdfNumber(255));
		// Symbol and ZapfDingbats get no Encoding entry, as in getStandardFont.
		if (fontIndex != SYMBOL && fontIndex != ZAPF_DINGBATS) {
			fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName(encoding));
		}

		InputStream in = null;
		try {
			in = FontUtil.openStandardFontStream(fontName);
		} catch (Exception e) {
			if (DebugLog.isEnabled()) {
				e.printStackTrace();
			}
			throw new PDFException("Error loading Std14 font resource:  " + fontName);
		}
		byte[] buffer = StreamUtil.readFully(in);
		PDFStream streamObj = new PDFStream();
		streamObj.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));
		streamObj.setData(buffer);

		// Lengths come from the static table, keyed by lowercased name. Without an entry, the
		// stream is written without Length1 to Length3.
		FontLengths lengths = getFontLengths(fontName.toLowerCase(), buffer);
		if (lengths != null) {
			streamObj.put("Length1", new com.solvalio.pdf.objects.PdfNumber(lengths.length1));
			streamObj.put("Length2", new com.solvalio.pdf.objects.PdfNumber(lengths.length2));
			streamObj.put("Length3", new com.solvalio.pdf.objects.PdfNumber(lengths.length3));
		} else if (DebugLog.isEnabled()) {
			System.out.println("No font lengths found for " + fontName);
		}

		// Metrics scaled to 1000 give widths and extents directly in 1/1000 em.
		StdFontMetrics stdFont = std14Fonts.get(fontName.toLowerCase());
		StdFontMetrics metrics = stdFont.getFont(1000f);

		int ascent = metrics.getMaxAscent();
		int descent = metrics.getMaxDescent();

		// Only the Widths array is written here. Its largest entry becomes the bbox right edge
		// when the program cannot be parsed.
		GlyphWidths gw = buildWidths(metrics, encoding);

		PDFReference wTable = document.getObjectWriter().addObject(gw.widths);
		fontDict.put("Widths", wTable);

		int bboxLeft = 0;
		int bboxRight = gw.maxWidth;
		// If parsing fails, the metrics' maximum ascent and descent and a box from 0 to the widest
		// width stay in use.
		try {
			TrueTypeFont tm = TrueTypeFont.load(ByteBuffer.wrap(buffer), null);

			ascent = (int) Math.round(1000.0 * tm.getAscent() / tm.getUnitsPerEm());
			descent = -(int) Math.round(1000.0 * tm.getDescent() / tm.getUnitsPerEm());

			Rectangle r = tm.getBounds();

			bboxLeft = (int) Math.round(1000.0 * r.getMinX() / tm.getUnitsPerEm());
			bboxRight = (int) Math.round(1000.0 * r.getMaxX() / tm.getUnitsPerEm());
		} catch (Exception e) {
			DebugLog.logError(e);
		}

		// Build font descriptor
		com.solvalio.pdf.objects.PdfArray bboxArray = new com.solvalio.pdf.objects.PdfArray();
		bboxArray.add(new com.solvalio.pdf.objects.PdfNumber(bboxLeft));
		bboxArray.add(new com.solvalio.pdf.objects.PdfNumber(-descent));
		bboxArray.add(new com.solvalio.pdf.objects.PdfNumber(bboxRight));
		bboxArray.add(new com.solvalio.pdf.objects.PdfNumber(ascent));

		com.solvalio.pdf.objects.PdfDictionary fontDesc = new com.solvalio.pdf.objects.PdfDictionary();
		fontDesc.put("Type", new com.solvalio.pdf.objects.PdfName("FontDescriptor"));
		fontDesc.put("Ascent", new com.solvalio.pdf.objects.PdfNumber(ascent));
		fontDesc.put("CapHeight", new com.solvalio.pdf.objects.PdfNumber(ascent));
		fontDesc.put("Descent", new com.solvalio.pdf.objects.PdfNumber(-descent));

		Integer flags = fontFlags.get(fontName.toLowerCase());
		fontDesc.put("Flags", new com.solvalio.pdf.objects.PdfNumber(flags.intValue()));

		fontDesc.put("FontBBox", bboxArray);
		fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(0));
		fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(1));
		// The weight follows the font index: the six bold styles get 700 and all others 400.
		// ItalicAngle stays 0 even for italic and oblique styles, whose italic bit is carried in
		// Flags.
		int fontWeight = 400;
		switch (fontIndex) {
		case TIMES_BOLD:
		case TIMES_BOLD_ITALIC:
		case HELVETICA_BOLD:
		case HELVETICA_BOLD_OBLIQUE:
		case COURIER_BOLD:
		case COURIER_BOLD_OBLIQUE:
			fontWeight = 700;
			break;
		default:
			break;
		}
		fontDesc.put("FontWeight", new com.solvalio.pdf.objects.PdfNumber(fontWeight));

		Integer missing = missingWidths.get(fontName.toLowerCase());
		fontDesc.put("MissingWidth", new com.solvalio.pdf.objects.PdfNumber(missing.intValue()));

		fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type1"));
		fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(fontName));
		fontDesc.put("FontName", new com.solvalio.pdf.objects.PdfName(fontName));

		// The stream and descriptor are written before registration, so they are added to the
		// document even when findFont then returns an equal existing font.
		PDFReference sRef = document.getObjectWriter().addObject(streamObj);
		fontDesc.put("FontFile", sRef);

		// Write final dictionary
		PDFReference pdRef = document.getObjectWriter().addObject(fontDesc);
		fontDict.put("FontDescriptor", pdRef);

		EmbeddedFont pf = registerFont(findFont(fontDict), fontDict);
		pf.setSource(EmbeddedFont.SOURCE_EMBEDDED);

		// The program stream is closed only on this success path.
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				if (DebugLog.isEnabled()) {
					e.printStackTrace();
				}
			}
		}
		return pf;
	}

	/**
	 * Returns the table entry for an already lowercased standard font name, or null for any other
	 * name.
	 */
	public static FontLengths getFontLengths(String fontName, byte[] buffer) {
		if (fontLengths.containsKey(fontName)) {
			return fontLengths.get(fontName);
		}

		return null;
	}

	/**
	 * In both branches, widths are taken by code number as metrics.charWidth(i). The MacRoman
	 * branch differs only in capping the count at that table's length. The result also carries the
	 * largest width.
	 */
	private GlyphWidths buildWidths(StdFontMetrics metrics, String encoding) {
		com.solvalio.pdf.objects.PdfArray widths = new com.solvalio.pdf.objects.PdfArray();
		int maxWidth = 0;

		if (encoding.equals("MacRomanEncoding")) {
			char[] enc = MacRomanEncoding.getInstance().getTable();
			int max = Math.min(256, enc.length);

			for (int i = 0; i < max; i++) {
				int cw = metrics.charWidth(i);
				widths.add(new com.solvalio.pdf.objects.PdfNumber(cw));
				maxWidth = Math.max(maxWidth, cw);
			}
		} else {
			for (int i = 0; i < 256; i++) {
				int cw = metrics.charWidth(i);
				widths.add(new com.solvalio.pdf.objects.PdfNumber(cw));
				maxWidth = Math.max(maxWidth, cw);
			}
		}

		return new GlyphWidths(widths, maxWidth);
	}

	/**
	 * Length1, Length2 and Length3 of a Type 1 font stream, in the order the constructor takes
	 * them.
	 */
	public static class FontLengths {
		public FontLengths(int i, int j, int k) {
			length1 = i;
			length2 = j;
			length3 = k;
		}

		public int length1;
		public int length2;
		public int length3;
	}

	/**
	 * A Widths array paired with its largest entry, which callers use for the bbox right edge and
	 * MaxWidth.
	 */
	private class GlyphWidths {
		public com.solvalio.pdf.objects.PdfArray widths;
		public int maxWidth;

		public GlyphWidths(com.solvalio.pdf.objects.PdfArray widths, int max) {
			this.widths = widths;
			maxWidth = max;
		}
	}

	/**
	 * The distinct characters of str in a HashSet. A string with no characters gives null rather
	 * than an empty set, and chooseEncoding reads null as Identity-H.
	 */
	public static Set<Character> toCharSet(String str) {
		Set<Character> set = new HashSet<Character>();
		for (int i = 0; i < str.length(); i++) {
			Character ch = new Character(str.charAt(i));
			if (set.contains(ch) == false)
				set.add(ch);
		}

		if (set.size() == 0)
			set = null;
		return set;
	}

	/**
	 * Prefers WinAnsi, then MacRoman, otherwise Identity-H. {'A', 'é'} fits WinAnsi, while a set
	 * holding a CJK ideograph falls through to Identity-H.
	 */
	public static String chooseEncoding(Set<Character> subset) {
		if (subset == null) {
			return "Identity-H";
		}
		if (fitsWinAnsi(subset) == true) {
			return "WinAnsiEncoding";
		}
		if (fitsMacRoman(subset) == true) {
			return "MacRomanEncoding";
		}

		return "Identity-H";
	}

	/**
	 * True when every character lies in U+F020..U+F0FF, and also for an empty set.
	 */
	public static boolean isSymbolRange(Set<Character> subset) {
		for (Character ch : subset) {
			if (ch.charValue() < 0xF020 || 0xF0FF < ch.charValue()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Membership is tested against a string built from every character in the encoding table.
	 * No-break space U+00A0 is checked as a plain space. An empty set fits.
	 */
	public static boolean fitsWinAnsi(Set<Character> subset) {
		char[] chars = WinAnsiEncoding.getInstance().getTable();
		String allChars = "";
		for (int i = 0; i < chars.length; i++) {
			allChars += chars[i];
		}

		for (Character ch : subset) {
			char c = ch.charValue();

			if (c == '\u00A0') {
				c = ' ';
			}

			if (allChars.indexOf(c) == -1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * U+00CA is checked as a plain space before the lookup. An empty set fits.
	 */
	public static boolean fitsMacRoman(Set<Character> subset) {
		char[] chars = MacRomanEncoding.getInstance().getTable();
		String allChars = "";
		for (int i = 0; i < chars.length; i++) {
			allChars += chars[i];
		}

		for (Character ch : subset) {
			char c = ch.charValue();

			if (c == '\u00CA') {
				c = ' ';
			}

			if (allChars.indexOf(c) == -1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Turns a per-CID width list into a W array. As side effects it sets avgWidth to the mean of
	 * the non-negative widths, or -1 when there are none. It also sets defaultWidth to the most
	 * frequent nonzero width when that width occurs more than three times, else -1. Unlike
	 * createFontDictionary, runs at the default width stay in W.
	 */
	private com.solvalio.pdf.objects.PdfArray buildWidthArray(int count, List<Integer> dwWidths, int unitsPerEm) {
		long totalWidth = 0;
		int nonblankCount = 0;
		avgWidth = -1;
		int lastCID = -1;

		List<CharRange> characters = new LinkedList<CharRange>();
		// build list of width values for all glyphs
		for (int i = 0; i < count; i++) {
			int width = dwWidths.get(i).intValue();
			CharRange range = new CharRange();
			range.start = i;
			range.end = i;
			range.width = width;
			characters.add(range);

			if (width >= 0) // zero width allowed
			{
				lastCID = i;
				totalWidth += width;
				nonblankCount++;
			}
		}

		if (nonblankCount > 0) {
			avgWidth = (int) (totalWidth / nonblankCount);
		}

		// Trailing entries after the last non-negative width are trimmed, so widths 500, 600, -1,
		// -1 keep CIDs 0 and 1. The loop reads the last element each time, so count and at least
		// one non-negative width are needed.
		while (characters.get(characters.size() - 1).start > lastCID) {
			characters.remove(characters.size() - 1);
		}

		// get default width by building width frequency table
		int maxFrequency = -1;
		int defaultWidth2 = -1;
		Map<Integer, Integer> widths = new HashMap<Integer, Integer>();
		for (CharRange range : characters) {
			Integer w = new Integer(range.width);
			int frequency = 1;
			if (widths.containsKey(w)) {
				frequency = widths.get(w) + 1;
			}
			widths.put(w, new Integer(frequency));

			// Zero widths are counted but are never chosen as the default.
			if (frequency > maxFrequency && w.intValue() != 0) {
				maxFrequency = frequency;
				defaultWidth2 = w;
			}
		}

		defaultWidth = -1;
		if (maxFrequency > 3) {
			defaultWidth = defaultWidth2;
		}

		// Next set up W table
		CharRange last = null;
		List<CharRange> values = new LinkedList<CharRange>();
		// Neighbouring CIDs with equal width merge into one run, so CIDs 4, 5 and 6 at 500 become
		// a single run from 4 to 6.
		for (CharRange range : characters) {
			if (last == null) {
				last = range;
				continue;
			} else if (range.start == last.end + 1 && range.width == last.width) {
				last.end = range.start;
				continue;
			} else {
				values.add(last);
				last = range;
				continue;
			}
		}

		if (last != null) {
			values.add(last);
			last = null;
		}

		int start = 0;
		com.solvalio.pdf.objects.PdfArray wTables = new com.solvalio.pdf.objects.PdfArray();
		com.solvalio.pdf.objects.PdfArray table = null;

		// Written in the same two forms as createFontDictionary. CIDs 0 to 5 with widths 500, 500,
		// 500, 600, 700, 550 give [0 2 500 3 [600 700 550]].
		for (CharRange range : values) {
			boolean added = false;
			if (table != null) {
				if (range.start == range.end && range.start == start + table.size()) {
					table.add(new com.solvalio.pdf.objects.PdfNumber(range.width));
					added = true;
				} else {
					wTables.add(new com.solvalio.pdf.objects.PdfNumber(start));
					wTables.add(table);
					table = null;
				}
			}
			if (!added) {
				if (range.start == range.end) {
					start = range.start;
					table = new com.solvalio.pdf.objects.PdfArray();
					table.add(new com.solvalio.pdf.objects.PdfNumber(range.width));
				} else {
					wTables.add(new com.solvalio.pdf.objects.PdfNumber(range.start));
					wTables.add(new com.solvalio.pdf.objects.PdfNumber(range.end));
					wTables.add(new com.solvalio.pdf.objects.PdfNumber(range.width));
				}
			}
		}

		if (table != null) {
			wTables.add(new com.solvalio.pdf.objects.PdfNumber(start));
			wTables.add(table);
		}

		return wTables;
	}

	/**
	 * Registry, Ordering and Supplement of a CMap, as written into CIDSystemInfo dictionaries and
	 * embedded CMap streams.
	 */
	public static class CidSystemInfo {
		String registry;

		String ordering;
		int supplement;

		CidSystemInfo(String re, String or, int su) {
			registry = re;
			ordering = or;
			supplement = su;
		}
	}

	/**
	 * Returns false for plain standard fonts, for names with standard metrics, and for fonts whose
	 * installed source can be embedded as they stand. Returns true when the name is missing, when
	 * no installed file matches, or when canEmbed finds a reason the font can't be embedded: no
	 * permission, bitmap only, an unsupported encoding or vertical text.
	 */
	public boolean needsSystemEmbedding(EmbeddedFont pf) throws PDFException {
		com.solvalio.pdf.objects.PdfDictionary dict = pf.getDict();
		if (FontUtil.isPlainStd(dict) == true)
			return false;

		String name = pf.getFontName();

		// No base font name (can't supply to check system fonts)
		if (name == null)
			return true;

		// Strip subset name
		if (name.matches("[A-Z]{6}[+].*") == true)
			name = name.substring(7);

		// Checked after any subset tag is stripped, so "ABCDEF+Helvetica" is looked up as
		// "Helvetica".
		if (com.solvalio.pdfViewer.font.FontFactory.getStandardMetrics(name) != null)
			return false;

		// Get font descriptor, either from type0 (and descendant) or simple type
		com.solvalio.pdf.objects.PdfDictionary fontDesc = null;
		com.solvalio.pdf.objects.PdfObject subtype = dict.get("Subtype");
		// Type0 fonts keep their descriptor on the first descendant; simple fonts keep it on the
		// font dictionary itself.
		if (subtype != null && subtype.isName("Type0")) {
			com.solvalio.pdf.objects.PdfArray dFonts = (com.solvalio.pdf.objects.PdfArray) dict.get("DescendantFonts");
			com.solvalio.pdf.objects.PdfDictionary descendant = (com.solvalio.pdf.objects.PdfDictionary) dFonts.get(0);
			fontDesc = (com.solvalio.pdf.objects.PdfDictionary) descendant.get("FontDescriptor");
		} else {
			fontDesc = (com.solvalio.pdf.objects.PdfDictionary) dict.get("FontDescriptor");
		}

		// Evaluate Reader style font name into family and attributes
		String family = name;

		boolean isBold = false;
		boolean isItalic = false;

		// A Reader-style suffix decides the style: "Foo,BoldItalic" gives family Foo, bold and
		// italic. Without a suffix, the descriptor's italic bit (64) and a FontWeight of at least
		// 600 (default 400) decide instead.
		if (name.endsWith(",Bold") == true) {
			isBold = true;
			family = name.substring(0, name.length() - ",Bold".length());
		} else if (name.endsWith(",Italic") == true) {
			isItalic = true;
			family = name.substring(0, name.length() - ",Italic".length());
		} else if (name.endsWith(",BoldItalic") == true) {
			isBold = true;
			isItalic = true;
			family = name.substring(0, name.length() - ",BoldItalic".length());
		} else if (fontDesc != null) {
			// check for font weight and italic flag
			int flags = PdfUtil.asInt(fontDesc.get("Flags"));
			if ((flags & 64) > 0)
				isItalic = true;

			int weightValue = PdfUtil.asInt(fontDesc.get("FontWeight"), 400);
			if (weightValue >= 600)
				isBold = true;
		}

		// FontLocator.find picks an installed file by family and style. null means none was found.
		CmapSupport sourceFont = FontLocator.find(family, isBold, isItalic);
		if (sourceFont == null) {
			return true;
		}

		return canEmbed(sourceFont, pf);
	}

	/**
	 * Returns true when the located font cannot be used: embedding is forbidden, it is bitmap
	 * only, the existing dictionary's encoding is one evaluateEmbedding rejects, or the text is
	 * vertical. Returns false when all of these checks pass.
	 */
	private boolean canEmbed(CmapSupport sourceFont, EmbeddedFont pf) throws PDFException {
		if (sourceFont.isEmbeddingAllowed() == false) // no embedding allowed
		{
			return true;
		}

		if (sourceFont.isBitmapOnly() == true) // embedding bitmap fonts not supported
		{
			return true;
		}

		ensureSfntlyLoaded();
		EmbedStatus status = evaluateEmbedding(pf, new EmbedOptions(), null);
		if (status.hasError()) {
			return true;
		}
		if (status.isVertical()) {
			return true;
		}

		return false;
	}

	/**
	 * Replaces an existing font's dictionary in place with an embedded program. Names with
	 * standard metrics embed the bundled Type 1 program. Other names are resolved to an installed
	 * file by family and style and passed to embedSystemFont. Plain standard fonts are left as
	 * they are.
	 */
	public void embedExisting(EmbeddedFont pf, Set<Character> subset, EmbedOptions options) throws PDFException {
		com.solvalio.pdf.objects.PdfDictionary dict = pf.getDict();
		if (FontUtil.isPlainStd(dict) == true)
			return;

		String name = pf.getFontName();
		if (name == null) {
			throw new PDFException("BaseFont name not set in existing font.");
		}

		// Strip subset name
		if (name.matches("[A-Z]{6}[+].*") == true)
			name = name.substring(7);

		if (com.solvalio.pdfViewer.font.FontFactory.getStandardMetrics(name) != null) {
			// The subset is not passed on, so standard fonts are always embedded whole.
			embedStd14Existing(name, pf, options, null);
			return;
		}

		// Get font descriptor, either from type0 (and descendant) or simple type
		com.solvalio.pdf.objects.PdfDictionary fontDesc = null;
		com.solvalio.pdf.objects.PdfObject subtype = dict.get("Subtype");
		if (subtype != null && subtype.isName("Type0")) {
			com.solvalio.pdf.objects.PdfArray dFonts = (com.solvalio.pdf.objects.PdfArray) dict.get("DescendantFonts");
			com.solvalio.pdf.objects.PdfDictionary descendant = (com.solvalio.pdf.objects.PdfDictionary) dFonts.get(0);
			fontDesc = (com.solvalio.pdf.objects.PdfDictionary) descendant.get("FontDescriptor");
		} else {
			fontDesc = (com.solvalio.pdf.objects.PdfDictionary) dict.get("FontDescriptor");
		}

		// Evaluate Reader style font name into family and attributes
		String family = name;
		boolean isBold = false;
		boolean isItalic = false;
		if (name.endsWith(",Bold") == true) {
			isBold = true;
			family = name.substring(0, name.length() - ",Bold".length());
		} else if (name.endsWith(",Italic") == true) {
			isItalic = true;
			family = name.substring(0, name.length() - ",Italic".length());
		} else if (name.endsWith(",BoldItalic") == true) {
			isBold = true;
			isItalic = true;
			family = name.substring(0, name.length() - ",BoldItalic".length());
		} else if (fontDesc != null) {
			int flags = PdfUtil.asInt(fontDesc.get("Flags"));
			if ((flags & 64) > 0)
				isItalic = true;

			int weightValue = PdfUtil.asInt(fontDesc.get("FontWeight"), 400);
			if (weightValue >= 600)
				isBold = true;
		}

		// Same family and style derivation as needsSystemEmbedding, but a missing file raises an
		// error instead of returning a flag.
		CmapSupport sourceFont = FontLocator.find(family, isBold, isItalic);
		if (sourceFont == null) {
			throw new PDFException("Could not locate file for system font embedding.");
		}

		embedSystemFont(sourceFont, pf, options, subset);
	}

	/**
	 * Loads a face from a file path through sfntly. The boolean is passed to loadFont as given. A
	 * null path or any reflection failure becomes a PDFException.
	 */
	private Object loadFontObject(String fontFilePath, int index, boolean parmNonStandardGlyphs) throws PDFException {
		ensureSfntlyLoaded();

		Object subsetFace = null;
		if (fontFilePath != null) {
			try {
				Method method1 = sfntlyClass.getMethod("loadFont", new Class[] { String.class, Integer.class, Boolean.class });
				subsetFace = method1.invoke(sfntlyClass, fontFilePath, new Integer(index), new Boolean(parmNonStandardGlyphs));
			} catch (Exception e) {
				throw new PDFException(e.getMessage());
			}
		} else {
			throw new PDFException("'path' must be set to load font.");
		}

		return subsetFace;
	}

	/**
	 * Rebuilds pf's own dictionary from an installed font file, keeping the object the document
	 * already references. Encoding and CID use come from the existing dictionary through
	 * evaluateEmbedding, and the program can be subset and given a random tag. A CID font also
	 * gets a CIDToGIDMap, W, DW and a CIDSet. Failures after validation are wrapped as "Error
	 * embedding system font."
	 */
	private void embedSystemFont(CmapSupport sourceFont, EmbeddedFont pf, EmbedOptions options, Set<Character> subset)
			throws PDFException {
		if (sourceFont.isEmbeddingAllowed() == false) // no embedding allowed
		{
			throw new PDFException("Embedding not allowed for this font.");
		}

		if (sourceFont.isBitmapOnly() == true) // embedding bitmap fonts not supported
		{
			throw new PDFException("Bitmap-only embedding not supported.");
		}

		ensureSfntlyLoaded();

		{
			if (options == null) {
				options = new EmbedOptions();
			}

			// Validation runs before the dictionary is touched, so a rejected font keeps its old
			// entries.
			EmbedStatus status = evaluateEmbedding(pf, options, subset);
			if (status.hasError()) {
				throw new PDFException(status.getError());
			}

			try {
				// The program is loaded by path and face index from the located file, with the
				// loadFont flag false.
				Object subsetFace = loadFontObject(sourceFont.getFilePath(), sourceFont.getFaceIndex(), false);

				// chars refers to the same set as subset, so the three characters added next are
				// part of what subsetFont receives.
				Set<Character> chars = subset;

				if (subset != null && !subset.contains(new Character('\uFFFD')))
					subset.add(new Character('\uFFFD'));
				if (subset != null && !subset.contains(new Character(' ')))
					subset.add(new Character(' '));
				if (subset != null && !subset.contains(new Character('\n')))
					subset.add(new Character('\n'));

				if (chars != null) {
					Method method1 = sfntlyClass.getMethod("subsetFont", new Class[] { Object.class, Boolean.class, Set.class });
					subsetFace = method1.invoke(sfntlyClass, subsetFace, new Boolean(false), chars);
				}

				String postScriptFontName = sourceFont.getPostScriptName();
				// Unlike embedFontFromPath, the tag is not checked against the names of existing
				// fonts.
				if (status.isSubset()) {
					// prefix a random six letter subset tag
					String patternStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
					Random ran = new Random();
					String namePrefix = "";
					for (int i = 1; i <= 6; i++) {
						int pos = ran.nextInt(26);
						namePrefix += patternStr.substring(pos, pos + 1);
					}
					postScriptFontName = namePrefix + "+" + postScriptFontName;
				}

				Rectangle bbox = sourceFont.getBounds();
				com.solvalio.pdf.objects.PdfArray bboxArray = new com.solvalio.pdf.objects.PdfArray();
				bboxArray.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMinX()));
				bboxArray.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMinY()));
				bboxArray.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMaxX()));
				bboxArray.add(new com.solvalio.pdf.objects.PdfNumber((int) bbox.getMaxY()));

				// The first advance serves as the missing width. The maximum advance is the
				// starting MaxWidth, which the simple path replaces with its measured maximum.
				int missingWidthValue = sourceFont.getFirstAdvance();
				int firstCharValue = 0;
				int lastCharValue = 0xFF;
				int avgWidthValue = missingWidthValue;
				int maxWidthValue = sourceFont.getMaxAdvance();

				com.solvalio.pdf.objects.PdfDictionary fontDict = pf.getDict();
				// clear() drops every old entry, DescendantFonts included. The lookup below
				// therefore always finds none, and writes a new array holding a new descendant.
				fontDict.clear();
				fontDict.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));

				CidWidths cidMapInfo = null;
				com.solvalio.pdf.objects.PdfDictionary targetDict;
				if (status.isCid()) {
					CidSystemInfo csi = cidEncodings.get(status.getEncoding());

					// CidWidths supplies the CID-to-glyph map, the widths, the used CIDs and the
					// default width. It derives them from the face, the CMap's system info, the
					// subset and the encoding.
					cidMapInfo = new CidWidths(sfntlyClass, subsetFace, csi, subset, status.getEncoding());

					fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type0"));
					fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(postScriptFontName));

					// Identity CMaps are referenced by name. Any other CMap is embedded from the
					// bundled /cmaps resources by addCMapEncoding.
					if (status.getEncoding().startsWith("Identity-") == true) {
						fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName(status.getEncoding()));
					} else {
						addCMapEncoding(fontDict, status.getEncoding());
					}

					com.solvalio.pdf.objects.PdfArray dFonts = (com.solvalio.pdf.objects.PdfArray) fontDict.get("DescendantFonts");
					if (dFonts == null) {
						dFonts = new com.solvalio.pdf.objects.PdfArray();
						fontDict.put("DescendantFonts", document.getObjectWriter().addObject(dFonts));
					}

					com.solvalio.pdf.objects.PdfDictionary descendant = null;
					if (dFonts.size() == 0) {
						descendant = new com.solvalio.pdf.objects.PdfDictionary();
						dFonts.add(0, descendant);
					} else {
						descendant = (com.solvalio.pdf.objects.PdfDictionary) dFonts.get(0);
						descendant.clear();
					}

					descendant.put("Type", new com.solvalio.pdf.objects.PdfName("Font"));
					descendant.put("Subtype", new com.solvalio.pdf.objects.PdfName("CIDFontType2"));
					descendant.put("BaseFont", new com.solvalio.pdf.objects.PdfName(postScriptFontName));

					com.solvalio.pdf.objects.PdfDictionary systemInfo = new com.solvalio.pdf.objects.PdfDictionary();
					descendant.put("CIDSystemInfo", systemInfo);
					systemInfo.put("Ordering", new com.solvalio.pdf.objects.PDFString(csi.ordering));
					systemInfo.put("Registry", new com.solvalio.pdf.objects.PDFString(csi.registry));
					systemInfo.put("Supplement", new com.solvalio.pdf.objects.PdfNumber(csi.supplement));

					// CIDToGIDMap: two bytes (big endian) glyph id per CID
					Map<Integer, Integer> glyphMap = cidMapInfo.getCidToGlyphMap();
					int maxGlyph = cidMapInfo.getMaxCid();

					// Two bytes per CID, big endian, up to the highest CID, with 0 for CIDs
					// without a glyph. CID 5 mapped to glyph 0x0123 sets bytes 10 and 11 to 0x01
					// and 0x23. Glyph ids above 0xFFFF lose their high bits.
					byte[] data = new byte[(maxGlyph + 1) * 2];
					for (int i = 0; i <= maxGlyph; i++) {
						if (glyphMap.containsKey(new Integer(i)) == false) {
							data[2 * i + 0] = 0;
							data[2 * i + 1] = 0;
						} else {
							int glyphIndex = glyphMap.get(new Integer(i));
							data[2 * i + 0] = (byte) ((glyphIndex & 0xff00) >> 8);
							data[2 * i + 1] = (byte) ((glyphIndex & 0x00ff));
						}
					}

					com.solvalio.pdf.objects.PDFStream cidMapData = new com.solvalio.pdf.objects.PDFStream();
					cidMapData.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));
					cidMapData.setData(data);
					descendant.put("CIDToGIDMap", document.getObjectWriter().addObject(cidMapData));

					if (status.isVertical() == true) {
						throw new PDFException("Vertical font not supported - yet...");
					} else {
						com.solvalio.pdf.objects.PdfArray widthTable = cidMapInfo.toWidthArray();
						descendant.put("W", document.getObjectWriter().addObject(widthTable));

						// The CID average width comes from CidWidths and replaces the
						// first-advance starting value.
						avgWidthValue = cidMapInfo.getAverageWidth();

						// A default width of -1 from CidWidths falls back to the first advance.
						int dw = cidMapInfo.getDefaultWidth();
						if (dw == -1)
							dw = missingWidthValue;
						descendant.put("DW", new com.solvalio.pdf.objects.PdfNumber(dw));
					}

					targetDict = descendant;
				} else // Non-CID
				{
					firstCharValue = 0;
					lastCharValue = 0xFF;

					// With a subset, FirstChar and LastChar shrink to the lowest and highest codes
					// the encoding gives any subset character. {' ', 'A', 'Z'} under WinAnsi gives
					// 32 to 90. When only one code or none is found (min not below max), the range
					// stays 0 to 255.
					if (status.isSubset()) {
						Map<Character, List<Integer>> cmap = FontEncoding.forName(status.getEncoding()).getCharIndexMap();

						int minChar = 256;
						int maxChar = -1;

						Iterator<Character> iter = subset.iterator();
						while (iter.hasNext()) {
							Character c = iter.next();
							List<Integer> codes = cmap.get(c.charValue());
							if (codes == null)
								continue;

							for (Integer codeObj : codes) {
								int code = codeObj.intValue();

								if (code < minChar)
									minChar = code;
								if (code > maxChar)
									maxChar = code;
							}
						}

						if (minChar < maxChar) {
							firstCharValue = minChar;
							lastCharValue = maxChar;
						}
					}

					fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(postScriptFontName));
					fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("TrueType"));
					fontDict.put("FirstChar", new com.solvalio.pdf.objects.PdfNumber(firstCharValue));
					fontDict.put("LastChar", new com.solvalio.pdf.objects.PdfNumber(lastCharValue));
					// Both branches write the same Encoding name.
					if (status.isSubset() == false)
						fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName(status.getEncoding()));
					else
						fontDict.put("Encoding", new com.solvalio.pdf.objects.PdfName(status.getEncoding()));

					// The encoding table maps each code in FirstChar..LastChar to the character
					// whose width is measured.
					char[] ccp = FontEncoding.forName(status.getEncoding()).getTable();
					maxWidthValue = -1;
					avgWidthValue = 0;
					long totalWidthValue = 0;
					com.solvalio.pdf.objects.PdfArray cwTable = new com.solvalio.pdf.objects.PdfArray();
					// Codes outside the subset, unmapped codes (U+FFFD) and glyphs the font
					// reports as -1 all take the missing width. Every code in the range counts
					// toward the rounded average, so 500, 500 and 600 average round(533.3) = 533.
					for (int i = firstCharValue; i <= lastCharValue; i++) {
						char c = ccp[i];

						int width = sourceFont.getCharWidth(c);

						if (status.isSubset() && subset.contains(new Character(c)) == false)
							width = missingWidthValue;
						else if (c == '\uFFFD')
							width = missingWidthValue;
						else {
							if (width == -1) {
								width = missingWidthValue;
							}
						}

						if (width > maxWidthValue)
							maxWidthValue = width;
						avgWidthValue++;
						totalWidthValue += width;
						cwTable.add(new com.solvalio.pdf.objects.PdfNumber(width));
					}

					if (avgWidthValue > 0)
						avgWidthValue = Math.round((float) totalWidthValue / (float) avgWidthValue);

					// Widths is written as its own object, and only its reference is placed in the
					// font dictionary.
					fontDict.put("Widths", document.getObjectWriter().addObject(cwTable));

					targetDict = fontDict;
				}

				com.solvalio.pdf.objects.PdfDictionary fontDesc = new com.solvalio.pdf.objects.PdfDictionary();

				// Flags and angle follow the source file's italic style, using a fixed -11 degree
				// angle when the style is italic.
				int flags = 0x0020;
				if (sourceFont.isItalic())
					flags |= 0x0040;
				// The descriptor is attached here, before writeCidSet runs, because writeCidSet
				// finds it again through DescendantFonts.
				targetDict.put("FontDescriptor", document.getObjectWriter().addObject(fontDesc));
				fontDesc.put("Type", new com.solvalio.pdf.objects.PdfName("FontDescriptor"));
				fontDesc.put("FontName", new com.solvalio.pdf.objects.PdfName(postScriptFontName));
				fontDesc.put("FontFamily", new com.solvalio.pdf.objects.PDFString(sourceFont.getFamilyName()));
				fontDesc.put("Flags", new com.solvalio.pdf.objects.PdfNumber(flags));

				fontDesc.put("FontBBox", bboxArray);

				fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(sourceFont.isItalic() ? -11 : 0));

				fontDesc.put("CapHeight", new com.solvalio.pdf.objects.PdfNumber(sourceFont.getCapHeight()));
				fontDesc.put("Ascent", new com.solvalio.pdf.objects.PdfNumber(Math.round(sourceFont.getAscent())));

				// Descent is written as the negated getDescent(), rounded.
				fontDesc.put("Descent", new com.solvalio.pdf.objects.PdfNumber(Math.round(-1.0f * sourceFont.getDescent())));
				fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(0));

				if (avgWidthValue >= 0)
					fontDesc.put("AvgWidth", new com.solvalio.pdf.objects.PdfNumber(avgWidthValue));
				if (maxWidthValue >= 0)
					fontDesc.put("MaxWidth", new com.solvalio.pdf.objects.PdfNumber(maxWidthValue));
				if (missingWidthValue > 0)
					fontDesc.put("MissingWidth", new com.solvalio.pdf.objects.PdfNumber(missingWidthValue));

				// Write CIDSet for CID font
				if (status.isCid())
					writeCidSet(fontDict, cidMapInfo);

				// Serializes the possibly subset face. Length1 is its byte count before filtering.
				Object os = sfntlyClass.getMethod("saveFontToStream", new Class[] { Object.class }).invoke(sfntlyClass, subsetFace);

				// Add the font data for current font as stream object
				com.solvalio.pdf.objects.PDFStream stream = new com.solvalio.pdf.objects.PDFStream();
				stream.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));

				stream.setData(((ByteArrayOutputStream) os).toByteArray());
				stream.put("Length1", new com.solvalio.pdf.objects.PdfNumber(((ByteArrayOutputStream) os).size()));

				((ByteArrayOutputStream) os).close();

				fontDesc.put("FontFile2", document.getObjectWriter().addObject(stream));

				// Only this last step marks the font as embedded. An exception before it leaves
				// the dictionary partly rebuilt with the old source value.
				pf.setSource(EmbeddedFont.SOURCE_EMBEDDED);
			} catch (Exception e) {
				DebugLog.logError(e);

				throw new PDFException("Error embedding system font.", e);
			}
		}
	}

	/**
	 * Reads to the end of the stream in chunks of 65535 bytes and returns all of them. The stream
	 * is left open for the caller.
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[0xFFFF];

		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}

		os.flush();

		return os.toByteArray();
	}

	/**
	 * Replaces the embedded font program with one that keeps only the given 'cmap' subtable.
	 */
	public void fixCmapTable(EmbeddedFont pf, int platformId, int encodingId) throws PDFException {
		ensureSfntlyLoaded();

		com.solvalio.pdf.objects.PdfDictionary fontDict = pf.getDict();
		com.solvalio.pdf.objects.PdfDictionary fontDesc = null;

		// Subtype is read without a null check, so the dictionary must have one. Type0 fonts are
		// resolved to the first descendant's descriptor.
		if (fontDict.get("Subtype").getValue().equals("Type0")) {
			com.solvalio.pdf.objects.PdfArray dFonts = (com.solvalio.pdf.objects.PdfArray) fontDict.get("DescendantFonts");
			com.solvalio.pdf.objects.PdfDictionary descendant = (com.solvalio.pdf.objects.PdfDictionary) dFonts.get(0);
			fontDesc = (com.solvalio.pdf.objects.PdfDictionary) descendant.get("FontDescriptor");
		} else {
			fontDesc = (com.solvalio.pdf.objects.PdfDictionary) fontDict.get("FontDescriptor");
		}

		// The program is taken from FontFile2, or from a FontFile3 stream whose Subtype is
		// OpenType; other FontFile3 kinds throw. The rewritten program is always stored as
		// FontFile2, and any FontFile3 entry is left in the descriptor.
		com.solvalio.pdf.objects.PDFStream stream = (com.solvalio.pdf.objects.PDFStream) fontDesc.get("FontFile2");
		if (stream == null) {
			stream = (com.solvalio.pdf.objects.PDFStream) fontDesc.get("FontFile3");
			com.solvalio.pdf.objects.PdfObject sto = stream.get("Subtype");
			String ft = sto.getValue();
			if (ft.equals("OpenType") == false)
				throw new PDFException("Cannot fix 'cmap' tables for embedded OpenType/CFF font.");
		}
		// The decoded stream is the unfiltered program bytes that sfntly parses.
		InputStream in = stream.getDecodedStream(null);

		Object subsetFace = null;
		try {
			Method method1 = sfntlyClass.getMethod("loadFont", new Class[] { InputStream.class, Integer.class,
					Boolean.class });
			// The decoded stream is passed, so sfntly reads the program bytes themselves.
			// Index 0 selects the first font in the data.
			subsetFace = method1.invoke(sfntlyClass, in, new Integer(0), new Boolean(true));
		} catch (InvocationTargetException e) {
			// An exception thrown inside the sfntly method arrives wrapped in
			// InvocationTargetException. Its cause is unwrapped, so the PDFException carries the
			// real message.
			Throwable targetException = e.getTargetException();
			throw new PDFException(targetException.getMessage(), targetException);
		} catch (Exception e) {
			throw new PDFException("Exception loading embedded font:  " + e.getMessage(), e);
		}

		try {
			Method meth = sfntlyClass.getMethod("subsetWithOneCmap", new Class[] { Object.class, Integer.class, Integer.class });
			// subsetWithOneCmap keeps only the cmap subtable with the given platform and encoding
			// ids, and returns a new font object that is then serialized.
			Object fontFile = meth.invoke(sfntlyClass, subsetFace, new Integer(platformId), new Integer(encodingId));

			Object os = sfntlyClass.getMethod("saveFontToStream", new Class[] { Object.class }).invoke(sfntlyClass, fontFile);

			// Add the font data for current font as stream object
			com.solvalio.pdf.objects.PDFStream newStream = new com.solvalio.pdf.objects.PDFStream();
			newStream.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));

			newStream.setData(((ByteArrayOutputStream) os).toByteArray());
			newStream.put("Length1", new com.solvalio.pdf.objects.PdfNumber(((ByteArrayOutputStream) os).size()));

			((ByteArrayOutputStream) os).close();

			fontDesc.put("FontFile2", document.getObjectWriter().addObject(newStream));
		} catch (Exception e) {
			throw new PDFException("Error saving fixed font stream.", e);
		}
	}

	/**
	 * Rejects a subset, then embeds the whole standard program in place.
	 */
	private void embedStd14Existing(String name, EmbeddedFont pf, EmbedOptions options, Set<Character> subset)
			throws PDFException {
		if (subset != null) {
			throw new PDFException("Subsetting not currently supported for embedding Std14 font. [2]");
		}

		embedStd14Resource(pf, name);
	}

	/**
	 * Turns an existing dictionary into an embedded standard Type 1 font in place. It loads the
	 * bundled program and writes Widths from the program's glyph advances, read through the font's
	 * own encoder, when the program parses; otherwise the metrics source supplies them. It then
	 * attaches a new descriptor. All objects go through the dictionary's own ObjectWriter, not the
	 * document's.
	 */
	public void embedStd14Resource(EmbeddedFont pf, String name) throws PDFException {
		FontMetricsProvider metricsSource = pf.getMetricsSource();
		PdfDictionary dict = pf.getDict();
		ObjectWriter aWriter = dict.getObjectWriter();

		String fontName = name;

		// Load .PFB font file data for Std14 font
		byte[] buffer = null;

		InputStream in = null;
		try {
			in = FontUtil.openStandardFontStream(fontName);
			// A failure to open or read the program is wrapped before anything in the dictionary
			// changes.
			buffer = StreamUtil.readFully(in);
		} catch (Exception e) {
			throw new PDFException("wrapped exception", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					if (DebugLog.isEnabled()) {
						e.printStackTrace();
					}
				}
			}
		}

		PDFStream stream = new PDFStream();
		stream.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));
		stream.setData(buffer);

		// Check font lengths table and write to object
		FontLengths lengths = fontLengths.get(fontName.toLowerCase());
		if (lengths != null) {
			stream.put("Length1", new com.solvalio.pdf.objects.PdfNumber(lengths.length1));
			stream.put("Length2", new com.solvalio.pdf.objects.PdfNumber(lengths.length2));
			stream.put("Length3", new com.solvalio.pdf.objects.PdfNumber(lengths.length3));
		} else if (DebugLog.isEnabled()) {
			System.out.println("No font lengths found for " + fontName);
		}

		// Load font metrics for current font
		StdFontMetrics stdFont = std14Fonts.get(fontName.toLowerCase());
		StdFontMetrics metrics = stdFont.getFont(1000f);
		int ascent = metrics.getMaxAscent();
		int descent = metrics.getMaxDescent();

		TrueTypeFont tm = null;
		try {
			// A program that TrueTypeFont cannot parse leaves tm null. Widths and extents then
			// come from the metrics instead.
			tm = TrueTypeFont.load(ByteBuffer.wrap(buffer), null);
		} catch (Exception e) {
		}

		int maxWidth = 0;
		if (tm != null) {
			com.solvalio.pdf.objects.PdfArray widths = new com.solvalio.pdf.objects.PdfArray();
			FontEncoder enc = metricsSource.getEncoder();
			for (int i = 0; i < 256; i++) {
				// Each code goes through the font's encoder. A glyph lookup that throws leaves
				// that width at 0.
				char c = enc.mapChar((char) i);

				int width = 0;
				try {
					width = tm.getGlyph(c, false, false).getAdvance();
				} catch (Exception e) {
				}
				widths.add(new com.solvalio.pdf.objects.PdfNumber(width));
				if (width > maxWidth)
					maxWidth = width;
			}

			PDFReference wTable = aWriter.addObject(widths);
			dict.put("Widths", wTable);

			dict.put("FirstChar", new com.solvalio.pdf.objects.PdfNumber(0));
			dict.put("LastChar", new com.solvalio.pdf.objects.PdfNumber(255));
		} else {
			// Fallback: widths from the dictionary's metrics source, rescaled by
			// buildMetricWidths, still for codes 0 to 255.
			GlyphWidths gw = buildMetricWidths(metricsSource);
			maxWidth = gw.maxWidth;
			PDFReference wTable = aWriter.addObject(gw.widths);
			dict.put("Widths", wTable);
			dict.put("FirstChar", new com.solvalio.pdf.objects.PdfNumber(0));
			dict.put("LastChar", new com.solvalio.pdf.objects.PdfNumber(255));
		}

		// Name is removed from the rewritten dictionary.
		dict.remove("Name");

		int bboxLeft = 0;
		try {
			if (tm != null) {
				ascent = (int) Math.round(1000.0 * tm.getAscent() / tm.getUnitsPerEm());
				descent = -(int) Math.round(1000.0 * tm.getDescent() / tm.getUnitsPerEm());

				Rectangle r = tm.getBounds();
				bboxLeft = (int) Math.round(1000.0 * r.getMinX() / tm.getUnitsPerEm());
				// maxWidth is reused as the bbox right edge. With a parsed program it is replaced
				// by the scaled glyph bounds; otherwise it remains the widest width.
				maxWidth = (int) Math.round(1000.0 * r.getMaxX() / tm.getUnitsPerEm());
			}
		} catch (Exception e) {
			DebugLog.logError(e);
		}

		// Build font descriptor
		com.solvalio.pdf.objects.PdfArray bbox = new com.solvalio.pdf.objects.PdfArray();
		bbox.add(new com.solvalio.pdf.objects.PdfNumber(bboxLeft));
		bbox.add(new com.solvalio.pdf.objects.PdfNumber(-descent));
		bbox.add(new com.solvalio.pdf.objects.PdfNumber(maxWidth));
		bbox.add(new com.solvalio.pdf.objects.PdfNumber(ascent));

		com.solvalio.pdf.objects.PdfDictionary fontDesc = new com.solvalio.pdf.objects.PdfDictionary();
		fontDesc.put("Type", new com.solvalio.pdf.objects.PdfName("FontDescriptor"));
		fontDesc.put("Ascent", new com.solvalio.pdf.objects.PdfNumber(ascent));
		fontDesc.put("CapHeight", new com.solvalio.pdf.objects.PdfNumber(ascent));
		fontDesc.put("Descent", new com.solvalio.pdf.objects.PdfNumber(-descent));

		Integer flags = fontFlags.get(fontName.toLowerCase());
		fontDesc.put("Flags", new com.solvalio.pdf.objects.PdfNumber(flags.intValue()));

		fontDesc.put("FontBBox", bbox);
		fontDesc.put("ItalicAngle", new com.solvalio.pdf.objects.PdfNumber(0));
		fontDesc.put("StemV", new com.solvalio.pdf.objects.PdfNumber(1));

		Integer missing = missingWidths.get(fontName.toLowerCase());
		fontDesc.put("MissingWidth", new com.solvalio.pdf.objects.PdfNumber(missing.intValue()));

		// setType1Font fills Subtype, BaseFont, FontName and FontFile, so the descriptor is
		// complete before it is written on the next line.
		setType1Font(dict, fontName, fontDesc, aWriter.addObject(stream));
		dict.put("FontDescriptor", aWriter.addObject(fontDesc));
	}

	/**
	 * Sets the entries that name the font and link the descriptor to its program, so the font
	 * dictionary and the descriptor always carry the same name.
	 */
	private void setType1Font(com.solvalio.pdf.objects.PdfDictionary fontDict, String fontName, com.solvalio.pdf.objects.PdfDictionary fontDesc,
							  PDFReference fileRef) {
		fontDict.put("Subtype", new com.solvalio.pdf.objects.PdfName("Type1"));
		fontDict.put("BaseFont", new com.solvalio.pdf.objects.PdfName(fontName));

		fontDesc.put("FontName", new com.solvalio.pdf.objects.PdfName(fontName));

		fontDesc.put("FontFile", fileRef);
	}

	/**
	 * Rescales each of the 256 advances from the metric source's em size to its units per em, and
	 * rounds them. An advance of 6.0 at em size 10 with 1000 units gives 600.
	 */
	private GlyphWidths buildMetricWidths(FontMetricsProvider metricSource) {
		com.solvalio.pdf.objects.PdfArray widths = new com.solvalio.pdf.objects.PdfArray();
		int maxWidth = 0;

		for (int i = 0; i < 256; i++) {
			double advance = metricSource.getCharWidth((char) i);

			int unitsPerEm = metricSource.getUnitsPerEm();
			int advanceWidth = Math.round((float) (advance / metricSource.getEmSize() * unitsPerEm));

			widths.add(new com.solvalio.pdf.objects.PdfNumber(advanceWidth));
			maxWidth = Math.max(maxWidth, advanceWidth);
		}

		return new GlyphWidths(widths, maxWidth);
	}

	/**
	 * Loads the embedded program into sfntly and reports whether getUnicodeCMapTable succeeds. The
	 * program is taken from FontFile2, or from a FontFile3 whose Subtype is OpenType. An exception
	 * thrown inside the call means false, and a reflection failure becomes a PDFException.
	 */
	public boolean hasUnicodeCmap(com.solvalio.pdf.objects.PdfDictionary fontDict) throws PDFException {
		// Get font descriptor, either from type0 (and descendant) or simple type
		com.solvalio.pdf.objects.PdfDictionary fontDesc = null;
		com.solvalio.pdf.objects.PdfObject subtype = fontDict.get("Subtype");
		if (subtype != null && subtype.isName("Type0")) {
			com.solvalio.pdf.objects.PdfArray dFonts = (com.solvalio.pdf.objects.PdfArray) fontDict.get("DescendantFonts");
			com.solvalio.pdf.objects.PdfDictionary descendant = (com.solvalio.pdf.objects.PdfDictionary) dFonts.get(0);
			fontDesc = (com.solvalio.pdf.objects.PdfDictionary) descendant.get("FontDescriptor");
		} else {
			fontDesc = (com.solvalio.pdf.objects.PdfDictionary) fontDict.get("FontDescriptor");
		}

		ensureSfntlyLoaded();

		com.solvalio.pdf.objects.PDFStream stream = (com.solvalio.pdf.objects.PDFStream) fontDesc.get("FontFile2");
		if (stream == null) {
			stream = (com.solvalio.pdf.objects.PDFStream) fontDesc.get("FontFile3");
			com.solvalio.pdf.objects.PdfObject sto = stream.get("Subtype");
			String ft = sto.getValue();
			if (ft.equals("OpenType") == false)
				throw new PDFException("Cannot determine CIDSet for font type.");
		}
		InputStream in = stream.getDecodedStream(null);

		Object gmap = null;
		try {
			Method method1 = sfntlyClass.getMethod("loadFont", new Class[] { InputStream.class, Integer.class, Boolean.class });
			gmap = method1.invoke(sfntlyClass, in, new Integer(0), new Boolean(true));

		} catch (InvocationTargetException e) {
			Throwable targetException = e.getTargetException();
			throw new PDFException(targetException.getMessage(), targetException);
		} catch (Exception e) {
			throw new PDFException("Exception loading embedded font:  " + e.getMessage(), e);
		}

		try {
			Method method1 = sfntlyClass.getMethod("getUnicodeCMapTable", new Class[] { Object.class });
			// Only whether the call throws matters; the returned table is discarded.
			method1.invoke(sfntlyClass, gmap);

			return true;
		} catch (InvocationTargetException e) {
			return false;
		} catch (Exception e) {
			throw new PDFException("No Unicode 'cmap' table in embedded font: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes a CIDSet stream on the descriptor of a font that already has one. It sets one bit per
	 * CID from 0 to the highest, most significant bit first. With highest CID 9 and used CIDs {0,
	 * 3, 9}, it writes two bytes, 0x90 and 0x40.
	 */
	public void writeCidSet(com.solvalio.pdf.objects.PdfDictionary fontDict, CidWidths glyphMapObj) throws PDFException, IOException {
		com.solvalio.pdf.objects.PdfDictionary fontDesc = null;

		com.solvalio.pdf.objects.PdfObject subtype = fontDict.get("Subtype");
		if (subtype != null && subtype.isName("Type0")) {
			com.solvalio.pdf.objects.PdfArray dFonts = (com.solvalio.pdf.objects.PdfArray) fontDict.get("DescendantFonts");
			com.solvalio.pdf.objects.PdfDictionary descendant = (com.solvalio.pdf.objects.PdfDictionary) dFonts.get(0);
			fontDesc = (com.solvalio.pdf.objects.PdfDictionary) descendant.get("FontDescriptor");
		} else {
			fontDesc = (com.solvalio.pdf.objects.PdfDictionary) fontDict.get("FontDescriptor");
		}

		// Generate CIDSet stream: one bit per glyph id, most significant bit first
		Set<Integer> usedGlyphs = glyphMapObj.getCids();
		int indiciesPerByte = 8;
		// ceil((highest + 1) / 8) bytes, with the last byte padded with zero bits; a highest CID
		// of 9 needs 2.
		int bytesInStream = (int) Math.ceil((glyphMapObj.getMaxCid() + 1) / (double) indiciesPerByte);
		byte[] cidsetData = new byte[bytesInStream];
		int gid = 0;
		for (int i = 0; i < bytesInStream; i++) {
			int ch = 0;
			for (int k = 0; k <= 7; k++) {
				if (usedGlyphs.contains(new Integer(gid)))
					ch = (ch << 1) + 1;
				else
					ch = (ch << 1);

				gid++;
			}
			cidsetData[i] = (byte) (ch & 0xFF);
		}

		com.solvalio.pdf.objects.PDFStream cidset = new com.solvalio.pdf.objects.PDFStream();
		cidset.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));
		cidset.setData(cidsetData);

		fontDesc.put("CIDSet", document.getObjectWriter().addObject(cidset));
	}

	/**
	 * Embeds a predefined CMap from the bundled /cmaps/<name> resource as a CMap stream carrying
	 * the matching CIDSystemInfo, and makes that stream the Encoding. The name must also be a
	 * cidEncodings key, because its system info is read from there without a null check.
	 */
	public void addCMapEncoding(com.solvalio.pdf.objects.PdfDictionary fontDict, String encoding) throws PDFException, IOException {
		InputStream cmapStream = getClass().getResourceAsStream("/cmaps/" + encoding);
		if (cmapStream == null) {
			throw new PDFException("Invalid CMap name: " + encoding);
		}

		com.solvalio.pdf.objects.PDFStream stream = new com.solvalio.pdf.objects.PDFStream();
		stream.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));
		// The whole resource is read into memory and stored as the stream data.
		byte[] cmapData = readAllBytes(cmapStream);
		stream.setData(cmapData);

		stream.put("Type", new com.solvalio.pdf.objects.PdfName("CMap"));
		stream.put("CMapName", new com.solvalio.pdf.objects.PdfName(encoding));
		com.solvalio.pdf.objects.PdfDictionary systemInfo = new com.solvalio.pdf.objects.PdfDictionary();
		stream.put("CIDSystemInfo", systemInfo);
		CidSystemInfo csi = cidEncodings.get(encoding);
		systemInfo.put("Registry", new com.solvalio.pdf.objects.PDFString(csi.registry));
		systemInfo.put("Ordering", new com.solvalio.pdf.objects.PDFString(csi.ordering));
		systemInfo.put("Supplement", new com.solvalio.pdf.objects.PdfNumber(csi.supplement));

		fontDict.put("Encoding", document.getObjectWriter().addObject(stream));
	}

	/**
	 * @return 0 if none of the characters are mapped by the font, 1 if some are, 2 if all are
	 */
	private int classifyCoverage(Object subsetFace, Set<Character> subset) throws PDFException, Exception {
		// A character counts as covered when the face's Unicode cmap maps it to a glyph other than
		// 0xFDFF. An empty set returns 2.
		Method m = sfntlyClass.getMethod("getUnicodeCMapTable", new Class[] { Object.class });
		Map<Character, Integer> gidMap = (Map<Character, Integer>) m.invoke(sfntlyClass, subsetFace);

		boolean clear = false;
		boolean clean = true;

		for (Character c : subset) {
			Integer gid = gidMap.get(c);
			if (gid != null && gid.intValue() != 0xFDFF) {
				clear = true;
				continue;
			}
			clean = false;
		}

		if (clean) {
			return 2;
		} else if (clear) {
			return 1;
		}

		return 0;
	}

	/**
	 * Reads an existing dictionary. Type0 fonts need a named CMap that cidEncodings knows, and
	 * simple fonts need a named WinAnsiEncoding or MacRomanEncoding. Any other Encoding, including
	 * a Differences dictionary, an embedded CMap stream or no entry at all, sets an error and
	 * returns early. Otherwise it marks vertical text for "-V" CMaps and asks for a subset when
	 * characters were given.
	 */
	private static EmbedStatus evaluateEmbedding(EmbeddedFont pf, EmbedOptions options, Set<Character> subset)
			throws PDFException {
		EmbedStatus status = new EmbedStatus();

		com.solvalio.pdf.objects.PdfDictionary fontDict = pf.getDict();
		com.solvalio.pdf.objects.PdfObject subtype = fontDict.get("Subtype");
		com.solvalio.pdf.objects.PdfObject encoding = fontDict.get("Encoding");

		if (subtype != null && subtype.isName("Type0")) {
			status.setCid(true);
			if (encoding instanceof com.solvalio.pdf.objects.PdfName && cidEncodings.containsKey(encoding.getValue())) {
				status.setEncoding(encoding.getValue());
			} else {
				status.setInvalid(true);
				status.setError("Unrecognized CMap name or embedded CMap");
			}
		} else {
			status.setCid(false);
			if (encoding instanceof com.solvalio.pdf.objects.PdfName
					&& (encoding.getValue().equals("WinAnsiEncoding") || encoding.getValue().equals("MacRomanEncoding"))) {
				status.setEncoding(encoding.getValue());
			} else {
				status.setInvalid(true);
				status.setError("Differences or unrecognized simple encoding");
			}
		}

		if (status.hasError()) {
			return status;
		}

		if (status.isCid() == true && status.getEncoding().endsWith("-V")) {
			status.setVertical(true);
		} else {
			status.setVertical(false);
		}

		status.setSubsetTarget(subset != null);

		return status;
	}

	/**
	 * Builds an identity ToUnicode CMap: each two-byte code 0000..FFFF maps to the Unicode value
	 * with the same number. It is written as 256 bfrange lines of 256 codes each, in blocks of 96,
	 * 96 and 64.
	 */
	private com.solvalio.pdf.objects.PDFStream getToUnicodeCMap() throws PDFException {
		String cmap = "/CIDInit /ProcSet findresource begin\r" + "12 dict begin\r" + "begincmap\r"
				+ "/CIDSystemInfo 3 dict dup begin\r" + "/Registry (Adobe) def\r" + "/Ordering (Identity) def\r"
				+ "/Supplement 0 def\r" + "end def\r" + "/CMapName /Identity-TU def\r" + "/CMapVersion 1.00 def\r"
				+ "/CMapType 2 def\r" + "/WMode 0 def\r" + "1 begincodespacerange\r" + "<0000><FFFF>\r"
				+ "endcodespacerange\r"
				+ "96 beginbfrange\r" + "<0000><00ff><0000>\r" + "<0100><01ff><0100>\r" + "<0200><02ff><0200>\r"
				+ "<0300><03ff><0300>\r" + "<0400><04ff><0400>\r" + "<0500><05ff><0500>\r"
				+ "<0600><06ff><0600>\r" + "<0700><07ff><0700>\r" + "<0800><08ff><0800>\r"
				+ "<0900><09ff><0900>\r" + "<0a00><0aff><0a00>\r" + "<0b00><0bff><0b00>\r"
				+ "<0c00><0cff><0c00>\r" + "<0d00><0dff><0d00>\r" + "<0e00><0eff><0e00>\r"
				+ "<0f00><0fff><0f00>\r" + "<1000><10ff><1000>\r" + "<1100><11ff><1100>\r"
				+ "<1200><12ff><1200>\r" + "<1300><13ff><1300>\r" + "<1400><14ff><1400>\r"
				+ "<1500><15ff><1500>\r" + "<1600><16ff><1600>\r" + "<1700><17ff><1700>\r"
				+ "<1800><18ff><1800>\r" + "<1900><19ff><1900>\r" + "<1a00><1aff><1a00>\r"
				+ "<1b00><1bff><1b00>\r" + "<1c00><1cff><1c00>\r" + "<1d00><1dff><1d00>\r"
				+ "<1e00><1eff><1e00>\r" + "<1f00><1fff><1f00>\r" + "<2000><20ff><2000>\r"
				+ "<2100><21ff><2100>\r" + "<2200><22ff><2200>\r" + "<2300><23ff><2300>\r"
				+ "<2400><24ff><2400>\r" + "<2500><25ff><2500>\r" + "<2600><26ff><2600>\r"
				+ "<2700><27ff><2700>\r" + "<2800><28ff><2800>\r" + "<2900><29ff><2900>\r"
				+ "<2a00><2aff><2a00>\r" + "<2b00><2bff><2b00>\r" + "<2c00><2cff><2c00>\r"
				+ "<2d00><2dff><2d00>\r" + "<2e00><2eff><2e00>\r" + "<2f00><2fff><2f00>\r"
				+ "<3000><30ff><3000>\r" + "<3100><31ff><3100>\r" + "<3200><32ff><3200>\r"
				+ "<3300><33ff><3300>\r" + "<3400><34ff><3400>\r" + "<3500><35ff><3500>\r"
				+ "<3600><36ff><3600>\r" + "<3700><37ff><3700>\r" + "<3800><38ff><3800>\r"
				+ "<3900><39ff><3900>\r" + "<3a00><3aff><3a00>\r" + "<3b00><3bff><3b00>\r"
				+ "<3c00><3cff><3c00>\r" + "<3d00><3dff><3d00>\r" + "<3e00><3eff><3e00>\r"
				+ "<3f00><3fff><3f00>\r" + "<4000><40ff><4000>\r" + "<4100><41ff><4100>\r"
				+ "<4200><42ff><4200>\r" + "<4300><43ff><4300>\r" + "<4400><44ff><4400>\r"
				+ "<4500><45ff><4500>\r" + "<4600><46ff><4600>\r" + "<4700><47ff><4700>\r"
				+ "<4800><48ff><4800>\r" + "<4900><49ff><4900>\r" + "<4a00><4aff><4a00>\r"
				+ "<4b00><4bff><4b00>\r" + "<4c00><4cff><4c00>\r" + "<4d00><4dff><4d00>\r"
				+ "<4e00><4eff><4e00>\r" + "<4f00><4fff><4f00>\r" + "<5000><50ff><5000>\r"
				+ "<5100><51ff><5100>\r" + "<5200><52ff><5200>\r" + "<5300><53ff><5300>\r"
				+ "<5400><54ff><5400>\r" + "<5500><55ff><5500>\r" + "<5600><56ff><5600>\r"
				+ "<5700><57ff><5700>\r" + "<5800><58ff><5800>\r" + "<5900><59ff><5900>\r"
				+ "<5a00><5aff><5a00>\r" + "<5b00><5bff><5b00>\r" + "<5c00><5cff><5c00>\r"
				+ "<5d00><5dff><5d00>\r" + "<5e00><5eff><5e00>\r" + "<5f00><5fff><5f00>\r" + "endbfrange\r"
				+ "96 beginbfrange\r" + "<6000><60ff><6000>\r" + "<6100><61ff><6100>\r" + "<6200><62ff><6200>\r"
				+ "<6300><63ff><6300>\r" + "<6400><64ff><6400>\r" + "<6500><65ff><6500>\r"
				+ "<6600><66ff><6600>\r" + "<6700><67ff><6700>\r" + "<6800><68ff><6800>\r"
				+ "<6900><69ff><6900>\r" + "<6a00><6aff><6a00>\r" + "<6b00><6bff><6b00>\r"
				+ "<6c00><6cff><6c00>\r" + "<6d00><6dff><6d00>\r" + "<6e00><6eff><6e00>\r"
				+ "<6f00><6fff><6f00>\r" + "<7000><70ff><7000>\r" + "<7100><71ff><7100>\r"
				+ "<7200><72ff><7200>\r" + "<7300><73ff><7300>\r" + "<7400><74ff><7400>\r"
				+ "<7500><75ff><7500>\r" + "<7600><76ff><7600>\r" + "<7700><77ff><7700>\r"
				+ "<7800><78ff><7800>\r" + "<7900><79ff><7900>\r" + "<7a00><7aff><7a00>\r"
				+ "<7b00><7bff><7b00>\r" + "<7c00><7cff><7c00>\r" + "<7d00><7dff><7d00>\r"
				+ "<7e00><7eff><7e00>\r" + "<7f00><7fff><7f00>\r" + "<8000><80ff><8000>\r"
				+ "<8100><81ff><8100>\r" + "<8200><82ff><8200>\r" + "<8300><83ff><8300>\r"
				+ "<8400><84ff><8400>\r" + "<8500><85ff><8500>\r" + "<8600><86ff><8600>\r"
				+ "<8700><87ff><8700>\r" + "<8800><88ff><8800>\r" + "<8900><89ff><8900>\r"
				+ "<8a00><8aff><8a00>\r" + "<8b00><8bff><8b00>\r" + "<8c00><8cff><8c00>\r"
				+ "<8d00><8dff><8d00>\r" + "<8e00><8eff><8e00>\r" + "<8f00><8fff><8f00>\r"
				+ "<9000><90ff><9000>\r" + "<9100><91ff><9100>\r" + "<9200><92ff><9200>\r"
				+ "<9300><93ff><9300>\r" + "<9400><94ff><9400>\r" + "<9500><95ff><9500>\r"
				+ "<9600><96ff><9600>\r" + "<9700><97ff><9700>\r" + "<9800><98ff><9800>\r"
				+ "<9900><99ff><9900>\r" + "<9a00><9aff><9a00>\r" + "<9b00><9bff><9b00>\r"
				+ "<9c00><9cff><9c00>\r" + "<9d00><9dff><9d00>\r" + "<9e00><9eff><9e00>\r"
				+ "<9f00><9fff><9f00>\r" + "<a000><a0ff><a000>\r" + "<a100><a1ff><a100>\r"
				+ "<a200><a2ff><a200>\r" + "<a300><a3ff><a300>\r" + "<a400><a4ff><a400>\r"
				+ "<a500><a5ff><a500>\r" + "<a600><a6ff><a600>\r" + "<a700><a7ff><a700>\r"
				+ "<a800><a8ff><a800>\r" + "<a900><a9ff><a900>\r" + "<aa00><aaff><aa00>\r"
				+ "<ab00><abff><ab00>\r" + "<ac00><acff><ac00>\r" + "<ad00><adff><ad00>\r"
				+ "<ae00><aeff><ae00>\r" + "<af00><afff><af00>\r" + "<b000><b0ff><b000>\r"
				+ "<b100><b1ff><b100>\r" + "<b200><b2ff><b200>\r" + "<b300><b3ff><b300>\r"
				+ "<b400><b4ff><b400>\r" + "<b500><b5ff><b500>\r" + "<b600><b6ff><b600>\r"
				+ "<b700><b7ff><b700>\r" + "<b800><b8ff><b800>\r" + "<b900><b9ff><b900>\r"
				+ "<ba00><baff><ba00>\r" + "<bb00><bbff><bb00>\r" + "<bc00><bcff><bc00>\r"
				+ "<bd00><bdff><bd00>\r" + "<be00><beff><be00>\r" + "<bf00><bfff><bf00>\r" + "endbfrange\r"
				+ "64 beginbfrange\r" + "<c000><c0ff><c000>\r" + "<c100><c1ff><c100>\r" + "<c200><c2ff><c200>\r"
				+ "<c300><c3ff><c300>\r" + "<c400><c4ff><c400>\r" + "<c500><c5ff><c500>\r"
				+ "<c600><c6ff><c600>\r" + "<c700><c7ff><c700>\r" + "<c800><c8ff><c800>\r"
				+ "<c900><c9ff><c900>\r" + "<ca00><caff><ca00>\r" + "<cb00><cbff><cb00>\r"
				+ "<cc00><ccff><cc00>\r" + "<cd00><cdff><cd00>\r" + "<ce00><ceff><ce00>\r"
				+ "<cf00><cfff><cf00>\r" + "<d000><d0ff><d000>\r" + "<d100><d1ff><d100>\r"
				+ "<d200><d2ff><d200>\r" + "<d300><d3ff><d300>\r" + "<d400><d4ff><d400>\r"
				+ "<d500><d5ff><d500>\r" + "<d600><d6ff><d600>\r" + "<d700><d7ff><d700>\r"
				+ "<d800><d8ff><d800>\r" + "<d900><d9ff><d900>\r" + "<da00><daff><da00>\r"
				+ "<db00><dbff><db00>\r" + "<dc00><dcff><dc00>\r" + "<dd00><ddff><dd00>\r"
				+ "<de00><deff><de00>\r" + "<df00><dfff><df00>\r" + "<e000><e0ff><e000>\r"
				+ "<e100><e1ff><e100>\r" + "<e200><e2ff><e200>\r" + "<e300><e3ff><e300>\r"
				+ "<e400><e4ff><e400>\r" + "<e500><e5ff><e500>\r" + "<e600><e6ff><e600>\r"
				+ "<e700><e7ff><e700>\r" + "<e800><e8ff><e800>\r" + "<e900><e9ff><e900>\r"
				+ "<ea00><eaff><ea00>\r" + "<eb00><ebff><eb00>\r" + "<ec00><ecff><ec00>\r"
				+ "<ed00><edff><ed00>\r" + "<ee00><eeff><ee00>\r" + "<ef00><efff><ef00>\r"
				+ "<f000><f0ff><f000>\r" + "<f100><f1ff><f100>\r" + "<f200><f2ff><f200>\r"
				+ "<f300><f3ff><f300>\r" + "<f400><f4ff><f400>\r" + "<f500><f5ff><f500>\r"
				+ "<f600><f6ff><f600>\r" + "<f700><f7ff><f700>\r" + "<f800><f8ff><f800>\r"
				+ "<f900><f9ff><f900>\r" + "<fa00><faff><fa00>\r" + "<fb00><fbff><fb00>\r"
				+ "<fc00><fcff><fc00>\r" + "<fd00><fdff><fd00>\r" + "<fe00><feff><fe00>\r" + "<ff00><ffff><ff00>\r"
				+ "endbfrange\r" + "endcmap\r" + "CMapName currentdict /CMap defineresource pop\r" + "end\r" + "end";

		com.solvalio.pdf.objects.PDFStream stream = new com.solvalio.pdf.objects.PDFStream();
		stream.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));
		// The CMap text is all ASCII, so the bytes are the same in any of the usual platform
		// charsets.
		stream.setData(cmap.getBytes());

		return stream;
	}

	/**
	 * Builds a CMap from glyph ids to Unicode, using the face's Unicode cmap and limited to the
	 * subset when one is given. Glyph/character pairs are sorted into runs, and runs crossing a
	 * high-byte boundary are split. Single entries are then written as bfchar and longer runs as
	 * bfrange.
	 */
	private com.solvalio.pdf.objects.PDFStream buildToUnicode(Object subsetFace, Set<Character> subset) throws PDFException, IOException, Exception {
		String gToUName = "GIDToUnicode";

		Method m = sfntlyClass.getMethod("getUnicodeCMapTable", new Class[] { Object.class });
		Map<Character, Integer> gidMap = (Map<Character, Integer>) m.invoke(sfntlyClass, subsetFace);

		// CharRange's own ordering sorts the pairs before they are merged.
		SortedSet<CharRange> characters = new TreeSet<CharRange>();
		// All 65536 BMP values are tried, and glyph 0 is skipped.
		for (int idx = 0; idx <= 0xFFFF; idx++) {
			if (subset != null && subset.contains(new Character((char) idx)) == false) {
				continue;
			}

			Integer mappedGid = gidMap.get(new Character((char) idx));
			if (mappedGid != null) {
				int gid = mappedGid.intValue();
				if (gid == 0) {
					// skip the missing glyph
					continue;
				}

				CharRange range = new CharRange();
				range.end = gid;

				range.start = gid;
				range.unicode = (char) idx;

				characters.add(range);
			}
		}

		// consolidate consecutive glyph ids with consecutive unicode values
		List<CharRange> values = new LinkedList<CharRange>();
		int singleRangeCount = 0;
		int multiRangeCount = 0;

		CharRange last = null;
		// A run grows when the next gid follows its end and the next Unicode value equals its
		// first value plus its codeLength(). A run ends at the first pair that breaks either
		// condition.
		for (CharRange r : characters) {
			if (last == null) {
				last = r;
				continue;
			}

			int codelen = last.codeLength();

			if (r.start == last.end + 1 && r.unicode == last.unicode + codelen) {
				last.end = r.start;
				continue;
			}

			values.add(last);
			if (codelen == 1)
				singleRangeCount++;
			else
				multiRangeCount++;
			last = r;
		}
		if (last != null) {
			values.add(last);
			if (last.codeLength() == 1)
				singleRangeCount++;
			else
				multiRangeCount++;
		}

		// Can't have a range with multi-byte codes and be able to +1 to right, so need to split at 0x?00.
		for (int i = 0; i < values.size(); i++) {
			// A multi-code run whose start and end have different high bytes is split into pieces
			// within one high byte. Gids 0x00F0..0x0210 become 0x00F0..0x00FF, then 0x0100..0x01FF
			// and 0x0200..0x0210. Their Unicode values start 16 and 272 after the first. Each
			// piece is inserted right after the head, so the pieces end up in reverse order.
			CharRange range = values.get(i);
			if (range.codeLength() <= 1 || (range.start & 0xFF00) == (range.end & 0xFF00)) {
				continue;
			}

			int tempStart = range.start;
			int tempEnd = range.end;
			char tempUnicode = range.unicode;

			range.end = ((tempStart & 0xFF00) | 0xFF);
			if (range.codeLength() == 1) {
				multiRangeCount--;
				singleRangeCount++;
			}

			int numValue = range.end + 1;
			int endValue = tempEnd;
			if ((numValue & 0xFF00) != (endValue & 0xFF00)) {
				endValue = ((numValue & 0xFF00) | 0xFF);
			}
			char unicodeValue = (char) (tempUnicode + (range.end - range.start + 1));

			// The number of extra pieces is the difference of the high bytes: (0x0200 - 0x0000) >>
			// 8 = 2.
			int nBlocks = ((tempEnd & 0xFF00) - (tempStart & 0xFF00)) >> 8;
			for (int nn = 0; nn < nBlocks; nn++) {
				CharRange row = new CharRange();
				row.start = numValue;
				row.end = endValue;
				row.unicode = unicodeValue;
				values.add(i + 1, row);
				if (row.codeLength() > 1) {
					multiRangeCount++;
				} else {
					singleRangeCount++;
				}

				if (nn != nBlocks - 1) {
					unicodeValue = (char) (unicodeValue + (endValue - numValue + 1));
					numValue = endValue + 1;
					endValue = tempEnd;

					if ((numValue & 0xFF00) != (endValue & 0xFF00)) {
						endValue = ((numValue & 0xFF00) | 0xFF);
					}
				}
			}
		}

		String data = "";
		data += "/CIDInit /ProcSet findresource begin\r";
		data += "12 dict begin\r";
		data += "begincmap\r";

		data += "/CIDSystemInfo <<\r";
		// Registry is written as "GIDToUnicode" and Ordering as "UCS" in the CMap's system info.
		data += "/Registry (" + gToUName + ")\r";
		data += "/Ordering (UCS)\r";
		data += "/Supplement 0\r";
		data += ">> def\r";

		data += "/CMapName /" + gToUName + " def\r";
		data += "/CMapType 2 def\r";

		data += "1 begincodespacerange\r";
		data += "<0000><FFFF>\r";
		data += "endcodespacerange\r";

		// Each bfchar or bfrange block holds at most 100 entries. 250 single entries are written
		// as blocks of 100, 100 and 50, each new block's count taken from the entries still left.
		if (singleRangeCount > 0) {
			boolean inBlock = true;
			int ceiling = 100;
			int maxBlockSize = singleRangeCount;
			if (maxBlockSize > ceiling)
				maxBlockSize = ceiling;
			data += maxBlockSize + " beginbfchar\r";
			int count = 0;

			for (CharRange range : values) {
				if (range.codeLength() == 1) {
					if ((count % ceiling) == 0 && inBlock == false)  {
						inBlock = true;
						int restCount = singleRangeCount - count;
						data += ((restCount > ceiling) ? ceiling : restCount) + " beginbfchar\r";
					}

					// Codes and Unicode values are written as at least four lowercase hex digits,
					// so gid 0x4A appears as <004a>.
					String gidHex = Integer.toHexString(range.start);
					while (gidHex.length() < 4) {
						gidHex = "0" + gidHex;
					}
					data += "<" + gidHex + ">";
					String uHex = Integer.toHexString(range.unicode);
					while (uHex.length() < 4) {
						uHex = "0" + uHex;
					}
					data += "<" + uHex + ">\r";

					if (inBlock == true && (count % ceiling) == (ceiling - 1)) {
						data += "endbfchar\r";
						inBlock = false;
					}

					count++;
				}
			}
			if (inBlock == true) {
				data += "endbfchar\r";
			}
		}
		if (multiRangeCount > 0) {
			boolean inBlock = true;
			int ceiling = 100;
			int maxBlockSize = multiRangeCount;
			if (maxBlockSize > ceiling)
				maxBlockSize = ceiling;
			data += maxBlockSize + " beginbfrange\r";
			int count = 0;
			for (CharRange range : values) {
				if (range.codeLength() > 1) {
					if ((count % ceiling) == 0 && inBlock == false) {
						inBlock = true;
						int restCount = multiRangeCount - count;
						data += ((restCount > ceiling) ? ceiling : restCount) + " beginbfrange\r";
					}

					String sHex = Integer.toHexString(range.start);
					while (sHex.length() < 4) {
						sHex = "0" + sHex;
					}
					data += "<" + sHex + ">" + "<";

					String eHex = Integer.toHexString(range.end);
					while (eHex.length() < 4) {
						eHex = "0" + eHex;
					}
					data += eHex + ">" + "<";

					String uHex = Integer.toHexString(range.unicode);
					while (uHex.length() < 4) {
						uHex = "0" + uHex;
					}

					data += uHex + ">\r";

					if (inBlock == true && (count % ceiling) == (ceiling - 1)) {
						data += "endbfrange\r";
						inBlock = false;
					}

					count++;
				}
			}
			if (inBlock == true) {
				data += "endbfrange\r";
			}
		}

		data += "endcmap\r";
		data += "CMapName currentdict /CMap defineresource pop\r";
		data += "end\r";
		data += "end";

		com.solvalio.pdf.objects.PDFStream stream = new com.solvalio.pdf.objects.PDFStream();
		stream.put("Filter", new com.solvalio.pdf.objects.PdfName("FlateDecode"));
		stream.setData(data.getBytes());

		return stream;
	}

	/**
	 * Linear search of getFonts() for the first font whose dictionary sameFont accepts. Fonts
	 * whose dictionary can't be read are skipped. The call also reloads fontList when it is stale.
	 */
	public EmbeddedFont findFont(com.solvalio.pdf.objects.PdfDictionary fontDict) {
		EmbeddedFont matchingFont = null;

		for (EmbeddedFont f : getFonts()) {
			com.solvalio.pdf.objects.PdfDictionary dict1 = null;
			try {
				dict1 = f.getDict();
			} catch (PDFException e) {
			}

			if (dict1 != null && sameFont(fontDict, dict1)) {
				matchingFont = f;
				break;
			}
		}

		return matchingFont;
	}

	/**
	 * Returns pc unchanged when findFont found a match, so the caller's new dictionary is never
	 * written. A null reference from the writer yields null and adds nothing to fontList.
	 */
	private EmbeddedFont registerFont(EmbeddedFont pc, com.solvalio.pdf.objects.PdfDictionary fontDict) {
		if (pc != null) {
			return pc;
		}

		// A font that is not already in the document is written out once and appended to
		// fontList. Without a reference (no writer took it), null is returned.
		PDFReference ref = document.getObjectWriter().addObject(fontDict);

		if (ref == null) {
			return null;
		}

		EmbeddedFont font = new EmbeddedFont(document, ref);
		fontList.add(font);

		return font;
	}

	/**
	 * Two dictionaries are equal when BaseFont, Subtype, FontDescriptor, Encoding and Widths all
	 * compare equal by contentEquals. An entry missing from both counts as equal, and any
	 * exception during the comparison gives false. Entries such as FirstChar or DescendantFonts
	 * are not compared.
	 */
	public static boolean sameFont(com.solvalio.pdf.objects.PdfDictionary fontDict1, com.solvalio.pdf.objects.PdfDictionary fontDict2) {
		if (fontDict1 == fontDict2)
			return true;

		try {
			boolean isSame = sameValue(fontDict1.get("BaseFont"), fontDict2.get("BaseFont"));

			if (isSame)
				isSame = sameValue(fontDict1.get("Subtype"), fontDict2.get("Subtype"));
			if (isSame)
				isSame = sameValue(fontDict1.get("FontDescriptor"), fontDict2.get("FontDescriptor"));
			if (isSame)
				isSame = sameValue(fontDict1.get("Encoding"), fontDict2.get("Encoding"));
			if (isSame == false) {
				return false;
			}
			isSame = sameValue(fontDict1.get("Widths"), fontDict2.get("Widths"));
			return isSame;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Both null counts as equal, exactly one null as different; otherwise contentEquals decides.
	 */
	private static boolean sameValue(com.solvalio.pdf.objects.PdfObject value1, com.solvalio.pdf.objects.PdfObject value2) throws PDFException {
		if (value1 != null && value2 != null) {
			return value1.contentEquals(value2);
		} else if (value1 == null && value2 == null) {
			return true;
		}

		return false;
	}
}
