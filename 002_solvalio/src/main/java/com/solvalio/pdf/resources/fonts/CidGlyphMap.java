/*
 * Builds, for one CID font, a list of entries that pair a key with a font glyph index and its
 * width, then derives a key-to-glyph map, the key set and a PDF width array from that list. Font
 * metrics are read through reflection on fontClass, and each query takes fontObject as its
 * argument. The key is a CID found through the registry and ordering CMap; for Adobe Identity it
 * is a ToUnicode value or the glyph index. Both constructors call loadGlyphs, but getAvgWidth and
 * getDefaultWidth stay zero until buildWidthArray has run.
 */
package com.solvalio.pdf.resources.fonts;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdfViewer.font.CMap;
import com.solvalio.pdfViewer.font.CMapRegistry;
import com.solvalio.pdfViewer.font.CidMap;
import com.solvalio.pdfViewer.font.FontFactory;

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

class CidGlyphMap {
	public class Range {
		public int start, end, width;
	}
	
	private class GlyphEntry {
		public int unicode;
		public char character;
		public int glyphId;
		public int width;
	}

	private List<GlyphEntry> glyphs = new LinkedList<GlyphEntry>();

	private Class<?> fontClass;
	private Object fontObject;
	private CidFont.CidSystemInfo encoding;
	private Set<Character> allowedChars;
	private int maxGlyph, glyphCount;
	private CidMap cmap;
	private Map<Character, Integer> unicodeMap;
	private int avgWidth, defaultWidth;

	public Map<Character, Integer> getUnicodeMap() {return unicodeMap;}

	public CidGlyphMap(Class<?> fontClass, Object fontObject, CidFont.CidSystemInfo encoding, Set<Character> allowedChars, String cmap, PdfFont pdffont)
	throws PDFException, IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		this.fontClass = fontClass;
		this.fontObject = fontObject;
		this.encoding = encoding;
		this.allowedChars = allowedChars;
		this.cmap = CMapRegistry.getCidMap(cmap);

