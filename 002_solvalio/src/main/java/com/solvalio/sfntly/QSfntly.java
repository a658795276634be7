package com.solvalio.sfntly;

import com.b.b.b.b.b.g;
import com.b.b.b.b.b.q;
import com.b.b.b.b.b.r;
import com.b.b.b.c.b.b.f;
import com.b.b.b.c.b.b.h;
import com.b.b.b.c.b.b.m;
import com.b.b.b.c.b.b.s;
import com.b.b.b.c.b.b.t;
import com.b.b.b.c.b.c.b;
import com.b.b.b.c.b_2;
import com.b.b.b.c.c_2;
import com.b.b.b.c.d_2;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers over d_2 fonts. The factory is created lazily and shared by every load, save and
 * subset call.
 */
public class QSfntly {
    private static c_2 fontFactory;

    static {
        // Each key array has three slots, but only two are filled. Slot 2 stays null, and the
        // subset loops read a null key as "fall back to the key of cmap 0".
        h._f[] arrayOfcmapKey = new h._f[3];
        arrayOfcmapKey[0] = h._f.b(3, 0);
        arrayOfcmapKey[1] = h._f.b(3, 1);
        // Symbolic fonts try (3,0) first, then (3,1).
        symbolFirstCmapKeys = arrayOfcmapKey;

        arrayOfcmapKey = new h._f[3];
        arrayOfcmapKey[0] = h._f.b(3, 1);
        arrayOfcmapKey[1] = h._f.b(3, 0);
        // Non-symbolic fonts try (3,1) first, then (3,0).
        unicodeFirstCmapKeys = arrayOfcmapKey;
    }

    // Given a path to a font file, return a top level font
    static public d_2 loadFont(String filePath, Integer fontIndex, Boolean throwException) throws Exception {
        // The stream is closed only after the load returns normally. An exception other than
        // IndexOutOfBoundsException propagates without reaching the close below.
        FileInputStream fin = new FileInputStream(filePath);

        d_2 font = null;

        try {
            // IndexOutOfBoundsException from parsing is printed and swallowed, so the caller
            // receives null instead of an exception.
            font = loadFont(fin, fontIndex, throwException);
        } catch (IndexOutOfBoundsException e) {
            System.out.println("Error in font load:  " + filePath);
        }

        fin.close();

        return font;
    }

    // Give an input stream (raw TrueType data), return a top level font
    static public d_2 loadFont(InputStream fin, Integer fontIndex, Boolean throwException) throws Exception {
        // A file can yield several fonts, for example a collection.
        d_2[] fList = getFontFactory().d(fin);
        d_2 newFont = null;

        // With no fonts: throwException true returns null; false throws.
        if (fList.length == 0)
            if (throwException)
                return null;
            else
                throw new Exception("Could not load FilePath as TrueType font.");

        // An index of -1 selects the first font.
        if (fontIndex.intValue() == -1)
            newFont = fList[0];
        else {
            // An out-of-range index follows the same true-returns-null, false-throws rule as the
            // empty case. A negative index other than -1 is not checked here and fails on the
            // array access.
            if (fontIndex >= fList.length) {
                if (throwException)
                    return null;
                else
                    throw new Exception("FontIndex not found in loaded font.");
            }

            newFont = fList[fontIndex.intValue()];
        }

        return newFont;
    }

    // Load a TrueType font collection, return an array of top level fonts
    static public d_2[] loadFontColl(String filePath) throws Exception {
        // Unlike the single-font load, this method has no throwException flag.
        d_2[] fList = null;
        FileInputStream fin = new FileInputStream(filePath);

        fList = getFontFactory().d(fin);

        // An empty result returns null before the stream is closed.
        if (fList.length == 0)
            return null;

        fin.close();

        return fList;
    }

    // given a top level font, return an output stream (raw TrueType data).
    static public ByteArrayOutputStream saveFontToStream(Object tlFont) throws IOException {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        // The whole font is serialized into memory. The caller reads the bytes from the returned
        // buffer.
        ByteArrayOutputStream fout = new ByteArrayOutputStream();

        getFontFactory().b(tlf, fout);

        return fout;

    }

    /**
     * Lazy initialization with no synchronization. Two threads racing here may each build a
     * factory; the last write wins.
     */
    private static c_2 getFontFactory() {
        if (fontFactory == null)
            fontFactory = c_2.b();

        return fontFactory;
    }

