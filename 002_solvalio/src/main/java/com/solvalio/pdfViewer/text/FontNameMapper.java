/*
 * Maps a Java font to one of the 14 standard font names through a static table from squeezed
 * family keys to style variants. map looks up the font's name first, then its English family name,
 * and picks the variant from the bold and italic flags.
 */
package com.solvalio.pdfViewer.text;

import java.awt.Font;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps a Java font to the one of the 14 standard PDF fonts that stands for it, so that text in it
 * can be written without embedding a program: the Helvetica, Times and Courier families (and
 * Java's logical SansSerif/Dialog, Serif and Monospaced/DialogInput fonts, and Arial, Times New
 * Roman and Courier New) in their bold and italic styles, Symbol and ZapfDingbats.
 */
public class FontNameMapper {
	/**
	 * Keys are lowercase with spaces and hyphens removed, as key() makes them. A value holds
	 * either four names, in plain, bold, italic and bold-italic order, or one name for a font
	 * without style variants.
	 */
	private static final Map<String, String[]> FAMILIES = new HashMap<String, String[]>();

	static {
		// plain, bold, italic, bold italic
		String[] helvetica = { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String[] times = { "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String[] courier = { "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String name : new String[] { "helvetica", "arial", "sansserif", "dialog" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			FAMILIES.put(name, helvetica);
		for (String name : new String[] { "times", "timesroman", "timesnewroman", "serif" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			FAMILIES.put(name, times);
		for (String name : new String[] { "courier", "couriernew", "monospaced", "dialoginput" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			FAMILIES.put(name, courier);
		FAMILIES.put("symbol", new String[] { "Symbol" }); //$NON-NLS-1$ //$NON-NLS-2$
		FAMILIES.put("zapfdingbats", new String[] { "ZapfDingbats" }); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The standard font name for the font's family and style, or null when the family has none.
	 */
	public static String map(Font font) {
		String[] names = FAMILIES.get(key(font.getName()));
		// the family of a font that is not installed is AWT's Dialog, which stands for nothing here
		String family = font.getFamily(Locale.ENGLISH);
		// A font name found directly is used even when it is "Dialog"; only the fallback to the
		// family name skips Dialog.
		if (names == null && !"dialog".equals(key(family))) //$NON-NLS-1$
			names = FAMILIES.get(key(family));
		if (names == null)
			return null;
		// Symbol and ZapfDingbats have a single entry, which is used whatever the style.
		if (names.length == 1)
			return names[0];
		// Bold adds 1 and italic adds 2, so a bold italic Arial gives index 3, which is
		// Helvetica-BoldOblique.
		return names[(font.isBold() ? 1 : 0) + (font.isItalic() ? 2 : 0)];
	}

	private static String key(String name) {
		// A null name stays null, and the map lookup simply misses it.
		return name == null ? null : name.replace(" ", "").replace("-", "").toLowerCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
