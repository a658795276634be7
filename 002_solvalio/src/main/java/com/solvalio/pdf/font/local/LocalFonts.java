/*
 * Finds font files on disk, reads them into FontFile entries and answers lookups by name and
 * style. It keeps three pools in static fields and fills each lazily on first use: system fonts
 * from platform folders, local fonts from the directories given to setLocalFontDirs, and bundled
 * fonts from the directory given to setBundledDir. Each setter clears the matching cache so the
 * next call rescans. A pool is built by collecting directories, scanning them for TrueType and
 * OpenType files and collections, and dropping entries whose name and style repeat. getAllFonts
 * merges the pools with local fonts first, findFont searches them in local, system, bundled order,
 * and getFontFamilies groups the merged list by family name.
 */
package com.solvalio.pdf.font.local;

import com.solvalio.pdf.LocalFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.FontUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.font.FontRef;
import com.solvalio.util.DebugLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalFonts {	
	private static List<String> systemFontDirs;		// directories to be searched for system fonts
	private static List<String> customFontDirs;		// directories to be searched for 'local' fonts

	/**
	 * These are bit flags for getFonts and listFamilyNames; ALL_FLAGS is 1|2|4, so it selects
	 * every pool.
	 */
	public final static int SYSTEM_FLAG = 1;
	public final static int LOCAL_FLAG = 2;
	public final static int BUNDLED_FLAG = 4;
	public final static int ALL_FLAGS = 7;

	private static List<FontFile> systemFonts;		// system fonts
	private static List<FontFile> localFonts;		// fonts from the custom local directories
	private static List<FontFile> bundledFonts;		// application bundled fonts

	/**
	 * When this is empty, listBundledDirs returns no directories.
	 */
	private static String bundledDir = "";
	
	/**
	 * Holds the cached result of getFontFamilies; null means the map is rebuilt on the next call.
	 */
	private static Map<String, FontFamily> familyMap = null; 
	
	public static void setBundledDir(String bDir) {
		// Clearing the cache makes the next getBundledFonts rescan the new directory, and a null
		// argument is stored as the empty string.
		bundledFonts = null;
		bundledDir = (bDir != null) ? bDir : "";
	}
	
	private static List<FontFile> loadSystemFonts() throws PDFException {
		// The scan runs once; after that the cached list is returned even when it is empty, so
		// fonts added later are not picked up.
		if (systemFonts == null) {
			List<String> dirs = getSystemFontDirs();	
			if (dirs != null && !dirs.isEmpty()) {
				systemFonts = buildFontList(dirs, false);
				if (systemFonts.isEmpty())
					DebugLog.log("LocalFonts: Warning, no system fonts found.");
			}
			else {
				DebugLog.log("LocalFonts: Warning, no system font directories found.");
				// An empty list rather than null marks the scan as done, so later calls do not
				// retry it.
				systemFonts = Collections.emptyList();
			}
		}

		return systemFonts;
	}

	private static List<FontFile> loadLocalFonts() throws PDFException {
		if (localFonts == null) {
			List<String> dirsToProcess = new ArrayList<String>();
	
			if (customFontDirs != null) {
				// A single visited set is shared across all custom roots, so a folder reached from
				// two roots, or a root nested inside another, is listed once.
				Set<String> visited = new HashSet<String>();
				for (String dir : customFontDirs)
					collectDirectoriesVisited(new File(dir), dirsToProcess, visited);
			}
			
			// With bReportErrors true, the verbose "no font directories" message is not printed
			// when no custom directories exist.
			localFonts = buildFontList(dirsToProcess, true);
		}
		
		return localFonts;
	}
	
	public static List<FontFile> getBundledFonts() throws PDFException {		
		if (bundledFonts == null) { 
			DebugLog.log("Getting Acme bundled fonts...");		
			
			List<String> dirs = listBundledDirs();
			
			if (dirs != null && !dirs.isEmpty()) {
				bundledFonts = buildFontList(dirs, false);
				if (bundledFonts.isEmpty())
					DebugLog.log("LocalFonts: Info, no Acme application bundled fonts found.");
				else {
					DebugLog.log("LocalFonts: Info, returning " + bundledFonts.size() + " bundled fonts.");
				}
					
			}
			else {
				DebugLog.log("LocalFonts: Info, no Acme application bundled font directories found.");
				bundledFonts = Collections.emptyList();
			}
		}

		return bundledFonts;
	}

	private static List<String> listBundledDirs() {
		List<String> dirs = new ArrayList<String>();
		
		// Collects the bundled directory and every subdirectory below it.
		if (bundledDir != null && !bundledDir.isEmpty())
			collectDirectories(new File(bundledDir), dirs);
		else 
			DebugLog.log("No directory set for Acme bundled fonts.");

		return dirs;
	}

	
	private LocalFonts() {		
	}
	
	private static List<String> getSystemFontDirs() {
		if (systemFontDirs == null)
			initSystemFontDirs();

		return systemFontDirs;
	}
	
	private static synchronized void initSystemFontDirs() {
		systemFontDirs = new LinkedList<String>();
		// go ahead and set up the font directories to be searched for system fonts
		String localFontsDir = JavaVersion.getProperty("solvalio.debug.localFonts");

		// When the debug property names an existing directory, that directory and its
		// subdirectories are the only system font folders; otherwise the platform defaults below
		// are used.
		if(localFontsDir != null && !localFontsDir.isEmpty()) {
			collectDirectories(new File(localFontsDir), systemFontDirs);
			if (systemFontDirs.size() > 0)
				return;
		}

		if(JavaVersion.isWindows()) {
			String windir = System.getenv("WINDIR");

			// Windows folders are added without checking that they exist, and buildFontList skips
			// any folder whose listing is null.
			File f = new File(windir, "fonts");
			systemFontDirs.add(f.getAbsolutePath());

			// then check the user directory (maybe they installed a font just for them)
			String userhome = System.getProperty("user.home");
			systemFontDirs.add(userhome + "/APPDATA/LOCAL/MICROSOFT/WINDOWS/FONTS");
		} else if(JavaVersion.isMac()) {
			// These Mac folders are added as they are, without their subfolders, and buildFontList
			// replaces the leading ~ with the user's home directory.
			systemFontDirs.add("~/Library/Fonts/");
			systemFontDirs.add("/Library/Fonts/");
			systemFontDirs.add("/Network/Library/Fonts/");
			systemFontDirs.add("/System/Library/Fonts/");
			systemFontDirs.add("/System Folder/Fonts/");
			collectDirectories(new File("/Library/Application Support/Apple/Fonts/"), systemFontDirs);
		} else if (JavaVersion.isUnix() || JavaVersion.isLinux()) {
			String userhome = System.getProperty("user.home");
			// Each root is walked recursively, and a missing root adds nothing because
			// collectDirectoriesVisited returns early on anything that is not a directory.
			collectDirectories(new File(userhome, "/.local/share/fonts"), systemFontDirs);
			collectDirectories(new File(userhome, "/.fonts"), systemFontDirs);
			collectDirectories(new File("/usr/share/fonts"), systemFontDirs);
			collectDirectories(new File("/usr/local/share/fonts"), systemFontDirs);
			collectDirectories(new File("/usr/share/X11/fonts/TTF"), systemFontDirs);
		} else {
			String userhome = System.getProperty("user.home");
			collectDirectories(new File(userhome, ".local/share/fonts"), systemFontDirs);
			collectDirectories(new File(userhome, "/.fonts"), systemFontDirs);
			collectDirectories(new File("/usr/share/fonts"), systemFontDirs);
			collectDirectories(new File("/usr/local/share/fonts"), systemFontDirs);
			collectDirectories(new File("/usr/share/X11/fonts/TTF"), systemFontDirs);
		}
		
	}

	static void collectDirectories(File dir, List<String> dirs) {		
		collectDirectoriesVisited(dir, dirs, new HashSet<String>());
	}
	
	private static void collectDirectoriesVisited(File dir, List<String> dirs, Set<String> visited) {
		// Plain files and missing paths stop here, so callers can pass any File.
		if (!dir.isDirectory())
			return;
		
		// The walk is depth-first: a directory is recorded before its children, keyed by its
		// absolute path in visited.
		String path = dir.getAbsolutePath();
		
		// Skip directories already visited.
		if (visited.contains(path))
			return;
		
		dirs.add(path);
		visited.add(path);
		
		File[] files = dir.listFiles();
		// listFiles returns null on an I/O error; the directory itself stays in the list, but its
		// children are not walked.
		if (files == null)
			return;
		
		for (File file : files)
			collectDirectoriesVisited(file, dirs, visited);
	}
	
	private static void addFontsIfAbsent(List<FontFile> master, List<FontFile> newBatch) {
		for (FontFile ff : newBatch) {
			// The key is the PostScript name, else the full name, else the family name; a font
			// with none of these is reported and skipped.
			String family = ff.getPSName();
			if (family == null || family.isEmpty())
				family = ff.getFullName();
			if (family == null || family.isEmpty())
				family = ff.getFamilyName();

			if (family == null || family.isEmpty()) {
				System.out.printf("WARNING - no name found in font file: %s\n", ff.fontFilePath());
				continue;
			}

			// A font is added only if it has a Unicode map and no font already in master has the
			// key among its names with the same bold and italic flags. Earlier entries therefore
			// win: a regular local font hides a regular system font of the same name.
			if (ff.hasUnicodeMap() && findFontMatch(master, family, ff.isBold(), ff.isItalic(), true) == null)
				master.add(ff);
		}
	}

	private synchronized static List<FontFile> buildFontList(List<String> lstDirs, boolean bReportErrors) throws PDFException {
		List<FontFile> dstFonts = new LinkedList<FontFile>();

		if(lstDirs != null && lstDirs.size() != 0) {			
			long startTime = System.currentTimeMillis();
			
			for(String fontdirpath : lstDirs) {
				fontdirpath = fontdirpath.replaceFirst("^~", System.getProperty("user.home"));
				File dirFile = new File(fontdirpath);
				// Directories pass this filter but match none of the extension tests below, so
				// they add no fonts; subfolders are scanned only because callers list them in
				// lstDirs.
				File[] fontFiles = dirFile.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						if(file.isDirectory())
							return true;

						String lcpath = file.getName().toLowerCase();
						if(lcpath.endsWith(".ttf") || lcpath.endsWith(".otf")|| lcpath.endsWith(".ttc") ||
							lcpath.endsWith(".otc"))
							return true;

						return false;
					}
				});
				if(fontFiles != null) {
					for(int i=0; i<fontFiles.length; i++) {
						try {
							String absFilePath = fontFiles[i].getAbsolutePath();
							if (absFilePath.toLowerCase().endsWith(".ttf") || absFilePath.toLowerCase().endsWith(".otf")) {
								// Index -1 marks a single-font file, and an entry that fails
								// isValid is reported and dropped.
								FontFile lf = new FontFile(absFilePath, -1);
								if(lf.isValid()){
									dstFonts.add(lf);
								}
								else {
									System.out.println("Error opening font file:  " + absFilePath);
								}
							}
							else if (absFilePath.toLowerCase().endsWith(".ttc") || absFilePath.toLowerCase().endsWith(".otc")) {
								// A collection holds several faces, and each is read as its own
								// FontFile at index 0 to count-1.
								long count = FontFile.countFonts(absFilePath);
								
								for(int entry=0; (entry < count); ++entry) {
									FontFile lf = new FontFile(absFilePath, entry);
									
									if(lf.isValid())
										dstFonts.add(lf);
									else {
										System.out.printf("Error reading font collection:  idx[%d], %s\n", entry, absFilePath);
									}
								}
							}
							else if(absFilePath.toLowerCase().endsWith(".dfont")) {
								// Macintosh font resource file (.dfont)  - unsupported
								System.out.println("Macintosh font resource file (.dfont) - unsupported:  " + absFilePath);
							}
						}
						catch(Exception e) {
							// A file that throws is printed and skipped, so one bad file does not
							// stop the scan.
							e.printStackTrace();
						}
					}

					// only unique entries are kept, based on the PostScript name
					List<FontFile> lstNewFonts = new ArrayList<FontFile>();
					// Deduplication runs after each directory over everything gathered so far, so
					// fonts kept from earlier folders come first and win ties against later ones.
					addFontsIfAbsent(lstNewFonts, dstFonts);
					dstFonts = lstNewFonts;
				}
			}
			
			
			if (DebugLog.isDebugEnabled())
				FontUtil.printElapsedIfOver(startTime, "LocalFonts.buildFontList()", 100);

			if (DebugLog.isDebugEnabled()) {
				System.out.printf("    %,d local fonts\n", dstFonts.size());
				System.out.printf("    %,d Unicode char mappings\n", FontFile.getCharMappingCount());
			}
			
			if(dstFonts.size() == 0 && DebugLog.isDebugEnabled())
				System.out.println("LocalFonts.buildFontList():  0 fonts found");
		}
		else {
			// Reached only when lstDirs is null or empty, so dstFonts is always empty here.
			if(dstFonts.size() == 0 && !bReportErrors && DebugLog.isVerbose())
				System.out.println("LocalFonts.buildFontList():  No font directories (0 fonts found)");
		}

		return dstFonts;
	}

	private static FontFile findFontInList(List<FontFile> lstFonts, String psname, boolean bbold, boolean bitalic) {
		return findFontMatch(lstFonts, psname, bbold, bitalic, false);
	}

	private static FontFile findFontMatch(List<FontFile> lstFonts, String psname, boolean bbold, boolean bitalic,
			boolean bStrict) {
		// first preference is a font that matches name, italic and bold
		for (FontFile f : lstFonts) {
			// The first pass needs the name plus matching bold and italic flags, and with bStrict
			// set only this pass runs.
			if (f.hasUnicodeMap() && bitalic == f.isItalic() && bbold == f.isBold() && f.getNames().contains(psname))
				return f;
		}

		if (bStrict)
			return null;

		// second choice is font that matches name and either italic or bold status
		for (FontFile f : lstFonts) {
			if (!f.hasUnicodeMap() || !f.getNames().contains(psname))
				continue;

			// The second pass takes the first name match that agrees on either bold or italic. For
			// a bold, non-italic request, both a bold italic face and a regular face qualify, and
			// list order decides between them.
			if (bbold == f.isBold())
				return f;

			if (bitalic == f.isItalic())
				return f;
		}

		// final preference is the first font that matches the name, regardless of style
		for (FontFile f : lstFonts)
			if (f.hasUnicodeMap() && f.getNames().contains(psname))
				return f;

		// Null means no font carries the name at all. The pass just above takes any style and is
		// reached only when every name match differs in both bold and italic.
		return null;
	}
	
	/**
	 * Sets the directories searched for local fonts
	 */
	public static void setLocalFontDirs(List<String> fontDirs) {
		customFontDirs = fontDirs;
		// Both caches built from the old directories are dropped so that the next lookup rescans.
		localFonts = null;
		familyMap = null;
	}
	
	public static List<String> getLocalFontDirs() {
		return customFontDirs;
	}
	
	public static Map<String, FontFamily> getFontFamilies() {
		if (familyMap == null) {
			familyMap = new HashMap<String, FontFamily>();
			try {
				// Fonts without a Unicode map, and symbol fonts, are left out of the families.
				List<LocalFont> systemFonts = LocalFonts.getAllFonts();
				for (LocalFont localFont : systemFonts) {
					// getAllFonts builds its list from FontFile entries, so this cast holds.
					FontFile fontFile = (FontFile)localFont;
					if (fontFile.hasUnicodeMap() && !fontFile.isSymbol()) {
						FontFamily fontFamily = familyMap.get(fontFile.getFamilyName());
						if (fontFamily == null) {
							fontFamily = new FontFamily(fontFile.getFamilyName());
							familyMap.put(fontFile.getFamilyName(), fontFamily);
						}
						// The style key combines the bold and italic flags through
						// FontUtil.styleFlags.
						fontFamily.addFont(FontUtil.styleFlags(fontFile.isBold(), fontFile.isItalic()), new FontRef(fontFile));
					}
				}
			} catch (PDFException e) {
				// On failure the partly filled map stays cached and is returned as it is.
				e.printStackTrace();
			}
		}
		return familyMap;
	}

	public static synchronized List<LocalFont> getAllFonts() throws PDFException {
		List<FontFile> fonts =  new ArrayList<FontFile>();
		// Local fonts go in first and unfiltered, so on a name and style clash they hide system
		// fonts, and system fonts in turn hide bundled ones.
		fonts.addAll(loadLocalFonts());
		addFontsIfAbsent(fonts, loadSystemFonts());
		addFontsIfAbsent(fonts, getBundledFonts());
		return new ArrayList<LocalFont>(fonts);
	}

	public static synchronized FontFile findFont(String postscriptName, boolean bbold, boolean bitalic) throws PDFException {
		// getFonts does not remove duplicates across pools, but each match pass stops at the first
		// hit in local, system, bundled order.
		return findFontInList(getFonts(ALL_FLAGS), postscriptName, bbold, bitalic);
	}
	
	public static List<String> getFamilyNames() {
		Set<String> familySet = new HashSet<String>();
		try {
			for (LocalFont font : getAllFonts())
				familySet.add(font.getFamilyName());
			
			List<String> families = new ArrayList<String>(familySet);
			// A null comparator sorts the names in natural String order.
			families.sort(null);
			return families;
		} catch (PDFException e) {DebugLog.log(new RuntimeException(e));}
		return Collections.emptyList();
	}
	
	public static List<String> getBundledFamilyNames() {
		Set<String> familySet = new HashSet<String>();
		try {
			for (LocalFont font : getBundledFonts())
				familySet.add(font.getFamilyName());
			
			List<String> families = new ArrayList<String>(familySet);
			families.sort(null);
			return families;
		} catch (PDFException e) {DebugLog.log(new RuntimeException(e));}
		return Collections.emptyList();
	}
	
	
	
	private static List<FontFile> getFonts(int flags) throws PDFException {
		List<FontFile> fonts = new ArrayList<FontFile>();
		// flags is a bitmask: 5 (SYSTEM_FLAG|BUNDLED_FLAG) loads system and bundled fonts but not
		// local ones. The pools are appended without removing duplicates.
		if ((flags & LOCAL_FLAG) != 0)
			fonts.addAll(loadLocalFonts());

		if ((flags & SYSTEM_FLAG) != 0)
			fonts.addAll(loadSystemFonts());
		
		if ((flags & BUNDLED_FLAG) != 0)
			fonts.addAll(getBundledFonts());

		return fonts;
	}

	public static List<String> listFamilyNames(int flags) {
		Set<String> familySet = new HashSet<String>();
		try {
			// The set collapses duplicate family names that come from different pools.
			for (LocalFont font : getFonts(flags))
				familySet.add(font.getFamilyName());			
			List<String> families = new ArrayList<String>(familySet);
			families.sort(null);
			return families;
		} catch (PDFException e) {DebugLog.log(new RuntimeException(e));}
		return Collections.emptyList();
	}
}
