/*
 * Each default is a private static field behind a plain getter and setter, read on each call and
 * stored without checks. Until changed, new notes start yellow, opaque and closed, with the
 * Comment icon, no properties dialog, and a tool that does not stay selected.
 */
package com.solvalio.pdfNotes.settings;

import java.awt.Color;

/**
 * Process-wide defaults for new sticky notes (text annotations), kept in static fields like the
 * other tools' defaults.
 */
public class StickyNoteTool {

	private static Color defaultColor = Color.yellow;
	private static String defaultIconName = "Comment"; //$NON-NLS-1$
	/**
	 * Percent: 0 is opaque.
	 */
	private static int defaultTransparency = 0;
	private static boolean defaultInitiallyOpen = false;
	private static boolean showPropDialog = false;
	private static boolean toolSticky = false;

	public static Color getDefaultColor() {
		return defaultColor;
	}

	public static void setDefaultColor(Color defaultColor) {
		// The Color reference is kept as passed; null is not rejected.
		StickyNoteTool.defaultColor = defaultColor;
	}

	/**
	 * The name of the icon a new note shows (Comment, Key, Note, Help, NewParagraph, Paragraph,
	 * Insert).
	 */
	public static String getDefaultIconName() {
		return defaultIconName;
	}

	public static void setDefaultIconName(String defaultIconName) {
		// Any string is accepted; it is not checked against the names listed on the getter.
		StickyNoteTool.defaultIconName = defaultIconName;
	}

	public static int getDefaultTransparency() {
		return defaultTransparency;
	}

	public static void setDefaultTransparency(int defaultTransparency) {
		// No range check: 150 or -5 is stored and returned as given.
		StickyNoteTool.defaultTransparency = defaultTransparency;
	}

	/**
	 * Whether a new note's popup shows open.
	 */
	public static boolean isDefaultInitiallyOpen() {
		return defaultInitiallyOpen;
	}

	public static void setDefaultInitiallyOpen(boolean open) {
		StickyNoteTool.defaultInitiallyOpen = open;
	}

	public static boolean isShowPropDialog() {
		return showPropDialog;
	}

	public static void setShowPropDialog(boolean showPropDialog) {
		// Only stored; this class takes no other action on it.
		StickyNoteTool.showPropDialog = showPropDialog;
	}

	/**
	 * Whether the tool stays selected after a note is placed.
	 */
	public static boolean isToolSticky() {
		return toolSticky;
	}

	public static void setToolSticky(boolean toolSticky) {
		StickyNoteTool.toolSticky = toolSticky;
	}
}
