/*
 * Holds static defaults for new free text annotations, shared by every caller in the process.
 * setDefaultProperties copies font, colors, stroke, border width, alignment, opacity, underline
 * and strikethrough onto a new annotation through the getters. The setters replace the stored
 * defaults without validation. showOption records what follows placement, and the deprecated
 * boolean pair maps onto it, with true meaning SHOW_PROPS_DIALOG.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.FreeText;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

/**
 * Holds the defaults for the free text annotation
 * tool
 * 
 *
 */
public class FreeTextTool {
	/**
	 * Null by default and passed to setColor as is.
	 */
	private static Color defaultFillColor = null;
	private static Color defaultBorderColor = Color.red;
	private static double defaultBorderWidth2D = 1.0;
	private static Color defaultColor = Color.red;
	private static int defaultHorizontalAlign = 0;
	private static int defaultVerticalAlign = 0;
	private static BasicStroke defaultBasicStroke = new BasicStroke(1);
	private static boolean toolSticky = true;
	/**
	 * The getter hands back this same Dimension object, so a caller who changes its width or
	 * height changes the default for every later reader.
	 */
	private static Dimension minimumAnnotSize = new Dimension(50, 50);
	private static String defaultFontName = "Helvetica";
	private static float defaultFontSize = 12;
	private static int defaultTransparency = 0;
	private static boolean defaultUnderline = false;
	private static boolean defaultStrikethrough = false;

	/**
	 * Will not open the annotation's properties dialog after it is placed.
	 */
	public static int SHOW_NOTHING = 0;
	
	/**
	 * Will open an annotation's properties dialog after it is placed.
	 */
	public static int SHOW_PROPS_DIALOG = 1;
	
	/**
	 * Starts at 0, the value SHOW_NOTHING holds when the class loads.
	 */
	private static int showOption = SHOW_NOTHING;

	/**
	 * Set the default properties for the newly created free text annotation
	 * 
	 * @param freeTextAnnotation
	 */
	public static void setDefaultProperties(FreeText freeTextAnnotation) {
		// The annotation must be a FreeTextAnnotation for the underline and strikethrough casts to
		// succeed.
		freeTextAnnotation.setPDFFont(getDefaultFontName(), getDefaultFontSize());
		// The text takes defaultColor, while setColor below takes the fill color and
		// setBorderColor the border color, so the three colors are kept apart.
		freeTextAnnotation.setTextColor(getDefaultColor());
		freeTextAnnotation.setStroke(getDefaultBasicStroke());
		freeTextAnnotation.setBorderWidth(getDefaultBorderWidth2D());

		freeTextAnnotation.setColor(getDefaultFillColor());
		freeTextAnnotation.setBorderColor(getDefaultBorderColor());
		freeTextAnnotation.setAlignHorizontal(getDefaultHorizontalAlign());
		freeTextAnnotation.setAlignVertical(getDefaultVerticalAlign());
		// Transparency is a 0–100 percentage turned into opacity: 0 gives 1.0, 25 gives
		// (100-25)/100f = 0.75, 100 gives 0.0; the 100f keeps the division in float, and nothing
		// clamps, so 120 would give -0.2.
		freeTextAnnotation.setOpacity((100 - getDefaultTransparency()) / 100f);
		((FreeTextAnnotation) freeTextAnnotation).setUnderline(defaultUnderline);
		((FreeTextAnnotation) freeTextAnnotation).setStrikeThrough(defaultStrikethrough);
	}

	public static Color getDefaultFillColor() {
		return defaultFillColor;
	}

	public static void setDefaultFillColor(Color defaultFillColor) {
		FreeTextTool.defaultFillColor = defaultFillColor;
	}

	public static Color getDefaultBorderColor() {
		return defaultBorderColor;
	}

	public static void setDefaultBorderColor(Color defaultBorderColor) {
		FreeTextTool.defaultBorderColor = defaultBorderColor;
	}

	public static double getDefaultBorderWidth2D() {
		return defaultBorderWidth2D;
	}

	public static void setDefaultBorderWidth2D(double defaultBorderWidth2D) {
		FreeTextTool.defaultBorderWidth2D = defaultBorderWidth2D;
	}

	public static Color getDefaultColor() {
		return defaultColor;
	}

