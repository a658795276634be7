/*
 * Builds a CID table for a font and a PDF width array from it. Loading reads units per em, glyph
 * count, horizontal widths and the Unicode cmap through reflection on the given class. It then
 * turns each glyph into entries keyed by glyphId, all during construction. The getters and
 * toWidthArray only read that entry list, and toWidthArray also sets the average and default
 * widths.
 */
package com.solvalio.pdf.font;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdfViewer.font.CMapFile;
import com.solvalio.pdfViewer.text.CMapFactory;
import com.solvalio.pdfViewer.text.FontSource;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CidWidths {
	private Class<?> fontClass;
	private Object fontObject;
	private PdfFontFactory.CidSystemInfo cidInfo;
	private Set<Character> usedChars;
	private int maxCid;
	private int numGlyphs;
	private CMapFile cmap;
	/**
	 * Starts with notDef; glyphId is the key every output uses, while cid holds the font's glyph
	 * index.
	 */
	private List<GlyphEntry> glyphs = new LinkedList<GlyphEntry>();
	/**
	 * averageWidth and defaultWidth are set only by toWidthArray, so they read 0 before it runs.
	 */
	private int averageWidth;
	private int defaultWidth;
	
	public CidWidths(Class<?> fontClass, Object fontObject, PdfFontFactory.CidSystemInfo cidInfo, Set<Character> usedChars, String cmapName) throws PDFException, IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		this.fontClass = fontClass;
		this.fontObject = fontObject;
		this.cidInfo = cidInfo;
		this.usedChars = usedChars;
		this.cmap = CMapFactory.getCMap(cmapName);
		
		loadGlyphs();
	}
	
	public CidWidths(Class<?> fontClass, Object fontObject, PdfFontFactory.CidSystemInfo cidInfo, Set<Character> usedChars, CMapFile cmap) throws PDFException, IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		this.fontClass = fontClass;
		this.fontObject = fontObject;
		this.cidInfo = cidInfo;
		this.usedChars = usedChars;
		this.cmap = cmap;
		
		loadGlyphs();
	}
	
	@SuppressWarnings("unchecked")
	private void loadGlyphs() throws PDFException, IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		// Each method is invoked as a static-style call on the class with the font object as first
		// argument.
		int unitsPerEm = (Integer) this.fontClass.getMethod("getUnitsPerEm", Object.class).invoke(fontClass, fontObject);
		numGlyphs = (Integer) this.fontClass.getMethod("getNumGlyphs", Object.class).invoke(fontClass, fontObject);
		// hWidths needs at least numGlyphs entries and never fewer than one, since notDef reads
		// index 0.
		List<Integer> hWidths = (List<Integer>) this.fontClass.getMethod("getHWidths", Object.class, Integer.class, Integer.class).invoke(fontClass, fontObject, unitsPerEm, numGlyphs);
		
		Map<Character, Integer> unicodeMap = (Map<Character, Integer>) this.fontClass.getMethod("getUnicodeCMapTable", Object.class).invoke(fontClass, fontObject);
		// When several characters share a glyph, only the one the HashMap iteration puts last
		// survives.
		Map<Integer, Character> glyphToUnicode = new HashMap<Integer, Character>();
		for (Character c : unicodeMap.keySet()) {
			glyphToUnicode.put(unicodeMap.get(c), c);
		}
		
		boolean isIdentity = false;
		FontSource converter = null;
		
		// For Adobe-Identity the glyph index becomes the CID; other collections need a
		// Unicode-to-CID converter.
		if (cidInfo.registry.equals("Adobe") && cidInfo.ordering.equals("Identity")) {
			isIdentity = true;
		}
		else {
			converter = CMapFactory.getConverter(cidInfo.registry, cidInfo.ordering);
		}
	
		GlyphEntry notDef = new GlyphEntry();
		notDef.glyphId = 0;
		notDef.cid = 0;
		notDef.unicode = 0xFFFD;
		notDef.width = hWidths.get(0);
		glyphs.add(notDef);
		
		for (int glyph=0; glyph<numGlyphs; glyph++) {
			GlyphEntry glyphEntry = new GlyphEntry();
			glyphEntry.cid = glyph;
			glyphEntry.width = hWidths.get(glyph);
			
			// Unmapped glyphs, and those whose character is missing from a non-null usedChars, get
			// glyphId 0 and share key 0 with notDef.
			if (!unicodeMap.containsValue(glyph)) {
				glyphEntry.unicode = 0xFFFD;
				glyphEntry.glyphId = 0;
				glyphs.add(glyphEntry);
			}
			else {
				glyphEntry.unicode = glyphToUnicode.get(glyph);
								
				if (usedChars != null && !usedChars.contains(new Character(glyphEntry.unicode))) {
					glyphEntry.glyphId = 0;
					glyphs.add(glyphEntry);
				}
				else if (isIdentity) {
					glyphEntry.glyphId = glyphEntry.cid;
					
					if (glyphEntry.glyphId > maxCid)
						maxCid = glyphEntry.glyphId;
					
					glyphs.add(glyphEntry);
				}
				else {
					// Only CIDs the CMap can look up are kept, each as its own entry with the same
					// glyph index and width; a null result drops the glyph.
					char[] cids = converter.fromUnicodeChar(glyphEntry.unicode, true);
					
					if (cids != null) {
						List<Character> mappedCids = new LinkedList<Character>();
						
						for (int k=0; k<cids.length; k++) {
							if (cmap.lookup(cids[k]) != null)
								mappedCids.add(new Character(cids[k]));
						}
												
						if (mappedCids.size() > 1 && DebugLog.isEnabled())
							System.out.printf("  U+%04X -> %d CIDs   [%s]\n", (int) glyphEntry.unicode, mappedCids.size(), cmap.getName());

						for (Character cid : mappedCids) {
							GlyphEntry cidEntry = new GlyphEntry();
							cidEntry.cid = glyphEntry.cid;
							cidEntry.width = glyphEntry.width;
							cidEntry.unicode = glyphEntry.unicode;
							cidEntry.glyphId = cid;
							
							if (cidEntry.glyphId > maxCid)
								maxCid = cidEntry.glyphId;
							
							glyphs.add(cidEntry);
						}
					}
				}
			}
		}
	}
	
	public int getMaxCid() {
		return maxCid;
	}
	
	public Set<Integer> getCids() {
		Set<Integer> mappedCids = new HashSet<Integer>();
		
		for (GlyphEntry entry : glyphs) {
			mappedCids.add(new Integer(entry.glyphId));
		}
		
		return mappedCids;
	}
	
	/**
	 * Later entries with the same glyphId replace earlier ones, so key 0 holds the cid of the last
	 * entry given glyphId 0.
	 */
	public SortedMap<Integer, Integer> getCidToGlyphMap() {
		SortedMap<Integer, Integer> cidToGlyph = new TreeMap<Integer, Integer>();
		
		for (GlyphEntry entry : glyphs) {
			cidToGlyph.put(new Integer(entry.glyphId), new Integer(entry.cid));
		}
		
		return cidToGlyph;
	}
	
	public int getAverageWidth() {
		return averageWidth;
	}
	
	public int getDefaultWidth() {
		return defaultWidth;
	}
	
	/**
	 * One single-CID range per key, then merging, then encoding: keys 3:300, 4:500, 5:500, 6:500,
	 * 7:400, 8:450 give 3 [300] 4 6 500 7 [400 450].
	 */
	public PdfArray toWidthArray() {
		SortedMap<Integer, Integer> widthMap = new TreeMap<Integer, Integer>();
		
		for (GlyphEntry entry : glyphs) {
			widthMap.put(new Integer(entry.glyphId), new Integer(entry.width));
		}
		
		long widthSum = 0;
		int widthCount = 0;
		averageWidth = -1;
		List<CidRange> ranges = new LinkedList<CidRange>();
		
		for (Integer theCid : widthMap.keySet()) {
			int cid = theCid.intValue();
			int width = widthMap.get(new Integer(cid));
			
			CidRange range = new CidRange();
			range.first = cid;
			range.last = cid;
			range.width = width;
			
			ranges.add(range);
			
			// Only positive widths count, and integer division truncates: 333 and 334 average to
			// 333.
			if (width > 0) {
				widthSum += width;
				widthCount++;
			}
		}
		
		if (widthCount > 0) {
			averageWidth = (int) (widthSum / widthCount);
		}
		
		int maxCount = -1;
		int mostCommonWidth = -1;
		Map<Integer, Integer> widthCounts = new HashMap<Integer, Integer>();
		
		for (CidRange range : ranges) {
			Integer width = new Integer(range.width);
			int count = 1;
			
			if (widthCounts.containsKey(width)) {
				count = widthCounts.get(width);
				count++;
			}
			
			widthCounts.put(width, new Integer(count));
			
			// Zero never becomes the default; on a tie the width that first reached the higher
			// count wins.
			if (count > maxCount && width.intValue() != 0) {
				maxCount = count;
				mostCommonWidth = width;
			}
		}
		
		defaultWidth = -1;
		
		// The default needs a nonzero width on at least four CIDs; otherwise it stays -1.
		if (maxCount > 3)
			defaultWidth = mostCommonWidth;
		
		// Merge consecutive CIDs with equal widths into ranges
		CidRange lastRange = null;
		List<CidRange> newRanges = new LinkedList<CidRange>();
		
		// Ranges arrive in ascending order, each still one CID wide, so setting last to
		// range.first extends the run by exactly one; the objects in ranges are changed in place.
		for (CidRange range : ranges) {
			if (lastRange == null)
				lastRange = range;
			else if (range.first == lastRange.last + 1 && range.width == lastRange.width)
				lastRange.last = range.first;
			else {
				newRanges.add(lastRange);
				lastRange = range;
			}
		}
		
		if (lastRange != null) {
			newRanges.add(lastRange);
			lastRange = null;
		}
		
		// Single CIDs are collected into "c [w1 w2 ...]" entries, ranges become "first last w"
		PdfArray result = new PdfArray();
		PdfArray lastArray = null;
		int lastArrayCid = 0;
		
		for (CidRange range : newRanges) {
			boolean used = false;
			
			if (lastArray != null) {
				// A single CID joins the open array only if it is the next CID after the array's
				// last, i.e. start plus width count.
				if (range.first == range.last && range.first == lastArrayCid + lastArray.size()) {
					lastArray.add(new PdfNumber(range.width));
					used = true;
				}
				else {
					// Any other range first flushes the open array as its start CID followed by
					// the array.
					result.add(new PdfNumber(lastArrayCid));
					result.add(lastArray);
					lastArray = null;
				}
			}
		
			if (!used) {
				if (range.first == range.last) {
					lastArrayCid = range.first;
					lastArray = new PdfArray();
					lastArray.add(new PdfNumber(range.width));
				}
				else {
					result.add(new PdfNumber(range.first));
					result.add(new PdfNumber(range.last));
					result.add(new PdfNumber(range.width));
				}
			}
		}
		
		if (lastArray != null) {
			result.add(new PdfNumber(lastArrayCid));
			result.add(lastArray);
		}
		
		return result;
	}
	
	/**
	 * Inclusive run of CIDs sharing one width.
	 */
	public class CidRange {
		public int first;
		public int last;
		public int width;
	}
	
	private class GlyphEntry {
		public int glyphId;
		public int cid;
		public char unicode;
		public int width;
	}
}
