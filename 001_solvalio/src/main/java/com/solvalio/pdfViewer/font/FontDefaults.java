/*
 * Supplies the shared fallback font, Helvetica at 12 points under the name "Helv". It is built on
 * first use and then reused.
 */
package com.solvalio.pdfViewer.font;

/**
 * The font that form fields and annotations fall back on when their appearance names none they
 * can find: Helvetica at 12 points, named "Helv" as the default resources of forms name it.
 */
public class FontDefaults {
	public static final String DEFAULT_NAME = "Helv"; //$NON-NLS-1$
	public static final float DEFAULT_SIZE = 12;

	private static FontBase defaultFont;

	/**
	 * Synchronized, so threads racing on the first call still build a single font that every later
	 * caller shares.
	 */
	public static synchronized FontBase getDefault() {
		if (defaultFont == null)
			defaultFont = FontFactory.createPlaceholderFont(DEFAULT_SIZE, DEFAULT_NAME);
		return defaultFont;
	}
}
