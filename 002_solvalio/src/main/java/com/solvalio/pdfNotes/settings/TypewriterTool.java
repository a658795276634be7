/*
 * Holds process-wide defaults for typewriter-style free-text annotations in static fields that any
 * caller can read or replace. setDefaultProperties copies the font, text colour, transparency,
 * underline and strikethrough defaults onto a given annotation. Because the state is static, a
 * change made through any setter affects every later call of setDefaultProperties.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.FreeText;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;

import java.awt.Color;
import java.awt.Dimension;

public class TypewriterTool {
	private static Color defaultColor = Color.black;
	
	private static boolean toolSticky = true;
	
	/**
	 * getMinimumAnnotSize hands out this Dimension itself, not a copy, so changing the returned
	 * object changes the stored default.
	 */
	private static Dimension minimumAnnotSize = new Dimension( 50, 50 );

	private static String defaultFontName = "Courier";

	private static float defaultFontSize = 12;

	private static int defaultTransparency = 0;

	private static boolean defaultUnderline = false;
	
	private static boolean defaultStrikethrough = false;

	
	/**
	 * These are the values meant for showOption, but setShowOption stores any int without checking
	 * it against them.
	 */
	public static int SHOW_NOTHING = 0;
	public static int SHOW_PROPS_DIALOG = 1;
	private static int showOption = SHOW_NOTHING;

	
	/**
	 * Only the text gets a colour: fill and border colour are set to null and the border width to
	 * 0. annot must also be a FreeTextAnnotation, or the casts below throw ClassCastException.
	 */
	public static void setDefaultProperties( FreeText annot ) {
		annot.setPDFFont(getDefaultFontName(), getDefaultFontSize());
	
		annot.setTextColor(getDefaultColor());
		annot.setColor(null);
		annot.setBorderColor(null);
		
		annot.setBorderWidth(0);
		
		// Transparency is read as a percent and turned into opacity: 25 gives (100 - 25) / 100 =
		// 0.75, and the default 0 gives a fully opaque 1.0.
		annot.setOpacity((100.0f - getDefaultTransparency())/100.0f);
		
		((FreeTextAnnotation)annot).setUnderline(defaultUnderline);
		((FreeTextAnnotation)annot).setStrikeThrough(defaultStrikethrough);
	}

	public static Color getDefaultColor() {
		return defaultColor;
	}

	public static void setDefaultColor(Color defaultColor) {
		TypewriterTool.defaultColor = defaultColor;
	}


	public static boolean isToolSticky() {
		return toolSticky;
	}

	public static void setToolSticky(boolean toolSticky) {
		TypewriterTool.toolSticky = toolSticky;
	}

	public static Dimension getMinimumAnnotSize() {
		return minimumAnnotSize;
	}

	public static void setMinimumAnnotSize(Dimension minimumAnnotSize) {
		TypewriterTool.minimumAnnotSize = minimumAnnotSize;
	}

	public static String getDefaultFontName() {
		return defaultFontName;
	}

	public static void setDefaultFontName(String defaultFontFamily) {
		TypewriterTool.defaultFontName = defaultFontFamily;
	}

	public static float getDefaultFontSize() {
		return defaultFontSize;
	}

	public static void setDefaultFontSize(float defaultFontSize) {
		TypewriterTool.defaultFontSize = defaultFontSize;
	}

	public static int getDefaultTransparency() {
		return defaultTransparency;
	}

	public static void setDefaultTransparency(int transparency) {
		TypewriterTool.defaultTransparency = transparency;
	}
	
	public static boolean getDefaultStrikethrough() {
		return defaultStrikethrough;
	}

	public static void setDefaultStrikethrough(boolean strikethrough) {
		TypewriterTool.defaultStrikethrough = strikethrough;
	}

	public static boolean getDefaultUnderline() {
		return defaultUnderline;
	}

	public static void setDefaultUnderline(boolean underline) {
		TypewriterTool.defaultUnderline = underline;
	}

	public static int getShowOption() {
		return showOption;
	}

	public static void setShowOption(int showOption) {
		TypewriterTool.showOption = showOption;
	}

}