    // Given a top level font, return a hash of characters in the unicode cmap.
    @SuppressWarnings("rawtypes")
    static public Map<Character, Integer> getUnicodeCMapTable(Object tlFont) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        // The lookup key is b_2.k. A missing table is reported as a missing 'cmap'.
        h cm = (h) tlf.b(b_2.k);

        if (cm == null)
            throw new Exception("Font doesn't contain 'cmap' table.");

        // try the Unicode tables in turn, then give up
        f cmapTable = cm.b(h._f.b);

        // The fallbacks run in a fixed order: first h._f.b, then Windows UCS-4, Windows Symbol,
        // and then the Unicode-platform encodings. The first hit wins, so reordering them changes
        // which mapping is reported.
        if (cmapTable == null)
            cmapTable = cm.b(h._f.b(d_2._c.Windows.b(), d_2._e.UnicodeUCS4.b()));

        if (cmapTable == null)
            cmapTable = cm.b(h._f.b(d_2._c.Windows.b(), d_2._e.Symbol.b()));

        if (cmapTable == null)
            cmapTable = cm.b(h._f.b(d_2._c.Unicode.b(), d_2._d.Unicode2_0_BMP.b()));

        if (cmapTable == null)
            cmapTable = cm.b(h._f.b(d_2._c.Unicode.b(), d_2._d.Unicode1_1.b()));

        if (cmapTable == null)
            cmapTable = cm.b(h._f.b(d_2._c.Unicode.b(), d_2._d.Unicode2_0.b()));

        if (cmapTable == null)
            cmapTable = cm.b(h._f.b(d_2._c.Unicode.b(), d_2._d.ISO10646.b()));

        if (cmapTable == null)
            throw new Exception("\tCould not find Unicode 'cmap' table in font.");

        Map<Character, Integer> charMap = new HashMap<Character, Integer>();

        // Iterates every code point in the chosen subtable.
        for (Integer c : cmapTable) {
            Integer gid = cmapTable.wc(c);

            // Glyph 0 entries are dropped, so only mapped characters appear.
            if (gid != 0)
                charMap.put(new Character((char) c.intValue()), gid);
        }

