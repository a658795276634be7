/*
 * Maps glyph names to Unicode values through a table that is built once, on first use, from a
 * bundled glyph list and then from the ZapfDingbats encoding's names. getUnicode looks a name up
 * directly, then retries with a period suffix removed, and finally reads "uni" and "u" names as
 * hexadecimal. The map is filled under the class lock and is stored in the field only once it is
 * complete.
 */
package com.solvalio.pdfViewer.encoding;

import com.solvalio.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The Unicode values of glyph names: the Adobe Glyph List (glyphlist.txt beside this class), the
 * names of the ZapfDingbats glyphs, and the "uniXXXX" and "uXXXX" names.
 */
public class GlyphNameTable {
	/**
	 * Null until the first getTable call; after that it always holds the same finished map.
	 */
	private static Map<String, Integer> table;

	/**
	 * Synchronized so that two threads cannot build the map at once. If the resource is missing,
	 * the map holds only the dingbat names.
	 */
	private static synchronized Map<String, Integer> getTable() {
		if (table == null) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			InputStream in = GlyphNameTable.class.getResourceAsStream("glyphlist.txt"); //$NON-NLS-1$
			if (in != null) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII")); //$NON-NLS-1$
					String line;
					while ((line = reader.readLine()) != null) {
						// Each line has the form name;hex. Empty lines and lines starting with '#'
						// are skipped, and so is any line without a semicolon.
						if (line.length() == 0 || line.charAt(0) == '#')
							continue;
						int semi = line.indexOf(';');
						if (semi < 0)
							continue;
						String name = line.substring(0, semi);
						String value = line.substring(semi + 1).trim();
						// Only the first of several space-separated values is kept; for example
						// "x;0041 0301" stores 0x41.
						int space = value.indexOf(' ');
						if (space > 0)
							value = value.substring(0, space);
						// When a name appears twice, the first entry wins.
						if (!map.containsKey(name))
							map.put(name, Integer.valueOf(value, 16));
					}
					reader.close();
				} catch (IOException e) {
					DebugLog.log(e);
				}
			}
			// Dingbat names only add names that the list lacks. A null name marks a code that has
			// no glyph.
			FontEncoding dingbats = new ZapfDingbatsEncoding();
			String[] names = dingbats.getGlyphNames();
			char[] chars = dingbats.getTable();
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null && !map.containsKey(names[i]))
					map.put(names[i], Integer.valueOf(chars[i]));
			}
			// Assigned last, so a caller never sees a map that is only partly filled.
			table = map;
		}
		return table;
	}

	/**
	 * The Unicode value of a glyph name, or null for a name that stands for none. A suffix after a
	 * period ("a.sc") is dropped.
	 */
	public static Integer getUnicode(String name) {
		if (name == null)
			return null;
		Integer value = getTable().get(name);
		if (value != null)
			return value;
		// For example "a.sc" misses, so "a" is tried. A name that starts with a period (dot at 0)
		// is not stripped.
		int dot = name.indexOf('.');
		if (dot > 0)
			return getUnicode(name.substring(0, dot));
		try {
			// "uni" followed by four hex digits; for example uni0041 gives 0x41. Digits that are
			// not hex throw, are caught below, and give null.
			if (name.length() == 7 && name.startsWith("uni")) //$NON-NLS-1$
				return Integer.valueOf(name.substring(3), 16);
			// "u" followed by four to six hex digits; for example u1F600 parses, but it is above
			// 0xffff, so the result is null.
			if (name.length() >= 5 && name.length() <= 7 && name.charAt(0) == 'u') {
				int cp = Integer.parseInt(name.substring(1), 16);
				// only the Basic Multilingual Plane fits in the char tables
				return cp <= 0xffff ? Integer.valueOf(cp) : null;
			}
		} catch (NumberFormatException e) {
			// not a Unicode glyph name
		}
		return null;
	}
}
