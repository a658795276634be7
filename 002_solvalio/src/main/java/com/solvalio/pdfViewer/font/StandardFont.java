package com.solvalio.pdfViewer.font;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.FontOptions;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.dialogs.StreamUtil;
import com.solvalio.pdfViewer.font.encoding.FontInfo;
import com.solvalio.pdfViewer.font.encoding.FontMetrics;
import com.solvalio.pdfViewer.font.program.FontProgram;

import java.awt.Font;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StandardFont {
	private String baseName;
	private String alias;

	private Font awtFont;
	
	private boolean defaultFont;
	
	private String resourcePath;
	private FontProgram fontProgram;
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
	
	public boolean isDefaultFont() {
		return defaultFont;
	}
	
	/**
	 * Synchronized together with loadProgram so that concurrent runs share a single load attempt.
	 */
	public synchronized FontRun createRun(String text, float size, FontMetrics defaultMetrics, FontDescriptor fd, FontOptions foOptions) {
		loadProgram(); // Load the font program, if it hasn't been loaded yet.
		
		RunParameters extraParams = new RunParameters();
		// -1 is FontDescriptor's marker for a missing MissingWidth, so the RunParameters default
		// is kept.
		if (fd != null && fd.getMissingWidth() != -1) {
    		extraParams.missingWidth = fd.getMissingWidth();
    	} 
		if (fontProgram != null) {
			// Metrics from the caller take precedence. Otherwise they come from the program, and
			// may be null if reading them fails.
			if (defaultMetrics == null) {
				defaultMetrics = getDefaultMetrics();
			}
		    FontInfo fontInfo = new FontInfo(defaultMetrics, null, false);
		    StandardFontRun mr = new StandardFontRun(text, fontInfo, foOptions, extraParams);
		    mr.setUsesFontProgram(true);
			mr.setGlyphRenderer(new ProgramGlyphRenderer(fontProgram, mr, fontInfo, size, fd));
		    return mr;
		} else {
			FontInfo fontInfo = new FontInfo(defaultMetrics, null, false);
		    StandardFontRun mr = new StandardFontRun(text, fontInfo, foOptions, extraParams);
			mr.setGlyphRenderer(new AwtGlyphRenderer(mr, awtFont, size, fontInfo, fd));
		    return mr;
		} 
	}

	private FontMetrics getDefaultMetrics() {
		try {
			return fontProgram.getMetrics();
		} catch (PDFException e) {
			return null;
		}
	}

	public synchronized FontProgram loadProgram() {
		// loadAttempted makes a missing or broken resource be tried only once. Later calls return
		// null without touching the stream again.
		if (fontProgram == null && !loadAttempted) {
			loadAttempted = true;			
			fontProgram = loadResource(resourcePath);
		}
		
		return fontProgram;
	}

	private FontProgram loadResource(String resource) {
		try {
			InputStream is = getClass().getResourceAsStream(resource);
			if (is == null)
				return null;
			ByteBuffer fontBuffer = ByteBuffer.wrap(StreamUtil.readAll(is));
			return FontProgram.load(fontBuffer, null);
		} catch (Throwable e) {
			if (DebugLog.isEnabled()) {
				System.out.println("Error loading " + resource); //$NON-NLS-1$
				System.out.println(getClass());
				e.printStackTrace();
			}
		}
		return null;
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
