/*
 * Getters only: nothing in the class assigns these fields after initialization, so the values read
 * are always blue, width 10, transparency 0 and no properties dialog.
 */
package com.solvalio.pdfNotes.settings;

import java.awt.Color;

/**
 * Process-wide defaults for new carets (insert-text marks), kept in static fields like the other
 * tools' defaults.
 */
public class CaretTool {

	private static Color defaultColor = Color.blue;
	/**
	 * The width of a new caret in points when no text line gives it one.
	 */
	private static int defaultSize = 10;
	private static int defaultTransparency = 0;
	private static boolean showPropDialog = false;

	public static Color getDefaultColor() {
		return defaultColor;
	}

	public static int getDefaultSize() {
		return defaultSize;
	}

	public static int getDefaultTransparency() {
		return defaultTransparency;
	}

	public static boolean isShowPropDialog() {
		return showPropDialog;
	}
}
