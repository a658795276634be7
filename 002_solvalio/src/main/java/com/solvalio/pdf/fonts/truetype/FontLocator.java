/*
 * Looks up installed fonts by name and style. The first call to getFonts walks a fixed list of
 * JRE, Unix, macOS, per-user and Windows font folders. It loads every readable .ttf, .otf and .ttc
 * face as a CmapSupport and keeps the list in a static field for the life of the process. Later
 * calls, and every find, reuse that list. find tries an exact family-and-style match first, then a
 * full or PostScript name.
 */
package com.solvalio.pdf.fonts.truetype;

import com.solvalio.pdf.font.local.FontFile;
import com.solvalio.pdf.font.opentype.CmapSupport;
import com.solvalio.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the font file of the file system that has a family in a style, as the font factory needs
 * it to embed a font a document only names. The font folders of the JRE, Linux, Windows and macOS
 * are searched once, their TrueType and OpenType files (.ttf, .otf, .ttc) read, and the fonts kept
 * for later searches.
 */
public class FontLocator {
	private static List<CmapSupport> fonts;

	/**
	 * The font of the family (its family name, or its full or PostScript name) in that style, or
	 * null when no font file has it. Names are compared ignoring case, spaces and hyphens.
	 */
	public static CmapSupport find(String family, boolean bold, boolean italic) {
		if (family == null)
			return null;
		String key = normalize(family);
		List<CmapSupport> all = getFonts();
		for (CmapSupport font : all) {
			// Both style flags must match, so a family with only a regular face gives no match
			// here when bold is asked for.
			if (key.equals(normalize(font.getFamilyName())) && font.isBold() == bold && font.isItalic() == italic)
				return font;
		}
		// a full or PostScript name names the style itself
		for (CmapSupport font : all) {
			if (key.equals(normalize(font.getFullName())) || key.equals(normalize(font.getPostScriptName())))
				return font;
		}
		return null;
	}

	public static synchronized List<CmapSupport> getFonts() {
		// Synchronized so that the scan runs once even if several threads ask at the same time;
		// later calls return the cached list.
		if (fonts == null) {
			List<CmapSupport> found = new ArrayList<CmapSupport>();
			for (File dir : fontDirectories())
				collect(dir, found, 0);
			fonts = found;
		}
		return fonts;
	}

	private static List<File> fontDirectories() {
		List<File> dirs = new ArrayList<File>();
		String home = System.getProperty("user.home"); //$NON-NLS-1$
		String windows = System.getenv("WINDIR"); //$NON-NLS-1$
		// Folders are searched in this order, so when two files give the same name, find returns
		// the one found first.
		dirs.add(new File(System.getProperty("java.home"), "lib/fonts")); //$NON-NLS-1$ //$NON-NLS-2$
		dirs.add(new File("/usr/share/fonts")); //$NON-NLS-1$
		dirs.add(new File("/usr/local/share/fonts")); //$NON-NLS-1$
		dirs.add(new File("/Library/Fonts")); //$NON-NLS-1$
		dirs.add(new File("/System/Library/Fonts")); //$NON-NLS-1$
		if (home != null) {
			dirs.add(new File(home, ".fonts")); //$NON-NLS-1$
			dirs.add(new File(home, ".local/share/fonts")); //$NON-NLS-1$
			dirs.add(new File(home, "Library/Fonts")); //$NON-NLS-1$
		}
		if (windows != null)
			dirs.add(new File(windows, "Fonts")); //$NON-NLS-1$
		return dirs;
	}

	private static void collect(File dir, List<CmapSupport> found, int depth) {
		File[] files = dir.listFiles();
		// The root folder has depth 0, so folders up to eight levels below it are searched; a
		// folder that cannot be listed gives null and is skipped.
		if (files == null || depth > 8)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file, found, depth + 1);
				continue;
			}
			String name = file.getName().toLowerCase(Locale.ENGLISH);
			if (!name.endsWith(".ttf") && !name.endsWith(".otf") && !name.endsWith(".ttc")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				continue;
			long faces = name.endsWith(".ttc") ? faceCount(file) : 1; //$NON-NLS-1$
			for (int i = 0; i < faces; i++) {
				// Collection faces are numbered from 0 upwards; a single-font file gets -1.
				CmapSupport font = new CmapSupport(file.getPath(), name.endsWith(".ttc") ? i : -1); //$NON-NLS-1$
				try {
					if (font.load())
						found.add(font);
				} catch (Exception e) {
					// a file that cannot be read is no font to offer
					DebugLog.log(e);
				}
			}
		}
	}

	private static long faceCount(File file) {
		try {
			return FontFile.countFonts(file.getPath());
		} catch (IOException e) {
			DebugLog.log(e);
			return 1;
		}
	}

	private static String normalize(String name) {
		// Removing spaces and hyphens and lower-casing turns both "Times New Roman" and
		// "Times-New-Roman" into "timesnewroman".
		return name == null ? "" : name.replace(" ", "").replace("-", "").toLowerCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
