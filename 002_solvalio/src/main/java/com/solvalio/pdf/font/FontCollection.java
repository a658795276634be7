/*
 * Holds a list of font references and searches it by character coverage or by name and style.
 * Every search skips local fonts whose file is not TrueType and returns matches in list order.
 * findFont adds its elapsed time to a running total that getTimingSummary reports until
 * resetTiming clears it.
 */
package com.solvalio.pdf.font;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import com.solvalio.pdf.dialogs.FontUtil;
import com.solvalio.pdfViewer.text.FontNameMapper;

import java.awt.Font;

public abstract class FontCollection {
	protected String name;
	protected List<FontRef> fonts = new LinkedList<FontRef>();
	
	private long totalTime = 0;
	private long timeA = 0;
	private long timeB = 0;
	private long timeC = 0;

	
	public String getName() {
		return name;
	}
	
	public List<FontRef> getFonts() {
		return fonts;
	}
	
	public abstract void prepare();

	public String getTimingSummary() {
		return String.format("%,d ms  (A: %,d ms, B: %,d ms, C: %,d ms)", totalTime, timeA, timeB, timeC);
	}
	
	public void resetTiming() {
		totalTime = 0;
		timeA = 0;
		timeB = 0;
		timeC = 0;
	}
	
	/**
	 * Returns every eligible font whose character set holds c; the list is empty when none does.
	 */
	public List<FontRef> getFontsForChar(Character c) {
		List<FontRef> fontList = new LinkedList<FontRef>();
		
		for(FontRef font : fonts) {
			// If this font is local, make sure it's a TrueType file
			if (font.isLocal() && !font.getLocalFile().isTrueType())
				continue;
			
			if (font.getCharSet().contains(c))
				fontList.add(font);
		}
		
		return fontList;
	}
	
	/**
	 * A font qualifies only if its set holds all of charSet; an empty set matches every eligible
	 * font.
	 */
	public List<FontRef> getFontsForChars(Set<Character> charSet) {
		List<FontRef> fontList = new LinkedList<FontRef>();
		
		for(FontRef font : fonts) {
			// If this font is local, make sure it's a TrueType file
			if (font.isLocal() && !font.getLocalFile().isTrueType())
				continue;
			
			if (font.getCharSet().containsAll(charSet))
				fontList.add(font);
		}
		
		return fontList;
	}
	
	public FontRef findFont(String fontName, boolean isBold, boolean isItalic, Set<Character> charsNeeded, boolean strict) {
		// An empty collection returns null before timing starts, so it adds nothing to the total.
		if (fonts.size() == 0)
			return null;
				
		long startTime = System.currentTimeMillis();
		
		try {
			// Alternate name from mapping an AWT font with the requested style; null means only
			// fontName is compared.
			String altName = FontNameMapper.map(new Font(fontName, FontUtil.styleFlags(isBold, isItalic), 1));
			
			Iterator<FontRef> iterator = fonts.iterator();
	
			// Strict mode needs both bold and italic to match, a name hit and, when charsNeeded is
			// non-null, full coverage; otherwise it returns null.
			if (strict) {
				while (iterator.hasNext()) {
					FontRef testFont = iterator.next();
					
					// If this font is local, make sure it's a TrueType file
					if (testFont.isLocal() && !testFont.getLocalFile().isTrueType())
						continue;
					
					if (isBold == testFont.isBold() && isItalic == testFont.isItalic()) {
						Set<String> testNames = testFont.getFontNames();
						
						if (testNames.contains(fontName) || (altName != null && testNames.contains(altName))) {
							boolean matched = true;
							
							if (charsNeeded != null) {
								matched = testFont.getCharSet().containsAll(charsNeeded);
							}
							
							if (matched)
								return testFont;
						}
					}
				}
			}
			else {
				while (iterator.hasNext()) {
					FontRef testFont = iterator.next();
					
					// If this font is local, make sure it's a TrueType file
					if (testFont.isLocal() && !testFont.getLocalFile().isTrueType())
						continue;
					
					// The non-strict first pass accepts a font matching bold or italic; the second
					// pass ignores style, so a name match with coverage is returned if one exists.
					if (isBold == testFont.isBold() || isItalic == testFont.isItalic()) {
						Set<String> testNames = testFont.getFontNames();
						
						if (testNames.contains(fontName) || (altName != null && testNames.contains(altName))) {
							boolean matched = true;
							
							if (charsNeeded != null) {
								matched = testFont.getCharSet().containsAll(charsNeeded);
							}
							
							if (matched)
								return testFont;
						}
					}
				}
				
				iterator = fonts.iterator();
				
				while (iterator.hasNext()) {
					FontRef testFont = iterator.next();
					
					// If this font is local, make sure it's a TrueType file
					if (testFont.isLocal() && !testFont.getLocalFile().isTrueType())
						continue;
					
					Set<String> testNames = testFont.getFontNames();
	
					if (testNames.contains(fontName) || (altName != null && testNames.contains(altName))) {
						boolean matched = true;
						
						if (charsNeeded != null) {
							matched = testFont.getCharSet().containsAll(charsNeeded);
						}
						
						if (matched)
							return testFont;
					}
				}
				
				return null;
			}
		}
		finally {
			long endTime = System.currentTimeMillis();
			// One extra millisecond per call so even instant lookups add to the total.
			totalTime += (endTime-startTime) + 1;
		}
		
		return null;
	}
}
