/*
 * Three static fields behind plain getters and setters; whatever a setter stores, the matching
 * getter returns unchanged.
 */
package com.solvalio.pdfNotes.settings;

import java.awt.Color;

/**
 * Static defaults of new bookmarks: the color and style (italic, bold) of their titles, as the
 * bookmark properties dialog last set them. A title is black and plain until then, as an outline
 * item without /C and /F shows.
 */
public class BookmarkTool {

	private static Color defaultColor = Color.black;
	private static boolean defaultStyleItalic = false;
	private static boolean defaultStyleBold = false;

	public static Color getDefaultColor() {
		return defaultColor;
	}

	public static void setDefaultColor(Color defaultColor) {
		// java.awt.Color is immutable, so the shared instance cannot be altered through the
		// getter; null is stored as given.
		BookmarkTool.defaultColor = defaultColor;
	}

	public static boolean isDefaultStyleItalic() {
		return defaultStyleItalic;
	}

	public static void setDefaultStyleItalic(boolean italic) {
		// Italic and bold are independent; setting both to true gives a bold italic default.
		BookmarkTool.defaultStyleItalic = italic;
	}

	public static boolean isDefaultStyleBold() {
		return defaultStyleBold;
	}

	public static void setDefaultStyleBold(boolean bold) {
		BookmarkTool.defaultStyleBold = bold;
	}
}
