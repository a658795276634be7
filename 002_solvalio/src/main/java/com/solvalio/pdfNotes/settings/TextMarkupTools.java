/*
 * Five independent groups of five static fields, one group per tool, each read and written by
 * plain accessors with no checks. Each group has setters for colour, transparency, sticky and
 * dialog, but its contents flag has only a getter. The starting colours are yellow, green, red,
 * red and blue.
 */
package com.solvalio.pdfNotes.settings;

import java.awt.Color;

/**
 * Process-wide defaults for the text markup tools (highlight, underline, strike-out, squiggly,
 * replace text), kept in static fields like the other tools' defaults: colour, transparency
 * (percent, 0 opaque), whether the tool stays selected, whether its properties dialog opens on a
 * new markup and whether the marked text becomes the markup's contents.
 */
public class TextMarkupTools {

	private static Color defaultHighlightColor = Color.yellow;
	private static int defaultHighlightTransparency = 0;
	private static boolean highlightSticky = false;
	private static boolean showPropDialogHighlight = false;
	/**
	 * None of the five contents flags has a setter, and nothing here assigns them, so each getter
	 * for them always returns true.
	 */
	private static boolean setContentsFromTextHighlight = true;

	private static Color defaultUnderlineColor = Color.green;
	private static int defaultUnderlineTransparency = 0;
	private static boolean underlineSticky = false;
	private static boolean showPropDialogUnderline = false;
	private static boolean setContentsFromTextUnderline = true;

	private static Color defaultCrossoutColor = Color.red;
	private static int defaultCrossoutTransparency = 0;
	private static boolean crossoutSticky = false;
	private static boolean showPropDialogCrossout = false;
	private static boolean setContentsFromTextCrossout = true;

	private static Color defaultSquigglyColor = Color.red;
	private static int defaultSquigglyTransparency = 0;
	private static boolean squigglySticky = false;
	private static boolean showPropDialogSquiggly = false;
	private static boolean setContentsFromTextSquiggly = true;

	private static Color defaultReplacementColor = Color.blue;
	private static int defaultReplacementTransparency = 0;
	private static boolean replacementSticky = false;
	private static boolean showPropDialogReplacement = false;
	private static boolean setContentsFromTextReplacement = true;

	// the highlight

	public static Color getDefaultHighlightColor() {
		// Returns the exact Color last set; java.awt.Color is immutable, so callers can share the
		// instance.
		return defaultHighlightColor;
	}

	public static void setDefaultHighlightColor(Color color) {
		// Changes only the highlight group; the other four colours are untouched.
		TextMarkupTools.defaultHighlightColor = color;
	}

	public static int getDefaultHighlightTransparency() {
		return defaultHighlightTransparency;
	}

	public static void setDefaultHighlightTransparency(int transparency) {
		// No range check: 120 or -1 is stored and later returned unchanged.
		TextMarkupTools.defaultHighlightTransparency = transparency;
	}

	public static boolean isHighlightSticky() {
		return highlightSticky;
	}

	public static void setHighlightSticky(boolean sticky) {
		// Only stored; this class takes no other action when the sticky state changes.
		TextMarkupTools.highlightSticky = sticky;
	}

	public static boolean isShowPropDialogHighlight() {
		return showPropDialogHighlight;
	}

	public static void setShowPropDialogHighlight(boolean show) {
		TextMarkupTools.showPropDialogHighlight = show;
	}

	public static boolean isSetContentsFromTextHighlight() {
		// Always true, since this class never assigns the field after initialization.
		return setContentsFromTextHighlight;
	}

	// the underline

	public static Color getDefaultUnderlineColor() {
		// Green until set, the only group that starts green.
		return defaultUnderlineColor;
	}

	public static void setDefaultUnderlineColor(Color color) {
		TextMarkupTools.defaultUnderlineColor = color;
	}

	public static int getDefaultUnderlineTransparency() {
		return defaultUnderlineTransparency;
	}

	public static void setDefaultUnderlineTransparency(int transparency) {
		// Independent of the highlight transparency; each group keeps its own value.
		TextMarkupTools.defaultUnderlineTransparency = transparency;
	}

	public static boolean isUnderlineSticky() {
		return underlineSticky;
	}

