package com.solvalio.pdfViewer.font;

import com.solvalio.util.DebugLog;
import com.solvalio.font.metrics.FontMetrics;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.StreamUtil;
import com.solvalio.pdfViewer.encoding.Encoding;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StandardFont {
	private String baseName;
	private String alias;

	private Font awtFont;
	
	private boolean defaultFont;
	
	private String resourcePath;
	/**
	 * The font program of the resource, read by the JDK.
	 */
	private Font fontProgram;
	private boolean loadAttempted;

	private static Map<String, String> FONT_ALIASES = new HashMap<String, String>();
	static {
		FONT_ALIASES.put("courier", "Courier"); //$NON-NLS-1$ //$NON-NLS-2$
		FONT_ALIASES.put("helvetica", "Helvetica"); //$NON-NLS-1$ //$NON-NLS-2$
		FONT_ALIASES.put("times-roman", "Times New Roman"); //$NON-NLS-1$ //$NON-NLS-2$
		FONT_ALIASES.put("zapfdingbats", "Zapf Dingbats"); //$NON-NLS-1$ //$NON-NLS-2$
		FONT_ALIASES.put("symbol", "Symbol"); //$NON-NLS-1$ //$NON-NLS-2$
	}	
	/**
	 * Keys are lowercase, and getPdfBaseFont and toPdfDictionary look up baseName as is. For
	 * example, "times-roman" maps to "Times-Roman".
	 */
	private static Map<String, String> PDF_BASE_FONTS = new HashMap<String, String>();
	static {
		PDF_BASE_FONTS.put("courier", "Courier"); //$NON-NLS-1$ //$NON-NLS-2$
		PDF_BASE_FONTS.put("courier-bold", "Courier-Bold"); //$NON-NLS-1$ //$NON-NLS-2$
		PDF_BASE_FONTS.put("courier-oblique", "Courier-Oblique"); //$NON-NLS-1$ //$NON-NLS-2$
		PDF_BASE_FONTS.put("courier-boldoblique", "Courier-BoldOblique"); //$NON-NLS-1$ //$NON-NLS-2$
		
		PDF_BASE_FONTS.put("helvetica-bold", "Helvetica-Bold"); //$NON-NLS-1$ //$NON-NLS-2$
		PDF_BASE_FONTS.put("helvetica-oblique", "Helvetica-Oblique"); //$NON-NLS-1$ //$NON-NLS-2$
		PDF_BASE_FONTS.put("helvetica-boldoblique", "Helvetica-BoldOblique"); //$NON-NLS-1$ //$NON-NLS-2$
		PDF_BASE_FONTS.put("helvetica", "Helvetica"); //$NON-NLS-1$ //$NON-NLS-2$
		
		PDF_BASE_FONTS.put("times-roman", "Times-Roman"); //$NON-NLS-1$ //$NON-NLS-2$
		PDF_BASE_FONTS.put("times-bold", "Times-Bold"); //$NON-NLS-1$ //$NON-NLS-2$
		PDF_BASE_FONTS.put("times-italic", "Times-Italic"); //$NON-NLS-1$ //$NON-NLS-2$		
		PDF_BASE_FONTS.put("times-bolditalic", "Times-BoldItalic"); //$NON-NLS-1$ //$NON-NLS-2$
		
		PDF_BASE_FONTS.put("zapfdingbats", "ZapfDingbats"); //$NON-NLS-1$ //$NON-NLS-2$
		PDF_BASE_FONTS.put("symbol", "Symbol"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	public StandardFont(String baseName, String alias, String resource, Font awtFont, FontDescriptor fd) {
		this.baseName = baseName;
		this.alias = alias;
		this.resourcePath = resource;
		this.awtFont = awtFont;		
		// Stays true until setFont replaces the AWT font.
		this.defaultFont = true;
		this.loadAttempted = false;
	}
	
	public void setFont(Font font) {
		awtFont = font;
		defaultFont = false;
	}
	
	public Font getFont() {
		return awtFont;
	}
	
	public String getName() {
		return baseName;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public String getPdfBaseFont() {
		return PDF_BASE_FONTS.get(baseName);
	}
	
	/**
	 * The family of the base font, its style suffixes taken off: "Times" for Times-BoldItalic,
	 * "ZapfDingbats" for ZapfDingbats.
	 */
	public String getFamilyName() {
		return FontInfo.stripStyleSuffixes(getPdfBaseFont().equals("Times-Roman") ? "Times" : getPdfBaseFont()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public boolean isDefaultFont() {
		return defaultFont;
	}
	
	/**
	 * The glyphs of this font at a size, its codes read through the encoding: drawn with the font
	 * program of the resource when it loads, else with the AWT font. Codes advance by the widths
	 * of defaultMetrics (thousandths of the size), else by the program's own; the descriptor's
	 * MissingWidth is the width of codes the metrics leave out.
	 * Synchronized together with loadProgram so that concurrent calls share a single load attempt.
	 */
	public synchronized FontGlyphs createRun(float size, FontMetrics defaultMetrics, FontDescriptor fd, Encoding encoding) {
		loadProgram(); // Load the font program, if it hasn't been loaded yet.
		
		// -1 is FontDescriptor's marker for a missing MissingWidth, and GlyphCodeTable's for none.
		double missingWidth = -1;
		if (fd != null && fd.getMissingWidth() != -1) {
    		missingWidth = fd.getMissingWidth();
    	} 
		if (fontProgram != null) {
			// Metrics from the caller take precedence. Otherwise they come from the program.
			if (defaultMetrics == null) {
				defaultMetrics = getDefaultMetrics(encoding);
			}
		    GlyphCodeTable fontInfo = toWidths(defaultMetrics, missingWidth);
		    return new GlyphVectorFont(null, fontProgram, size, encoding, fontInfo, 0, 0);
		} else {
			GlyphCodeTable fontInfo = toWidths(defaultMetrics, missingWidth);
		    return new GlyphVectorFont(null, awtFont, size, encoding, fontInfo, 0, 0);
		} 
	}

	/**
	 * The widths of the 256 single-byte codes of the metrics; without metrics only a
	 * MissingWidth, or null (the glyphs' own advances).
	 */
	private static GlyphCodeTable toWidths(FontMetrics metrics, double missingWidth) {
		if (metrics == null || metrics.widths == null) {
			return missingWidth != -1 ? new GlyphCodeTable(0, null, missingWidth) : null;
		}
		double[] widths = new double[metrics.widths.length];
		for (int i = 0; i < widths.length; i++) {
			widths[i] = metrics.widths[i];
		}
		return new GlyphCodeTable(0, widths, missingWidth);
	}

	/**
	 * The widths of the font program at size 1000: the advance of the glyph of each single-byte
	 * code of the encoding, 0 where the program has no glyph for it.
	 */
	private FontMetrics getDefaultMetrics(Encoding encoding) {
		FontRenderContext frc = new FontRenderContext(null, true, true);
		Font program = fontProgram.deriveFont(1000f);
		FontMetrics metrics = new FontMetrics();
		metrics.widths = new int[256];
		for (int code = 0; code < 256; code++) {
			GlyphCodes codes = encoding.decodeCodes(new byte[] { (byte) code });
			if (codes.size() == 0) {
				continue;
			}
			char glyph = codes.getGlyphChars(false)[0];
			if (program.canDisplay(glyph)) {
				metrics.widths[code] = Math.round(program.createGlyphVector(frc, new char[] { glyph }).getGlyphMetrics(0).getAdvance());
			}
		}
		return metrics;
	}

	public synchronized Font loadProgram() {
		// loadAttempted makes a missing or broken resource be tried only once. Later calls return
		// null without touching the stream again.
		if (fontProgram == null && !loadAttempted) {
			loadAttempted = true;			
			fontProgram = loadResource(resourcePath);
		}
		
		return fontProgram;
	}

	/**
	 * A TrueType or OpenType program (by its sfnt tag), else a Type 1 program (PFB or PFA).
	 */
	private Font loadResource(String resource) {
		try {
			InputStream is = getClass().getResourceAsStream(resource);
			if (is == null)
				return null;
			byte[] fontBuffer = StreamUtil.readAll(is);
			int type = isSfnt(fontBuffer) ? Font.TRUETYPE_FONT : Font.TYPE1_FONT;
			return Font.createFont(type, new ByteArrayInputStream(fontBuffer));
		} catch (Throwable e) {
			if (DebugLog.isEnabled()) {
				System.out.println("Error loading " + resource); //$NON-NLS-1$
				System.out.println(getClass());
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private static boolean isSfnt(byte[] data) {
		if (data.length < 4)
			return false;
		String tag = new String(data, 0, 4, StandardCharsets.ISO_8859_1);
		return (data[0] == 0 && data[1] == 1 && data[2] == 0 && data[3] == 0) || "true".equals(tag) //$NON-NLS-1$
				|| "OTTO".equals(tag) || "ttcf".equals(tag); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Returns a read-only view, so the static table stays as the static block filled it.
	 */
	public static Map<String, String> getFontAliases() {
		return Collections.unmodifiableMap(FONT_ALIASES);
	}
	
	public static Map<String, String> getPdfBaseFonts() {
		return Collections.unmodifiableMap(PDF_BASE_FONTS);
	}
	
	public PdfDictionary toPdfDictionary() {
		PdfDictionary pdfFontDictionary = new PdfDictionary();
		pdfFontDictionary.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		pdfFontDictionary.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		pdfFontDictionary.put("BaseFont", new PdfName(PDF_BASE_FONTS.get(baseName))); //$NON-NLS-1$
		
		// The case-insensitive comparison matches the lowercase names "zapfdingbats" and "symbol".
		// These two fonts get no Encoding entry.
		if (!"ZapfDingbats".equalsIgnoreCase(baseName) && !"Symbol".equalsIgnoreCase(baseName)) { //$NON-NLS-1$ //$NON-NLS-2$
			pdfFontDictionary.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return pdfFontDictionary;
	}
}
