/*
 * Holds one named font resource and hands out sized font instances built from it. The first
 * createFont call tries once to load the resource as embedded font data, and later calls reuse
 * that result. When the data loaded, callers get EmbeddedFont objects; otherwise they get
 * AwtFallbackFont objects derived from the held AWT font. createFont is synchronized, so
 * concurrent callers share a single load attempt.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.PdfLoader;
import com.solvalio.pdfViewer.font.data.FontData;
import com.solvalio.pdfViewer.font.descriptor.FontDescriptor;

import java.awt.Font;
import java.io.InputStream;

public class FontHandle {
	private String name;
	private String resourcePath;
	private Font awtFont;
	
	private FontData fontData;
	private boolean loadAttempted;
	
	private CharMapper resolver;
	/**
	 * True from construction until setFont replaces the AWT font.
	 */
	private boolean usingDefault;
	
	public FontHandle(String name, String resourcePath, Font awtFont, CharMapper font2GlyphResolver) {
		this.name = name;
		this.resourcePath = resourcePath;
		this.awtFont = awtFont;
		usingDefault = true;
		loadAttempted = false;
		resolver = font2GlyphResolver;
	}
	
	public void setFont(Font nFont) {
		awtFont = nFont;
		usingDefault = false;
	}
	
	public Font getFont() {
		return awtFont;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isDefaultFont() {
		return usingDefault;
	}

	public synchronized FontBase createFont(String fontName, float size, FontDescriptor descriptor, CharMapper charResolver) {
		// loadAttempted stays true after a failed load, so a missing resource is probed only once
		// and fontData stays null from then on.
		if (fontData == null && !loadAttempted) {
			loadAttempted = true;
			fontData = loadFontData(resourcePath);
		}
		
		if (fontData != null) {
			if (descriptor == null) {
				// Without a descriptor from the caller, the descriptor comes from the loaded data;
				// it is still null if reading it throws.
				descriptor = getFallbackRenderer();
			}
			return new EmbeddedFont(fontData, size, fontName, descriptor, charResolver);
		} else {
			// The fallback path uses the handle's own resolver, not the charResolver argument,
			// which only reaches EmbeddedFont.
			Font font = awtFont.deriveFont(size);
			return new AwtFallbackFont(font, fontName, descriptor, resolver);
		}
	}
	
	private FontDescriptor getFallbackRenderer() {
		try {
			return fontData.getFontDescriptor();
		} catch (PDFException e) {
			return null;
		}
	}

	private FontData loadFontData(String resourcePath) {
		InputStream stream = null;
		
		try {
			stream = getClass().getResourceAsStream(resourcePath);
			if (stream == null) return null;
			
			PdfLoader ldr = new PdfLoader();
			ldr.load(stream);
			stream.close();
			
			// Only the first item the loader produced is wrapped. Any throwable, including stream
			// or parse errors, returns null, and details are printed only in debug mode.
			return new FontData(ldr.getItem(0));
		} catch (Throwable t) {
			if (LicenseValidator.isDebugMode()) {
				System.out.println("Error loading " + resourcePath);
				System.out.println(getClass());
				t.printStackTrace();
			}
			return null;
		}
	}
}
