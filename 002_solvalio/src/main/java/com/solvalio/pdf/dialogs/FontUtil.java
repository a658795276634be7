/*
 * Small font helpers: a table mapping each of the standard 14 font names to a bundled Type 1
 * program on the class path, a check whether a font dictionary relies on one of those fonts with
 * nothing embedded, the AWT style bits for bold and italic, and console output used when timing
 * font work. The table is filled once in the static initialiser and read by both
 * openStandardFontStream and isPlainStd, so both accept exactly the same names.
 */
package com.solvalio.pdf.dialogs;

import java.awt.Font;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Font helpers: AWT style bits, the standard 14 fonts, and the timing and character lists the
 * font selection prints while debugging.
 */
public class FontUtil {

	/**
	 * The Type 1 programs bundled for the standard 14 fonts, by their lower-cased names.
	 */
	private static final Map<String, String> STANDARD_PROGRAMS = new HashMap<String, String>();

	static {
		// Keys are lower case, and callers lower-case with Locale.ENGLISH before the lookup, so
		// "Helvetica-Bold" and "HELVETICA-BOLD" both match.
		STANDARD_PROGRAMS.put("courier", "/fonts/qc.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("courier-bold", "/fonts/qcb.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("courier-oblique", "/fonts/qci.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("courier-boldoblique", "/fonts/qcbi.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("helvetica", "/fonts/qh.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("helvetica-bold", "/fonts/qhb.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("helvetica-oblique", "/fonts/qhi.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("helvetica-boldoblique", "/fonts/qhbi.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("times-roman", "/fonts/qt.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("times-bold", "/fonts/qtb.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("times-italic", "/fonts/qti.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("times-bolditalic", "/fonts/qtbi.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("symbol", "/fonts/qsy.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		STANDARD_PROGRAMS.put("zapfdingbats", "/fonts/qzd.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The bundled Type 1 program of one of the standard 14 fonts (any case), read from the
	 * class path; null for any other name or when the program is not on the class path.
	 */
	public static InputStream openStandardFontStream(String baseFontName) {
		// The name must be non-null; getResourceAsStream gives null when the program is missing
		// from the class path.
		String path = STANDARD_PROGRAMS.get(baseFontName.toLowerCase(Locale.ENGLISH));
		return path == null ? null : FontUtil.class.getResourceAsStream(path);
	}

	/**
	 * Whether the font dictionary is a plain standard 14 font: a Type 1 font whose BaseFont (less
	 * a subset prefix such as "ABCDEF+") is one of the 14, with no font program embedded (no
	 * FontDescriptor, or one without FontFile, FontFile2 or FontFile3).
	 */
	public static boolean isPlainStd(PdfDictionary fontDict) throws PDFException {
		// Subtype must be the name Type1; a missing Subtype, or one that is not a name, returns
		// false.
		if (!(fontDict.get("Subtype") instanceof PdfName) || !"Type1".equals(((PdfName) fontDict.get("Subtype")).getName())) //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		PdfObject baseFont = fontDict.get("BaseFont"); //$NON-NLS-1$
		if (!(baseFont instanceof PdfName))
			return false;
		String name = ((PdfName) baseFont).getName();
		int plus = name.indexOf('+');
		// Only a '+' at index 6 marks a subset tag: "ABCDEF+Helvetica" becomes "Helvetica", while
		// "AB+Helvetica" is kept whole and then fails the lookup.
		if (plus == 6)
			name = name.substring(plus + 1);
		if (!STANDARD_PROGRAMS.containsKey(name.toLowerCase(Locale.ENGLISH)))
			return false;
		PdfObject descriptor = fontDict.get("FontDescriptor"); //$NON-NLS-1$
		// A missing FontDescriptor, or one that is not a dictionary, counts as nothing embedded.
		if (!(descriptor instanceof PdfDictionary))
			return true;
		PdfDictionary fd = (PdfDictionary) descriptor;
		return fd.get("FontFile") == null && fd.get("FontFile2") == null && fd.get("FontFile3") == null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The AWT style of a font: Font.PLAIN, Font.BOLD, Font.ITALIC or both.
	 */
	public static int styleFlags(boolean bold, boolean italic) {
		// Font.PLAIN is 0, so or-ing it in changes nothing: bold and italic together give
		// Font.BOLD | Font.ITALIC.
		return (bold ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN);
	}

	/**
	 * Prints "what: N ms" when more than limit milliseconds have passed since startTime.
	 */
	public static void printElapsedIfOver(long startTime, String what, long limit) {
		// Strictly greater: with a limit of 100, exactly 100 ms elapsed prints nothing.
		long elapsed = System.currentTimeMillis() - startTime;
		if (elapsed > limit)
			System.out.println(what + ": " + elapsed + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Prints the characters of the code points, in the set's order, ending the line when asked.
	 */
	public static void printUnicodeChars(Set<Integer> codePoints, boolean endLine) {
		StringBuilder sb = new StringBuilder();
		// Iterates in the set's own order; appendCodePoint writes code points above U+FFFF as
		// surrogate pairs.
		for (Integer cp : codePoints)
			sb.appendCodePoint(cp.intValue());
		if (endLine)
			System.out.println(sb);
		else
			System.out.print(sb);
	}
}
