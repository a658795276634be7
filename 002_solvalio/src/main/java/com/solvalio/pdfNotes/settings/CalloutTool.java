package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Callout;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

/**
 * Holds the defaults for the callout annotation tool
 *
 */
public class CalloutTool {
	/**
	 * Defaults are static, so a change applies to every callout created afterwards. A null fill is
	 * passed to the annotation unchanged.
	 */
	private static Color defaultFillColor = null;
	private static Color defaultBorderColor = Color.red;
	private static double defaultBorderWidth2D = 1.0;
	private static Color defaultColor = Color.red;
	private static int defaultHorizontalAlign = 0;
	private static int defaultVerticalAlign = 0;
	private static BasicStroke defaultBasicStroke = new BasicStroke(1);
	private static boolean toolSticky = false;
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
	 * Callouts define only SHOW_NOTHING and SHOW_PROPS_DIALOG. setShowOption stores any int
	 * without checking it.
	 */
	private static int showOption = SHOW_NOTHING;

	/**
	 * Set the default properties for the newly created callout annotation
	 * 
	 * @param calloutAnnotation
	 */
	public static void setDefaultProperties(Callout calloutAnnotation) {
		// The annotation must be a FreeTextCallout, because underline and strikethrough are set
		// through that cast. The fill goes to setColor and the border color is set separately.
		calloutAnnotation.setPDFFont(getDefaultFontName(), getDefaultFontSize());
		calloutAnnotation.setTextColor(getDefaultColor());
		// The stroke and the border width are separate defaults, and both are applied.
		calloutAnnotation.setStroke(getDefaultBasicStroke());
		calloutAnnotation.setBorderWidth(getDefaultBorderWidth2D());

		calloutAnnotation.setColor(getDefaultFillColor());
		calloutAnnotation.setBorderColor(getDefaultBorderColor());
		calloutAnnotation.setAlignHorizontal(getDefaultHorizontalAlign());
		calloutAnnotation.setAlignVertical(getDefaultVerticalAlign());
		// Transparency is a percentage turned into opacity. For example, 0 gives 1.0, 25 gives
		// 0.75 and 100 gives 0.0. Values outside 0-100 are not clamped.
		calloutAnnotation.setOpacity((100 - getDefaultTransparency()) / 100f);
		((FreeTextCallout) calloutAnnotation).setUnderline(defaultUnderline);
		((FreeTextCallout) calloutAnnotation).setStrikeThrough(defaultStrikethrough);
	}

	public static Color getDefaultFillColor() {
		return defaultFillColor;
	}

	public static void setDefaultFillColor(Color defaultFillColor) {
		CalloutTool.defaultFillColor = defaultFillColor;
	}

	public static Color getDefaultBorderColor() {
		return defaultBorderColor;
	}

	public static void setDefaultBorderColor(Color defaultBorderColor) {
		CalloutTool.defaultBorderColor = defaultBorderColor;
	}

	public static double getDefaultBorderWidth2D() {
		return defaultBorderWidth2D;
	}

	public static void setDefaultBorderWidth2D(double defaultBorderWidth2D) {
		CalloutTool.defaultBorderWidth2D = defaultBorderWidth2D;
	}

	public static Color getDefaultColor() {
		return defaultColor;
	}

	public static void setDefaultColor(Color defaultColor) {
		CalloutTool.defaultColor = defaultColor;
	}

	public static int getDefaultHorizontalAlign() {
		return defaultHorizontalAlign;
	}

	public static void setDefaultHorizontalAlign(int defaultHorizontalAlign) {
		CalloutTool.defaultHorizontalAlign = defaultHorizontalAlign;
	}

	public static int getDefaultVerticalAlign() {
		return defaultVerticalAlign;
	}

	public static void setDefaultVerticalAlign(int defaultVerticalAlign) {
		CalloutTool.defaultVerticalAlign = defaultVerticalAlign;
	}

	public static BasicStroke getDefaultBasicStroke() {
		return defaultBasicStroke;
	}

	public static void setDefaultBasicStroke(BasicStroke defaultBasicStroke) {
		CalloutTool.defaultBasicStroke = defaultBasicStroke;
	}

	public static boolean isToolSticky() {
		return toolSticky;
	}

	public static void setToolSticky(boolean toolSticky) {
		CalloutTool.toolSticky = toolSticky;
	}

	/**
	 * @deprecated Use getShowOption and setShowOption instead.
	 */
	@Deprecated
	public static boolean isShowPropDialog() {
		// Only SHOW_PROPS_DIALOG reads as true; any other stored value reads as false.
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
		// Passing false sets SHOW_NOTHING and replaces whatever option was stored before.
		if (showPropDialog) {
			CalloutTool.showOption = SHOW_PROPS_DIALOG;
		} else {
			CalloutTool.showOption = SHOW_NOTHING;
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
		CalloutTool.showOption = showOption;
	}
	
	public static Dimension getMinimumAnnotSize() {
		return minimumAnnotSize;
	}

	/**
	 * The Dimension is stored by reference, and the getter hands back that same object.
	 */
	public static void setMinimumAnnotSize(Dimension size) {
		CalloutTool.minimumAnnotSize = size;
	}

	public static String getDefaultFontName() {
		return defaultFontName;
	}

	public static void setDefaultFontName(String defaultFontName) {
		CalloutTool.defaultFontName = defaultFontName;
	}

	public static float getDefaultFontSize() {
		return defaultFontSize;
	}

	public static void setDefaultFontSize(float defaultFontSize) {
		CalloutTool.defaultFontSize = defaultFontSize;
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
		CalloutTool.defaultTransparency = defaultTransparency;
	}

	public static boolean getDefaultStrikethrough() {
		return defaultStrikethrough;
	}

	public static void setDefaultStrikethrough(boolean defaultStrikethrough) {
		CalloutTool.defaultStrikethrough = defaultStrikethrough;
	}

	public static boolean getDefaultUnderline() {
		return defaultUnderline;
	}

	public static void setDefaultUnderline(boolean defaultUnderline) {
		CalloutTool.defaultUnderline = defaultUnderline;
	}

}