	public static void setUnderlineSticky(boolean sticky) {
		// Each tool has its own sticky flag, so making one tool sticky leaves the others
		// unchanged.
		TextMarkupTools.underlineSticky = sticky;
	}

	public static boolean isShowPropDialogUnderline() {
		return showPropDialogUnderline;
	}

	public static void setShowPropDialogUnderline(boolean show) {
		TextMarkupTools.showPropDialogUnderline = show;
	}

	public static boolean isSetContentsFromTextUnderline() {
		return setContentsFromTextUnderline;
	}

	// the strike-out

	public static Color getDefaultCrossoutColor() {
		// Red, the same starting colour as the squiggly group; setting one leaves the other still
		// red.
		return defaultCrossoutColor;
	}

	public static void setDefaultCrossoutColor(Color color) {
		TextMarkupTools.defaultCrossoutColor = color;
	}

	public static int getDefaultCrossoutTransparency() {
		return defaultCrossoutTransparency;
	}

	public static void setDefaultCrossoutTransparency(int transparency) {
		// Stored as given, with no clamping, like every transparency setter in this class.
		TextMarkupTools.defaultCrossoutTransparency = transparency;
	}

	public static boolean isCrossoutSticky() {
		return crossoutSticky;
	}

	public static void setCrossoutSticky(boolean sticky) {
		TextMarkupTools.crossoutSticky = sticky;
	}

	public static boolean isShowPropDialogCrossout() {
		return showPropDialogCrossout;
	}

	public static void setShowPropDialogCrossout(boolean show) {
		TextMarkupTools.showPropDialogCrossout = show;
	}

	public static boolean isSetContentsFromTextCrossout() {
		// Always true for the same reason as the highlight contents flag.
		return setContentsFromTextCrossout;
	}

	// the squiggly underline

	public static Color getDefaultSquigglyColor() {
		// Starts red, matching the strike-out group, though the two are held in separate fields.
		return defaultSquigglyColor;
	}

	public static void setDefaultSquigglyColor(Color color) {
		TextMarkupTools.defaultSquigglyColor = color;
	}

	public static int getDefaultSquigglyTransparency() {
		return defaultSquigglyTransparency;
	}

	public static void setDefaultSquigglyTransparency(int transparency) {
		TextMarkupTools.defaultSquigglyTransparency = transparency;
	}

	public static boolean isSquigglySticky() {
		return squigglySticky;
	}

	public static void setSquigglySticky(boolean sticky) {
		// Sticky and dialog flags are separate fields per group; changing squiggly affects no
		// other tool.
		TextMarkupTools.squigglySticky = sticky;
	}

	public static boolean isShowPropDialogSquiggly() {
		return showPropDialogSquiggly;
	}

	public static void setShowPropDialogSquiggly(boolean show) {
		TextMarkupTools.showPropDialogSquiggly = show;
	}

	public static boolean isSetContentsFromTextSquiggly() {
		return setContentsFromTextSquiggly;
	}

	// the replace-text (strike-out and caret)

	public static Color getDefaultReplacementColor() {
		// Blue until set, like CaretTool's default colour, but the two are separate fields and
		// nothing here touches CaretTool.
		return defaultReplacementColor;
	}

	public static void setDefaultReplacementColor(Color color) {
		TextMarkupTools.defaultReplacementColor = color;
	}

	public static int getDefaultReplacementTransparency() {
		return defaultReplacementTransparency;
	}

	public static void setDefaultReplacementTransparency(int transparency) {
		TextMarkupTools.defaultReplacementTransparency = transparency;
	}

	public static boolean isReplacementSticky() {
		return replacementSticky;
	}

	public static void setReplacementSticky(boolean sticky) {
		// Only stored; the replace-text group's sticky state is independent of the strike-out
		// group's.
		TextMarkupTools.replacementSticky = sticky;
	}

	public static boolean isShowPropDialogReplacement() {
		return showPropDialogReplacement;
	}

	public static void setShowPropDialogReplacement(boolean show) {
		TextMarkupTools.showPropDialogReplacement = show;
	}

	public static boolean isSetContentsFromTextReplacement() {
		// Like the other four contents flags, this returns true for as long as the class stays
		// loaded, since nothing assigns it.
		return setContentsFromTextReplacement;
	}
}
