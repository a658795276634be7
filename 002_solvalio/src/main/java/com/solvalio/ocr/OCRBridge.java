/*
 * Loads the native OCR library lazily and reports where the library and the language data are
 * looked for. isLoaded makes the one load attempt under the class lock and caches the outcome in a
 * shared Boolean. getTessLibFilepath and getTesseractDataPath only read system properties, the
 * environment and the file system; they never trigger a load.
 */
package com.solvalio.ocr;

import java.io.File;

/**
 * Loads the native OCR library that TessJNI's native methods live in (built from src/main/c
 * against libtesseract), once, and finds the folder of the engine's language data.
 * <p>
 * The library is the file named by the system property solvalio.ocr.library, else
 * libsolvalioocr.so (solvalioocr.dll, libsolvalioocr.dylib) on java.library.path. The
 * language data is the folder named by solvalio.ocr.tessdata, else by the TESSDATA_PREFIX
 * environment variable, else the first of the usual system folders that exists.
 */
public class OCRBridge {
	public static final String LIBRARY_PROPERTY = "solvalio.ocr.library";
	public static final String TESSDATA_PROPERTY = "solvalio.ocr.tessdata";
	public static final String LIBRARY_NAME = "solvalioocr";

	/**
	 * getTesseractDataPath tries these in array order, and only when neither the property nor the
	 * environment variable is set.
	 */
	private static final String[] TESSDATA_FOLDERS = { "/usr/share/tesseract-ocr/5/tessdata", "/usr/share/tesseract-ocr/4.00/tessdata",
			"/usr/share/tessdata", "/usr/local/share/tessdata", "/opt/homebrew/share/tessdata" };

	/**
	 * Null until the first isLoaded call, then TRUE or FALSE for the rest of the process, so a
	 * failed load is never retried.
	 */
	private static Boolean loaded;

	/**
	 * Loads the library on the first call; false when it cannot be loaded.
	 */
	public static synchronized boolean isLoaded() {
		if (loaded == null) {
			try {
				String path = System.getProperty(LIBRARY_PROPERTY);
				if (path != null) {
					// System.load requires an absolute path, so a relative property value is
					// resolved against the working directory.
					System.load(new File(path).getAbsolutePath());
				} else {
					System.loadLibrary(LIBRARY_NAME);
				}
				loaded = Boolean.TRUE;
			} catch (UnsatisfiedLinkError e) {
				loaded = Boolean.FALSE;
			} catch (SecurityException e) {
				loaded = Boolean.FALSE;
			}
		}
		return loaded.booleanValue();
	}

	/**
	 * Where the library is looked for, for messages.
	 */
	public static String getTessLibFilepath() {
		// Mirrors the lookup order of isLoaded so that messages name the place that was actually
		// tried.
		String path = System.getProperty(LIBRARY_PROPERTY);
		if (path != null) {
			return path;
		}
		return System.mapLibraryName(LIBRARY_NAME) + " on " + System.getProperty("java.library.path");
	}

	/**
	 * The folder that holds the language files (eng.traineddata, ...); null leaves the choice to
	 * the engine.
	 */
	public static String getTesseractDataPath() {
		String path = System.getProperty(TESSDATA_PROPERTY);
		if (path == null) {
			path = System.getenv("TESSDATA_PREFIX");
		}
		if (path != null) {
			return path;
		}
		// The first entry that exists as a directory wins. The property and the environment value,
		// by contrast, are returned without any existence check.
		for (int i = 0; i < TESSDATA_FOLDERS.length; i++) {
			if (new File(TESSDATA_FOLDERS[i]).isDirectory()) {
				return TESSDATA_FOLDERS[i];
			}
		}
		return null;
	}
}
