/*
 * Maps single-byte font codes to Unicode chars through a table, and maps chars back to codes
 * through a reverse hash built on first use. A static name-keyed registry holds the built-in
 * encodings. It is created on the first call to register or forName, and register adds more
 * encodings to it. Lookups always mask codes with 0xff, so only table entries 0 to 255 are
 * reachable. Clone, setGlyph and the reverse cache work together: any change to the table drops
 * codeCache, so that codeOf, encode and splitRuns rebuild it.
 */
package com.solvalio.pdfViewer.encoding;

import com.solvalio.pdf.dialogs.ByteArrayBuilder;
import com.solvalio.pdfViewer.font.truetype.BaseFont;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FontEncoding implements Cloneable {
	/**
	 * Created lazily. An entry with the same name replaces the earlier one.
	 */
	private static Hashtable<String, FontEncoding> registry;
	private static int customCount = 0;
	private String name;
	private char[] table;
	private String[] glyphNames;
	/**
	 * Maps char to its first code. It is null until getReverseTable runs, and set back to null by
	 * setGlyph and clone.
	 */
	private Hashtable<Integer, Integer> codeCache;
	private boolean symbolic;

	private static void registerDefaults(){
		// The field is assigned before the register calls, so register sees a non-null registry
		// and does not recurse into this method again.
		registry = new Hashtable<String, FontEncoding> ();
		register(PdfDocEncoding.getInstance());
		register(StandardEncoding.getInstance());
		register(WinAnsiEncoding.getInstance());
		register(new MacRomanEncoding());
		register(new SymbolEncoding());
		register(new WingdingsEncoding());
		register(new MacExpertEncoding());
		register(new IdentityEncoding());
		register(new ZapfDingbatsEncoding());
		register(new WindowsSymbolEncoding());
	}

	public static void register (FontEncoding enc) {
		if (registry == null) {
			registerDefaults ();
		}
		registry.put (enc.name, enc);
	}

	public static FontEncoding forName (String encId) {
		if (registry == null) {
			registerDefaults ();
		}

		return registry.get (encId);
	}

	protected FontEncoding (char[] table, String[] glyphNames, String name) {
		this.table = table;
		this.glyphNames = glyphNames;
		this.name = name;
	}

	public FontEncoding (char[] table) {
		this.table = table;
		// Each table-only encoding gets a new name from a counter shared by all instances:
		// custom0, custom1, and so on.
		name = "custom" + (customCount ++);
		glyphNames = null;
	}

	public FontEncoding (Vector<String> names, BaseFont font) {
		name = "custom" + (customCount ++);

		table = new char[names.size ()];
		// For each code, a null name gives U+FFFD, and a name known to GlyphNameTable gives its
		// Unicode value. Any other name uses the font's code for that glyph. If the font returns
		// -1 or throws IOException, the entry keeps the char value 0.
		for (int i = table.length; i-- > 0; ) {
			if (names.elementAt (i) == null) {
				table[i] = 0xfffd;
			} else {
				String name = names.elementAt (i);
				Integer val = GlyphNameTable.getUnicode (name);
				if (val != null) {
					table[i] = (char) val.intValue ();
				} else {
					try {
						int cc = font.getCodeForGlyph (name);
						if (cc != -1)
							table[i] = (char) cc;
					} catch (IOException e) {}
				}
			}
		}
	}

	public Object clone () {
		try {
			FontEncoding c = (FontEncoding) super.clone ();
			if (table != null) {
				// The arrays are copied so that setGlyph on the clone leaves this encoding's table
				// unchanged.
				c.table = new char[table.length];
				System.arraycopy (table, 0, c.table, 0, table.length);
			}
			if (glyphNames != null) {
				c.glyphNames = new String[glyphNames.length];
				System.arraycopy (glyphNames, 0, c.glyphNames, 0, glyphNames.length);
			}
			// The clone must not share this Hashtable, so it rebuilds its own reverse map.
			c.codeCache = null;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError ();
		}
	}

	public void setName (String name) {
		this.name = name;
	}

	/**
	 * Returns the name of this encoding.
	 */
	public String getName () {
		return name;
	}

	public void setSymbolic (boolean b) {
		symbolic = b;
	}

	public boolean isSymbolic () {
		return symbolic;
	}

	public char[] getTable () {
		return table;
	}

	public String[] getGlyphNames () {
		return glyphNames;
	}

	public void setGlyph (int code, char chValue, String glyphName) {
		// Codes outside 0 to 255 are silently ignored.
		if (code > 0xff || code < 0) {
			return;
		}
		table[code] = chValue;
		if (glyphNames == null) {
			// The glyph name array is created on first use, with the same length as the table.
			glyphNames = new String[table.length];
		}
		glyphNames[code] = glyphName;
		// Drops the reverse map so that codeOf and encode see the new char.
		codeCache = null;
	}

	public char mapByte (byte b) {
		// Masking turns a signed byte into its unsigned code; for example, (byte)0xE9, which is
		// -23, indexes entry 233.
		return table[b & 0xff];
	}

	public char[] mapChars (char[] c) {
		char[] v = new char[c.length];
		for (int ix = 0; ix < c.length; ++ix) {
			// Only the low 8 bits of each char are used; for example, U+0141 indexes entry 0x41.
			v[ix] = table[c[ix] & 0xff];
		}
		return v;
	}

	public char[] mapBytes (byte[] b) {
		char[] c = new char[b.length];
		for (int ix = 0; ix < b.length; ++ix) {
			c[ix] = table[b[ix] & 0xff];
		}
		return c;
	}

	/**
	 * Returns -1 for chars that no code maps to.
	 */
	public int codeOf (char c) {
		Integer ix = getReverseTable ().get (new Integer (c));
		if (ix == null) {
			return -1;
		}
		return ix;
	}

	public byte[] encode (String s, boolean fallback) {
		Hashtable<Integer, Integer> reverse = getReverseTable ();

		byte[] b = new byte[s.length ()];
		for (int ix = 0; ix < b.length; ++ ix) {
			Integer c = reverse.get (new Integer (s.charAt (ix)));
			if (c != null) {
				b[ix] = (byte)c.intValue ();
			} else {
				// With fallback true, the first unmappable char makes the whole result null.
				// Otherwise that char becomes a space byte. For example, "a?" where only 'a' maps
				// gives {code of 'a', 0x20}.
				if (fallback) {
					return null;
				} else {
					b[ix] = ' ';
				}
			}
		}
		return b;
	}

	public Vector<EncodedRun> splitRuns (String s) {
		// Returns null for a null or empty string, not an empty list.
		if (s == null || s.length () == 0) {
			return null;
		}

		Hashtable<Integer, Integer> reverse = getReverseTable ();
		Vector<EncodedRun> v = new Vector<EncodedRun> ();

		ByteArrayBuilder lra = new ByteArrayBuilder (128);
		Integer c = reverse.get (new Integer (s.charAt (0)));
		int type = c == null ? EncodedRun.KIND_SPECIAL : EncodedRun.KIND_NORMAL;
		lra.append (c == null ?
				(byte)s.charAt (0) :
					(byte)c.intValue ());
		for (int ix = 1; ix < s.length (); ++ ix) {
			c = reverse.get (new Integer (s.charAt (ix)));
			if (c == null) {
				if (type == EncodedRun.KIND_NORMAL) {
					// The current run is closed each time mappability changes, and a new run
					// starts with the current char.
					v.add (new EncodedRun(lra.toByteArray (), type));
					lra.reset ();

					lra.append ((byte)s.charAt (ix));
					type = EncodedRun.KIND_SPECIAL;
				} else {
					lra.append ((byte)s.charAt (ix));
				}
			} else if (type == EncodedRun.KIND_SPECIAL) {
				v.add (new EncodedRun (lra.toByteArray (), type));
				lra.reset ();

				lra.append ((byte)c.intValue ());
				type = EncodedRun.KIND_NORMAL;
			} else {
				lra.append ((byte)c.intValue ());
			}
		}
		// The run still open when the loop ends is added here, so the result is never empty.
		v.add(new EncodedRun(lra.toByteArray(), type));
		return v;
	}

	protected Hashtable<Integer, Integer> getReverseTable () {
		if (codeCache == null) {
			codeCache = new Hashtable<Integer, Integer> ();
			for (int ix = 0; ix < table.length; ++ ix) {
				// Only add the *first* unicode value
				if (codeCache.get (new Integer (table[ix])) == null) {
					codeCache.put (new Integer (table[ix]), new Integer (ix));
				}
			}
		}
		return codeCache;
	}

	/**
	 * Unlike the reverse table, this keeps every code for each char, in ascending order.
	 */
	public Map<Character, List<Integer>> getCharIndexMap () {
		Map<Character, List<Integer>> map = new HashMap<Character, List<Integer>> ();
		for (int ix = 0; ix < table.length; ++ ix) {
			Character c = new Character (table[ix]);
			List<Integer> l = map.get (c);
			if (l == null) {
				l = new ArrayList<Integer> ();
				map.put (c, l);
			}
			l.add (new Integer (ix));
		}
		return map;
	}
}