	public static void setDefaultColor(Color defaultColor) {
		FreeTextTool.defaultColor = defaultColor;
	}

	public static int getDefaultHorizontalAlign() {
		return defaultHorizontalAlign;
	}

	public static void setDefaultHorizontalAlign(int defaultHorizontalAlign) {
		FreeTextTool.defaultHorizontalAlign = defaultHorizontalAlign;
	}

	public static int getDefaultVerticalAlign() {
		return defaultVerticalAlign;
	}

	public static void setDefaultVerticalAlign(int defaultVerticalAlign) {
		// values 3 and 4 are stored as 0 and 2
		switch(defaultVerticalAlign) {
		case 3:
			defaultVerticalAlign = 0;
			break;
		case 4:
			defaultVerticalAlign = 2;
			break;
		}
		// Every value other than 3 and 4 is stored unchanged with no range check, e.g. 5 stays 5,
		// so this setter never leaves 3 or 4 for the getter.
		FreeTextTool.defaultVerticalAlign = defaultVerticalAlign;
	}

	public static BasicStroke getDefaultBasicStroke() {
		return defaultBasicStroke;
	}

	public static void setDefaultBasicStroke(BasicStroke defaultBasicStroke) {
		FreeTextTool.defaultBasicStroke = defaultBasicStroke;
	}

	public static boolean isToolSticky() {
		return toolSticky;
	}

	public static void setToolSticky(boolean toolSticky) {
		FreeTextTool.toolSticky = toolSticky;
	}

	/**
	 * @deprecated Use getShowOption and setShowOption instead.
	 */
	@Deprecated
	public static boolean isShowPropDialog() {
		// Only SHOW_PROPS_DIALOG gives true; SHOW_NOTHING and any other stored option give false.
		if (showOption == SHOW_PROPS_DIALOG) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @deprecated Use getShowOption and setShowOption instead.
	 */
	@Deprecated
	public static void setShowPropDialog(boolean showPropDialog) {
		// Passing false stores SHOW_NOTHING, discarding any other option set through
		// setShowOption.
		if (showPropDialog) {
			FreeTextTool.showOption = SHOW_PROPS_DIALOG;
		} else {
			FreeTextTool.showOption = SHOW_NOTHING;
		}
	}
	
	/**
	 * Get the value of what to do after an annotation is created. See SHOW_NOTHING and SHOW_PROPS_DIALOG.
	 */
	public static int getShowOption() {
		return showOption;
	}

	/**
	 * Set the value of what to do after an annotation is created. See SHOW_NOTHING and SHOW_PROPS_DIALOG.
	 */
	public static void setShowOption(int showOption) {
		// Any int is accepted and stored as is.
		FreeTextTool.showOption = showOption;
	}

	public static Dimension getMinimumAnnotSize() {
		return minimumAnnotSize;
	}

	public static void setMinimumAnnotSize(Dimension size) {
		FreeTextTool.minimumAnnotSize = size;
	}

	public static String getDefaultFontName() {
		return defaultFontName;
	}

	public static void setDefaultFontName(String defaultFontName) {
		FreeTextTool.defaultFontName = defaultFontName;
	}

	public static float getDefaultFontSize() {
		return defaultFontSize;
	}

	public static void setDefaultFontSize(float defaultFontSize) {
		FreeTextTool.defaultFontSize = defaultFontSize;
	}
	
	public static int getDefaultTransparency() {
		return defaultTransparency;
	}

	/**
	 * 
	 * @param defaultTransparency
	 *            between 0-100
	 */
	public static void setDefaultTransparency(int defaultTransparency) {
		// The 0–100 range is not enforced; the value goes unchanged into the opacity calculation
		// in setDefaultProperties.
		FreeTextTool.defaultTransparency = defaultTransparency;
	}

	public static boolean getDefaultStrikethrough() {
		return defaultStrikethrough;
	}

	public static void setDefaultStrikethrough(boolean defaultStrikethrough) {
		FreeTextTool.defaultStrikethrough = defaultStrikethrough;
	}

	public static boolean getDefaultUnderline() {
		return defaultUnderline;
	}

	public static void setDefaultUnderline(boolean defaultUnderline) {
		FreeTextTool.defaultUnderline = defaultUnderline;
	}

}