        return charMap;
    }

    // Subset a font given a set of standard options.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static public d_2 subsetFont(Object fontIn, Boolean keepHinting, Set<Character> charSet) throws IOException {
        // convert to a top level font
        d_2 tlf = (d_2) fontIn;
        // dstFont starts as the input font. If neither subsetting branch runs, the input font
        // itself is returned.
        d_2 dstFont = tlf;

        // get font factory
        c_2 factory = getFontFactory();

        // check if font is Symbolic (first byte of the OS/2 table's kc() array is 5)
        // Note - this could be better as a symbolic fonts argument

        // First step is to determine which cmap to use.
        // if Symbolic, try component (3, 0), then (3, 1)
        // otherwise try component (3, 1), then (3, 0)
        // if neither is found, use the first cmap of the font

        m os2 = (m) tlf.b(b_2.p);

        // A font counts as symbolic only when the first element of os2.kc() equals 5. A missing
        // table means non-symbolic.
        Boolean isSymbolic = false;
        if (os2 != null && os2.kc()[0] == 5)
            isSymbolic = true;

        // now lets find a reasonable symbols table to keep
        // first get a cmap locator
        h cm = (h) tlf.b(b_2.k);

        // Next, find an an appropriate cmap key, based on rules defined above.
        List<h._f> cmapSerif = new ArrayList<h._f>();

        // The first key found in the font is added and the loop stops. If neither of the two keys
        // exists, the loop reaches the null third slot, which adds cm.s(0)'s key. The list
        // therefore always holds exactly one key.
        if (isSymbolic) {
            for (int i = 0; i < symbolFirstCmapKeys.length; i++) {
                h._f key = symbolFirstCmapKeys[i];

                if (key == null)
                    cmapSerif.add(cm.s(0).pj());
                else {
                    int n = cm.c(key);

                    if (n >= 0) {
                        cmapSerif.add(key);
                        break;
                    }
                }
            }
        } else {
            // Same scan as the symbolic branch, with the preference order reversed.
            for (int i = 0; i < unicodeFirstCmapKeys.length; i++) {
                h._f key = unicodeFirstCmapKeys[i];

                if (key == null)
                    cmapSerif.add(cm.s(0).pj());
                else {
                    int n = cm.c(key);

                    if (n >= 0) {
                        cmapSerif.add(key);
                        break;
                    }
                }
            }
        }

        // verify that the fonts loca and glyf tables exist; only TrueType
        // curve fonts are subset.
        com.b.b.b.c.b.c.f glyf = (com.b.b.b.c.b.c.f) tlf.b(b_2.f);
        b loca = (b) tlf.b(b_2.l);

        if (glyf == null || loca == null) {
            System.out.println("subsetFont() - only works for TrueType curve fonts.");
            // This early exit skips both subsetting and hinting. The input font is returned as is.
            return dstFont;
        }

        if (charSet != null) {
            // do text-based subsetting
            // now build a subsetter and configure it
            r subsetter = new q(dstFont, factory);
            // The single chosen cmap key is passed along with the argument 1.
            subsetter.b(cmapSerif, 1);

            String s = "";
            // Builds the text whose glyphs are kept. Set iteration order decides character order,
            // and a null or empty set produces an empty string.
            for (Character z : charSet)
                s += z.charValue();

            String tx = s;
            // Glyph ids come from com.b.b.b.b.c.b.b applied to the font and this text.
            subsetter.b(com.b.b.b.b.c.b.b(dstFont, tx));

            // Table tags excluded from the subset. The list is duplicated in subsetWithOneCmap, so
            // keep the two in step.
            Set<Integer> tablesToRemove = new HashSet<Integer>();

            tablesToRemove.add(new Integer(b_2.o));
            tablesToRemove.add(new Integer(b_2.v));
            tablesToRemove.add(new Integer(b_2.x));
            tablesToRemove.add(new Integer(b_2.nb));
            tablesToRemove.add(new Integer(b_2.c));
            tablesToRemove.add(new Integer(b_2.m));
            tablesToRemove.add(new Integer(b_2.d));
            tablesToRemove.add(new Integer(b_2.gb));
            tablesToRemove.add(new Integer(b_2.hb));
            tablesToRemove.add(new Integer(b_2.w));
            tablesToRemove.add(new Integer(b_2.fb));
            tablesToRemove.add(new Integer(b_2.j));
            tablesToRemove.add(new Integer(b_2.ub));
            tablesToRemove.add(new Integer(b_2.n));
            tablesToRemove.add(new Integer(b_2.tb));
            // The tags 'mort' and 'morx' are built from their four ASCII bytes because b_2 has no
            // named constant for them.
            tablesToRemove.add(new Integer(b_2.b(new byte[] {(byte)'m', (byte)'o', (byte)'r', (byte)'t'})));
            tablesToRemove.add(new Integer(b_2.b(new byte[] {(byte)'m', (byte)'o', (byte)'r', (byte)'x'})));

            subsetter.b(tablesToRemove);

            // The result replaces dstFont, so the hinting step below works on the already-subset
            // font.
            dstFont = subsetter.e().d();
        }

        if (keepHinting) {
            // This runs after the text subset when both are requested, or on the original font
            // when charSet is null.
            r subsetter = new g(dstFont, factory);
            // Tags handed to g's b(Set) call. b_2.n, b_2.w, b_2.hb and b_2.nb also appear in the
            // removal list above.
            Set<Integer> tablesInclude = new HashSet<Integer>();

            // tables handed to the hinting subsetter
            tablesInclude.add(new Integer(b_2.e));
            tablesInclude.add(new Integer(b_2.ib));
            tablesInclude.add(new Integer(b_2.sb));
            tablesInclude.add(new Integer(b_2.n));
            tablesInclude.add(new Integer(b_2.w));
            tablesInclude.add(new Integer(b_2.hb));
            tablesInclude.add(new Integer(b_2.nb));

            subsetter.b(tablesInclude);

            // Each subsetter builds a new font; the input object is not the one returned.
            dstFont = subsetter.e().d();
        }

        return dstFont;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static public d_2 subsetWithOneCmap(Object fontIn, Integer firstCmapPlatform, Integer firstCmapEncoding) throws IOException {
        d_2 tlf = (d_2) fontIn;
        d_2 dstFont = tlf;
        c_2 factory = getFontFactory();

        // There is no null check before cm.ze(), so a font without this table fails here.
        h cm = (h) tlf.b(b_2.k);

        // Requires at least one cmap subtable, because index 0 is the final fallback.
        if (cm.ze() <= 0)
            throw new RuntimeException("font has no cmaps, can't use it");

        // First step is to determine which cmap to use.
        // first try component (3, 0)
        // then try the provided parameters
        // otherwise use component 0

        // Next, find an an appropriate cmap key, based on rules defined above.
        h._f key = h._f.b(3, 0);
        // A negative return from c() means the key is absent.
        int n = cm.c(key);
        if (n < 0) {
            // try more keys, provided values
            key = h._f.b(firstCmapPlatform, firstCmapEncoding);
            n = cm.c(key);

            // When neither key exists, n falls back to 0 and the key becomes that of cmap 0.
            if (n < 0) {
                n = 0;
                key = cm.s(0).pj();
            }
        }

        // Every code point and glyph of this subtable is kept.
        f aSelectedCMAP = cm.s(n);

        // verify that the fonts loca and glyf tables exist; only TrueType
        // curve fonts are subset.
        com.b.b.b.c.b.c.f glyf = (com.b.b.b.c.b.c.f) tlf.b(b_2.f);
        b loca = (b) tlf.b(b_2.l);

        if (glyf == null || loca == null) {
            System.out.println("subsetFont() - only works for TrueType curve fonts.");
            return dstFont;
        }

        // do text-based subsetting
        // now build a subsetter and configure it
        r subsetter = new com.b.b.b.b.b.b(dstFont, factory);
        // The subsetter is told about only the one selected key.
        subsetter.b(Collections.singletonList(key), 1);
        Set<Integer> aGIDSet = new HashSet<Integer>();
        StringBuilder sb = new StringBuilder();

        for (Integer aCP : aSelectedCMAP) {
            // Each code point is truncated to a char, the same 16-bit limit as in
            // getUnicodeCMapTable.
            sb.append((char)aCP.intValue());
            int aGI = aSelectedCMAP.wc(aCP);
            // Glyph 0 is also collected here, and the set removes duplicates.
            aGIDSet.add(new Integer(aGI));
        }

        // Glyph ids are looked up through the selected subtable, not through the font's default
        // mapping.
        List<Integer> glyphList = com.b.b.b.b.c.b.b(tlf, sb.toString(), aSelectedCMAP);

        // The sorted glyph set is built but not passed on; the subsetter receives glyphList.
        List<Integer> aSorted = new ArrayList(aGIDSet);
        Collections.sort(aSorted);

        subsetter.b(glyphList);

        Set<Integer> tablesToRemove = new HashSet<Integer>();

        tablesToRemove.add(new Integer(b_2.o));
        tablesToRemove.add(new Integer(b_2.v));
        tablesToRemove.add(new Integer(b_2.x));
        tablesToRemove.add(new Integer(b_2.nb));
        tablesToRemove.add(new Integer(b_2.c));
        tablesToRemove.add(new Integer(b_2.m));
        tablesToRemove.add(new Integer(b_2.d));
        tablesToRemove.add(new Integer(b_2.gb));
        tablesToRemove.add(new Integer(b_2.hb));
        tablesToRemove.add(new Integer(b_2.w));
        tablesToRemove.add(new Integer(b_2.fb));
        tablesToRemove.add(new Integer(b_2.j));
        tablesToRemove.add(new Integer(b_2.ub));
        tablesToRemove.add(new Integer(b_2.n));
        tablesToRemove.add(new Integer(b_2.tb));
        tablesToRemove.add(new Integer(b_2.b(new byte[] {(byte)'m', (byte)'o', (byte)'r', (byte)'t'})));
        tablesToRemove.add(new Integer(b_2.b(new byte[] {(byte)'m', (byte)'o', (byte)'r', (byte)'x'})));

        subsetter.b(tablesToRemove);

        // Hinting tables are not handled here.
        dstFont = subsetter.e().d();

        return dstFont;
    }

    // A font counts as an outline font here when it has a 'head' table.
    static public Boolean isOutlineFont(Object tlFont) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        com.b.b.b.c.b.b.i head  = (com.b.b.b.c.b.b.i)tlf.b(b_2.q);

        if (head == null)
            return false;

        return true;
    }

    // Return the number of glyphs in the font
    static public Integer getNumGlyphs(Object tlFont) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        // The glyph count comes from maxp.ce(). Callers pass it as maxp_NumGlyphs to getHWidths.
        t maxp = (t) tlf.b(b_2.i);

        if (maxp == null)
            throw new Exception("Font missing 'maxp' table");

        return maxp.ce();
    }

	// Boolean indicating if the font is italic
	static public Boolean isItalic(Object tlFont) {
  	  // convert to a top level font
		d_2 tlf = (d_2)tlFont;

		com.b.b.b.c.b.b.i head  = (com.b.b.b.c.b.b.i)tlf.b(b_2.q);

		// There is no null check, so a font without the b_2.q table fails here. The same applies
		// to isBold.
		return head.bb().contains(com.b.b.b.c.b.b.i._b.Italic);
	}

    // Boolean indicating if the font is bold.
    static public Boolean isBold(Object tlFont) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        com.b.b.b.c.b.b.i head  = (com.b.b.b.c.b.b.i)tlf.b(b_2.q);

        return head.bb().contains(com.b.b.b.c.b.b.i._b.Bold);
    }

    // Get font embed flags from the OS/2 table, 0 if the table is missing.
    static public Integer getEmbedFlags(Object tlFont) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        m os2 = (m) tlf.b(b_2.p);
        if (os2 != null)
            return os2.bc();

        // 0 stands for a missing table, which callers cannot tell apart from a stored value of 0.
        return 0;
    }

    private static h._f[] symbolFirstCmapKeys;
    private static h._f[] unicodeFirstCmapKeys;

    // map the default Java locale to a Windows language ID, so names
    // in the user's language can be preferred.
    static private int getLocaleLanguageId() {
        // The JVM default locale is read on every call, so a change to the default affects later
        // name lookups.
        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();

        if (lang.equals(Locale.ENGLISH.getLanguage())) {
            if (country.equals(Locale.US.getCountry()))
                return s._h.English_UnitedStates.b();

            if (country.equals(Locale.UK.getCountry()))
                return s._h.English_UnitedKingdom.b();

            if (country.equals(Locale.CANADA.getCountry()))
                return s._h.English_Canada.b();

            // Other English countries fall back to US English.
            return s._h.English_UnitedStates.b();
        }

        if (lang.equals(Locale.CHINESE.getLanguage())) {
            if (country.equals(Locale.CHINA.getCountry()))
                return s._h.Chinese_PeoplesRepublicOfChina.b();

            if (country.equals(Locale.TAIWAN.getCountry()))
                return s._h.Chinese_Taiwan.b();

            if (country.equals(Locale.PRC.getCountry()))
                return s._h.Chinese_PeoplesRepublicOfChina.b();

            // Chinese other than Taiwan maps to the People's Republic of China.
            return s._h.Chinese_PeoplesRepublicOfChina.b();
        }

        if (lang.equals(Locale.FRENCH.getLanguage())) {
            if (country.equals(Locale.CANADA.getCountry()))
                return s._h.French_Canada.b();

            if (country.equals(Locale.FRANCE.getCountry()))
                return s._h.French_France.b();

            // Switzerland has no Locale constant, so the country code is compared as a literal.
            if (country.equals("CH"))
                return s._h.French_Switzerland.b();

            return s._h.French_France.b();
        }

        if (lang.equals(Locale.GERMAN.getLanguage())) {
            if (country.equals(Locale.GERMANY.getCountry()))
                return s._h.German_Germany.b();

            if (country.equals("CH"))
                return s._h.German_Switzerland.b();

            return s._h.German_Germany.b();
        }

        if (lang.equals(Locale.ITALIAN.getLanguage())) {
            if (country.equals(Locale.ITALY.getCountry()))
                return s._h.Italian_Italy.b();

            if (country.equals("CH"))
                return s._h.Italian_Switzerland.b();

            return s._h.Italian_Italy.b();
        }

        if (lang.equals(Locale.JAPANESE.getLanguage()))
            return s._h.Japanese_Japan.b();

        if (lang.equals(Locale.KOREAN.getLanguage()))
            return s._h.Korean_Korea.b();

        // Unlisted languages fall back to US English. Names recorded only under some other
        // language ID are then found only through the first-match fallback.
        return s._h.English_UnitedStates.b();
    }

    // Full name, localized as possible and picking the first if not
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static public String getFullName(Object tlFont, Boolean throwException) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        // Despite its name, maxp holds the b_2.o table, reported as 'name' when missing.
        s maxp = (s) tlf.b(b_2.o);

        if (maxp == null)
            if (throwException.booleanValue())
                return null;
            else
                throw new Exception("Font doesn't have 'name' table.");

        // we're searching for full font name.  First check if our
        // localization has it.  Then check any other font name.  If
        // we fail, then return null.

        s._e desc = s._e.FullFontName;
        int aLang = getLocaleLanguageId();
        String retNameMissingLoc = null;
        String retNameHasLoc = null;

        // Two candidates are tracked: the first matching record of any language, and the first
        // whose language ID equals aLang.
        for (s._b aRec : maxp) { // over all name table entries
            s._e aRecD = s._e.c(aRec.b());

            if (aRecD == desc) {
                String aRetName = aRec.f();

                if (aRetName == null)
                    continue;

                if (retNameMissingLoc == null)
                    retNameMissingLoc = aRetName;

                if (retNameHasLoc == null)
                    if (aRec.h() == aLang)
                        retNameHasLoc = aRetName;
            }
        }

        // A match in the locale's language wins; otherwise the first record in table order is
        // used. Null means no such record was found.
        if (retNameHasLoc != null)
            return retNameHasLoc;

        if (retNameMissingLoc != null)
            return retNameMissingLoc;

        return null;
    }

    // Family name, localized as possible and picking the first if not
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static public String getFamilyName(Object tlFont, Boolean throwException) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        s maxp = (s) tlf.b(b_2.o);

        if (maxp == null)
            if (throwException.booleanValue())
                return null;
            else
                throw new Exception("Font doesn't have 'name' table.");

        // we're searching for family name, for the default locale
        // if that doesn't work, we pick any value.
        // If we can't find any such value, then we return null

        s._e desc = s._e.FontFamilyName;
        int aLang = getLocaleLanguageId();
        String retNameMissingLoc = null;
        String retNameHasLoc = null;

        // Same two-candidate scan as getFullName, for the family name.
        for (s._b aRec : maxp) { // over all name table entries
            s._e aRecD = s._e.c(aRec.b());

            if (aRecD == desc) {
                String aRetName = aRec.f();

                if (aRetName == null)
                    continue;

                if (retNameMissingLoc == null)
                    retNameMissingLoc = aRetName;

                if (retNameHasLoc == null)
                    if (aRec.h() == aLang)
                        retNameHasLoc = aRetName;
            }
        }

        if (retNameHasLoc != null) {
            return retNameHasLoc;
        }

        if (retNameMissingLoc != null) {
            return retNameMissingLoc;
        }

        return null;
    }

    // Postscript name, localized as possible and picking the first if not
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static public String getPSName(Object tlFont, Boolean throwException) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        s maxp = (s) tlf.b(b_2.o);

        if (maxp == null)
            if (throwException.booleanValue())
                return null;
            else
                throw new Exception("Font doesn't have 'name' table.");

        // we're searching for postscript name, for the default locale
        // if that doesn't work, we pick any value.
        // If we can't find any such value, then we return null

        s._e desc = s._e.PostscriptName;
        int aLang = getLocaleLanguageId();
        String retNameMissingLoc = null;
        String retNameHasLoc = null;

        // Same two-candidate scan, for the PostScript name.
        for (s._b aRec : maxp) { // over all name table entries
            s._e aRecD = s._e.c(aRec.b());

            if (aRecD == desc) {
                String aRetName = aRec.f();

                if (aRetName == null)
                    continue;

                if (retNameMissingLoc == null)
                    retNameMissingLoc = aRetName;

                if (retNameHasLoc == null)
                    if (aRec.h() == aLang)
                        retNameHasLoc = aRetName;
            }
        }

        if (retNameHasLoc != null) {
            return retNameHasLoc;
        }

        if (retNameMissingLoc != null) {
            return retNameMissingLoc;
        }

        return null;
    }

    // ** This routine returns the distinct full, family and PostScript
    // ** names, in name table order.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static public List<String> getNameList(Object tlFont, Boolean throwException) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        s maxp = (s) tlf.b(b_2.o);

        if (maxp == null)
            if (throwException.booleanValue())
                return null;
            else
                throw new Exception("Font doesn't have 'name' table.");

        List<String> retList = new ArrayList<String>();

        for (s._b aRec : maxp) { // over all name table entries
            s._e aRecD = s._e.c(aRec.b());

            // All three name kinds go into one list, in name table order.
            if (aRecD == s._e.FullFontName || aRecD == s._e.FontFamilyName || aRecD == s._e.PostscriptName) {
                String aRetName = aRec.f();

                if (aRetName == null)
                    continue;

                // contains() is a linear scan, so the whole loop is quadratic in the record count.
                // Equal strings from different languages or platforms appear once.
                if (!retList.contains(aRetName))
                    retList.add(aRetName);
            }
        }

        return retList;
    }

    // Get number of font units per EM.
    static public Integer getUnitsPerEm(Object tlFont) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        com.b.b.b.c.b.b.i head = (com.b.b.b.c.b.b.i) tlf.b(b_2.q);

        if (head == null)
            throw new Exception("Font missing 'head' table");

        return head.nb();
    }

    // bounding box for the font, rounded for portability
    static public Rectangle getFontBBox(Object tlFont) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        com.b.b.b.c.b.b.i head = (com.b.b.b.c.b.b.i) tlf.b(b_2.q);

        if (head == null)
            throw new Exception("Font missing 'head' table");

        // Coordinates are scaled to a 1000-unit em. For example, with 2048 units per em and an
        // xMin of -1024, x0 = round(1000 * -1024 / 2048) = -500.
        float scale = head.nb();

        int x0 = Math.round(1000 * head.jb() / scale);
        int y0 = Math.round(1000 * head.x() / scale);
        int x1 = Math.round(1000 * head.ab() / scale);
        int y1 = Math.round(1000 * head.gb() / scale);

        // Width and height are taken from the rounded corners, so rounding error does not add up.
        return new Rectangle(x0, y0, x1 - x0, y1 - y0);
    }

    // hhea Ascender, this differs from OS2 table lookup
    static public Integer getHheaAscender(Object tlFont, Integer head_emSize) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        com.b.b.b.c.b.b.r hhea = (com.b.b.b.c.b.b.r) tlf.b(b_2.lb);

        if (hhea == null)
            throw new Exception("Font missing 'hhea' table");

        // head_emSize comes from the caller, not from this font's head table. A value of 0 divides
        // a float by zero, giving Infinity or NaN, which Math.round turns into an extreme int or
        // 0.
        int scale = head_emSize;

        // For example, an ascender of 1854 with emSize 2048 gives round(905.27) = 905.
        return Math.round(1000.0F * hhea.sd()  / scale);
    }

    // hhea Descender, this differs from OS2 table lookup
    static public Integer getHheaDescender(Object tlFont, Integer head_emSize) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        com.b.b.b.c.b.b.r hhea = (com.b.b.b.c.b.b.r) tlf.b(b_2.lb);

        if (hhea == null)
            throw new Exception("Font missing 'hhea' table");

        int scale = head_emSize;

        return Math.round(1000.0F * hhea.nd()  / scale);
    }

    // hhea Line Gap, this differs from OS2 table lookup
    static public Integer getHheaLineGap(Object tlFont, Integer head_emSize) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        com.b.b.b.c.b.b.r hhea = (com.b.b.b.c.b.b.r) tlf.b(b_2.lb);

        if (hhea == null)
            throw new Exception("Font missing 'hhea' table");

        int scale = head_emSize;

        return Math.round(1000.0F * hhea.md() / scale);
    }

    // hhea maximum advance width, this differs from OS2 table lookup
    static public Integer getHheaMaxWidth(Object tlFont, Integer head_emSize) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        com.b.b.b.c.b.b.r hhea = (com.b.b.b.c.b.b.r) tlf.b(b_2.lb);

        if (hhea == null)
            throw new Exception("Font missing 'hhea' table");

        int scale = head_emSize;

        return Math.round(1000.0F * hhea.qd() / scale);
    }

    // Default Missing Width (glyph ID 0), rounded
    static public Integer getMissingWidth(Object tlFont, Integer head_emSize) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        // b_2.vb is reported as 'hmtx' when missing.
        com.b.b.b.c.b.b.q hmTable = (com.b.b.b.c.b.b.q) tlf.b(b_2.vb);

        if (hmTable == null)
            throw new Exception("Font missing 'hmtx' table");

        int scale = head_emSize;

        // This is the width of glyph 0, scaled to 1000 units like the metrics above.
        return Math.round(1000.0F * hmTable.f(0) / scale);
    }

    // Widths of all glyphs in font, rounded.  Return in array
    // from glyph indices 0 to max.
    static public ArrayList<Integer> getHWidths(Object tlFont, Integer head_emSize, Integer maxp_NumGlyphs) throws Exception {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        com.b.b.b.c.b.b.q hmTable = (com.b.b.b.c.b.b.q) tlf.b(b_2.vb);

        if (hmTable == null)
            throw new Exception("Font missing 'hmtx' table");

        int scale = head_emSize;
        // Entries run from glyph 0 to numGlyphs - 1. A count larger than the table supports is
        // passed straight to hmTable.i.
        int numGlyphs = maxp_NumGlyphs;
        ArrayList<Integer> hWidths = new ArrayList<Integer>();

        for (int i = 0; i < numGlyphs; i++) {
            int w = Math.round(1000.0F * hmTable.i(i) / scale);
            hWidths.add(new Integer(w));
        }

        return hWidths;
    }

    // return italic angle, if known.  (0.0 default)
    static public Double getItalicAngle(Object tlFont) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        double retAngle = 0.0;

        com.b.b.b.c.b.b.r hheaTable = (com.b.b.b.c.b.b.r)tlf.b(b_2.lb);

        // The hhea slope is used only when ud() is nonzero. That check keeps a zero second
        // argument out of atan2; a zero there falls through to the post table.
        if (hheaTable != null && hheaTable.ud() != 0) {  // first check hhea table
            // The angle is atan2(pd, ud) in radians, measured from the +X axis.
            double angle = Math.atan2((double)hheaTable.pd(), (double)hheaTable.ud());

            // angle is in radians from +X axis
            // convert to degrees exactly
            angle = Math.toDegrees(angle);
            // Subtracting 90 makes upright zero and a rightward lean negative. For example, pd 5
            // and ud 1 give 78.69 degrees, which becomes -11.31.
            angle -= 90;

            retAngle = angle;
        } else {  // no usable hhea slope, so check post table
            com.b.b.b.c.b.b.g postTable = (com.b.b.b.c.b.b.g) tlf.b(b_2.v);

            if (postTable != null) { // found it
                // A post angle of 0 leaves the default 0.0 in place.
                if (postTable.r() != 0) {
                    retAngle = postTable.r();
                }
            }
        }

        return retAngle;
    }

    // get Font Weight value, 0 if the OS/2 table is missing.
    static public Integer getFontWeight(Object tlFont) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        m os2 = (m) tlf.b(b_2.p);
        // A missing table gives 0, not a weight class.
        if (os2 == null)
            return 0;

        return os2.yb();
    }

    // Get OS2 table typoAscender
    static public Integer getOs2TypoAscender(Object tlFont, Integer head_emSize) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        m os2 = (m) tlf.b(b_2.p);

        // -1 means no table. A real negative metric, such as a typical descender, can also scale
        // to -1.
        if (os2 == null)
            return -1;

        int scale = head_emSize;

        return Math.round(1000.0F * os2.ub() / scale);
    }

    // Get OS2 table typoDescender
    static public Integer getOs2TypoDescender(Object tlFont, Integer head_emSize) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        m os2 = (m) tlf.b(b_2.p);

        if (os2 == null)
            return -1;

        int scale = head_emSize;

        return Math.round(1000.0F * os2.ed() / scale);
    }

    // Get OS2 table typoLineGap
    static public Integer getOs2TypoLineGap(Object tlFont, Integer head_emSize) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        m os2 = (m) tlf.b(b_2.p);

        if (os2 == null)
            return -1;

        int scale = head_emSize;

        return Math.round(1000.0F * os2.gd() / scale);
    }

    // Get OS2 table winAscent
    static public Integer getOs2WinAscent(Object tlFont, Integer head_emSize) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        m os2 = (m) tlf.b(b_2.p);

        if (os2 == null)
            return -1;

        int scale = head_emSize;

        return Math.round(1000.0F * os2.gc() / scale);
    }

    // Get OS2 table winDescent
    static public Integer getOs2WinDescent(Object tlFont, Integer head_emSize) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        m os2 = (m) tlf.b(b_2.p);

        if (os2 == null)
            return -1;

        int scale = head_emSize;

        return Math.round(1000.0F * os2.fc() / scale);
    }

    // Get OS2 table xHeight
    static public Integer getOs2XHeight(Object tlFont, Integer head_emSize) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        m os2 = (m) tlf.b(b_2.p);

        if (os2 == null)
            return -1;

        // Only tables whose hd() value is 2 or higher are read for xHeight; lower ones return -1.
        // The capHeight getter applies the same rule.
        if (os2.hd() < 2)
            return -1;

        int scale = head_emSize;

        return Math.round(1000.0F * os2.oc() / scale);
    }

    // Get OS2 table capHeight
    static public Integer getOs2CapHeight(Object tlFont, Integer head_emSize) {
        // convert to a top level font
        d_2 tlf = (d_2) tlFont;

        m os2 = (m) tlf.b(b_2.p);

        if (os2 == null)
            return -1;

        if (os2.hd() < 2)
            return -1;

        int scale = head_emSize;

        return Math.round(1000.0F * os2.xc() / scale);
    }
}