		loadGlyphs(pdffont);
	}

	public CidGlyphMap(Class<?> fontClass, Object fontObject, CidFont.CidSystemInfo encoding, Set<Character> allowedChars, CidMap cmap, PdfFont pdffont)
	throws PDFException, IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		this.fontClass = fontClass;
		this.fontObject = fontObject;
		this.encoding = encoding;
		this.allowedChars = allowedChars;
		this.cmap = cmap;

		loadGlyphs(pdffont);
	}

	private void loadGlyphs(PdfFont pdffont) throws PDFException, IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		int units_per_em = (Integer)fontClass.getMethod("getUnitsPerEm", Object.class).invoke(fontClass, fontObject);
		glyphCount = (Integer)fontClass.getMethod("getNumGlyphs", Object.class).invoke(fontClass, fontObject);
		List _widths = (List)fontClass.getMethod("getHWidths", Object.class, Integer.class, Integer.class).invoke(fontClass, fontObject, units_per_em, glyphCount);
		unicodeMap = (Map)fontClass.getMethod("getUnicodeCMapTable", Object.class).invoke(fontClass, fontObject);

		// Inverts the font's Unicode-to-glyph table; when several characters share a glyph, the
		// one iterated last is kept.
		Map<Integer, Character> glyphToUnicodeMap = new HashMap<Integer, Character>();
		for (char unicode : unicodeMap.keySet())
			glyphToUnicodeMap.put(unicodeMap.get(unicode), unicode);

		boolean cidToOnicode = false;
		CMap encoding_cmap = null;
		if (encoding.registry.equals("Adobe") && encoding.ordering.equals("Identity"))
			cidToOnicode = true;
		else
			encoding_cmap = CMapRegistry.getCMap(encoding.registry, encoding.ordering);

		CMap tounicode_cmap = null;
		if (pdffont != null)
			tounicode_cmap = FontFactory.create(pdffont.getFontObject()).getToUnicode();

		// Glyph 0 is added first under key 0, or under the first ToUnicode value for U+FFFD when a
		// ToUnicode CMap exists; the loop below may add another entry for glyph 0.
		GlyphEntry notdef = new GlyphEntry();
		notdef.unicode = 0;
		notdef.glyphId = 0;
		notdef.character = '\ufffd';
		notdef.width = (Integer)_widths.get(0);
		glyphs.add(notdef);

		char notdefUnicode = 0;
		if (tounicode_cmap != null) {
			char[] unicode = tounicode_cmap.lookup('\ufffd', false);
			notdef.unicode = unicode[0];
			notdefUnicode = unicode[0];
		}

		for (int i = 0; i < glyphCount; i++) {
			GlyphEntry ge = new GlyphEntry();
			ge.glyphId = i;
			ge.width = (Integer)_widths.get(i);

			// Glyphs with no Unicode mapping, or whose character is outside allowedChars, keep
			// their width but share the notdef key, so they never raise maxGlyph.
			if (!unicodeMap.containsValue(i)) {
				ge.character = '\ufffd';
				ge.unicode = notdefUnicode;
				glyphs.add(ge);
				continue;
			} else {
				ge.character = glyphToUnicodeMap.get(i);
				if (allowedChars != null && !allowedChars.contains(ge.character)) {
					ge.unicode = notdefUnicode;
					glyphs.add(ge);
					continue;
				}

				// With Identity ordering the key is the ToUnicode value of the character, or the
				// glyph index when there is no ToUnicode CMap; for example, glyph 37 with no
				// ToUnicode gets key 37.
				if (cidToOnicode) {
					if (tounicode_cmap != null)
						ge.unicode = tounicode_cmap.lookup(ge.character, false)[0];
					else
						ge.unicode = i;

					if (ge.unicode > maxGlyph)
						maxGlyph = ge.unicode;

					glyphs.add(ge);
					continue;
				}

				char[] _cid;

				{
					// When the encoding CMap cannot map the character, this glyph is left out
					// entirely. CIDs with no glyph in cmap are dropped, and each remaining CID
					// becomes its own entry with the same glyph and width.
					_cid = encoding_cmap.lookup(ge.character, true);
					if (_cid == null)
						continue;

					List<Character> _list = new LinkedList<Character>();
					for (int c = 0; c < _cid.length; c++)
						if (cmap.getGlyph(_cid[c]) != null)
							_list.add(_cid[c]);

					if (_list.size() > 1)
						if (DebugLog.isDebug())
							System.out.printf("  U+%04X -> %d CIDs   [%s]\n",
								(int)ge.character, _list.size(), cmap.getName());

					for (char cid : _list) {
						// each CID gets its own entry
						GlyphEntry cidEntry = new GlyphEntry();
						cidEntry.glyphId = ge.glyphId;
						cidEntry.character = ge.character;
						cidEntry.width = ge.width;
						cidEntry.unicode = cid;

						if (cidEntry.unicode > maxGlyph)
							maxGlyph = cidEntry.unicode;

						glyphs.add(cidEntry);
					}
				}
			}
		}
	}

	public int getMaxGlyph() {return maxGlyph;}

	public Set<Integer> getGlyphIds() {
		Set<Integer> glyph_ids = new HashSet<Integer>();
		for (GlyphEntry ge : glyphs)
			glyph_ids.add(ge.unicode);

		return glyph_ids;
	}

	/**
	 * Entries that share a key overwrite each other in list order, so the last one added decides
	 * the glyph for that key.
	 */
	public SortedMap<Integer, Integer> getUnicodeToGlyph() {
		SortedMap<Integer, Integer> uni_to_glyph = new TreeMap<Integer, Integer>();
		for (GlyphEntry ge : glyphs)
			uni_to_glyph.put(ge.unicode, ge.glyphId);

		return uni_to_glyph;
	}

	public int getAvgWidth() {return avgWidth;}
	public int getDefaultWidth() {return defaultWidth;}

	/**
	 * Emits widths in the PDF W array form: runs of single keys as "start [w1 w2 ...]" and spans
	 * of equal width as "first last w". As a side effect it sets avgWidth and defaultWidth, and
	 * duplicate keys keep the last width.
	 */
	public ContentStream buildWidthArray() {
		SortedMap<Integer, Integer> uwidths = new TreeMap<Integer, Integer>();
		for (GlyphEntry ge : glyphs)
			uwidths.put(ge.unicode, ge.width);

		// The average counts only positive widths: widths 500, 0 and 700 give 1200 / 2 = 600; when
		// no width is positive it stays -1.
		long t = 0;
		int c = 0;
		avgWidth = -1;

		List<GlyphRange> ranges = new LinkedList<GlyphRange>();
		for (int u : uwidths.keySet()) {
			int width = uwidths.get(u);
			GlyphRange gr = new GlyphRange();
			gr.start = u;
			gr.end = u;
			gr.width = width;
			ranges.add(gr);

			if (width > 0) {
				t += width;
				c++;
			}
		}

		if (c > 0)
			avgWidth = (int)(t / c);

		// Finds the most frequent nonzero width. On a tie, the width that first reached that count
		// wins, and it becomes the default only when it occurs at least four times; otherwise
		// defaultWidth is -1.
		int most_common_wdith_count = -1;
		int most_common_width = -1;
		Map<Integer, Integer> widths_count = new HashMap<Integer, Integer>();
		for (GlyphRange r : ranges) {
			int count = widths_count.containsKey(r.width) ? widths_count.get(r.width) + 1 : 1;
			widths_count.put(r.width, count);
			if (count > most_common_wdith_count && r.width != 0) {
				most_common_wdith_count = count;
				most_common_width = r.width;
			}
		}

		defaultWidth = -1;
		if (most_common_wdith_count > 3)
			defaultWidth = most_common_width;

		// Keys are visited in ascending order, so consecutive keys with equal width fold into one
		// span: 10, 11 and 12 at width 500 become 10-12.
		GlyphRange lr = null;
		List<GlyphRange> merged = new LinkedList<GlyphRange>();
		for (GlyphRange r : ranges) {
			if (lr == null) {lr = r; continue;}

			if (r.start == lr.end + 1 && r.width == lr.width) {
				lr.end = r.start;
				continue;
			}

			merged.add(lr);
			lr = r;
		}

		if (lr != null) {
			merged.add(lr);
			lr = null;
		}

		ContentStream uwidths_obj = new ContentStream();
		ContentStream uwidths_list = null;

		// start unicode value of the current list
		int start = 0;

		// Single keys are gathered into a list while each follows the previous one, and a span or
		// a gap flushes the list. For example, merged 10-12:500, 13:600, 14:700 and 20:500 yield
		// 10 12 500, 13 [600 700], 20 [500].
		for (GlyphRange r : merged) {
			boolean processed = false;
			if (uwidths_list != null) {
				int expected_start = start + (int)uwidths_list.size();
				if (r.start != r.end || r.start != expected_start) {
					uwidths_obj.add(new PdfInteger(start));
					uwidths_obj.add(uwidths_list);
					uwidths_list = null;
				} else {
					uwidths_list.add(new PdfInteger(r.width));
					processed = true;
				}
			}

			if (processed)
				continue;

			if (r.start == r.end) {
				start = r.start;
				uwidths_list = new ContentStream();
				uwidths_list.add(new PdfInteger(r.width));
				continue;
			}

			uwidths_obj.add(new PdfInteger(r.start));
			uwidths_obj.add(new PdfInteger(r.end));
			uwidths_obj.add(new PdfInteger(r.width));
		}

		if (uwidths_list != null) {
			uwidths_obj.add(new PdfInteger(start));
			uwidths_obj.add(uwidths_list);
			uwidths_list = null;
		}

		return uwidths_obj;
	}
}
