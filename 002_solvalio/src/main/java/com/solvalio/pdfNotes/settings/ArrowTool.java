/*
 * Keeps one shared set of defaults for arrow annotations and copies them onto a Line. All state is
 * static, so changes through any setter reach every later caller. setDefaultProperties sets
 * opacity, stroke, border width, border and fill colors, and the start and end line styles in one
 * pass. Lines styled before a change keep their earlier values. The sticky flag, dialog flag and
 * minimum size are only stored and returned here.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Line;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

public class ArrowTool {
	private static int defaultTransparency = 0;
	/**
	 * Line styles are kept as plain strings and handed straight to setLineStartStyle and
	 * setLineEndStyle, without being checked. The defaults give "None" at the start and
	 * "ClosedArrow" at the end.
	 */
	private static String defaultLineStartStyle = "None";
	private static String defaultLineEndStyle = "ClosedArrow";
	private static Color defaultBorderColor = Color.red;
	/**
	 * Defaults to the same red as the border, and setDefaultProperties passes it to
	 * setInternalColor.
	 */
	private static Color defaultFillColor = Color.red;
	private static double defaultBorderWidth2D = 1;
	private static BasicStroke defaultBasicStroke = new BasicStroke(1);
	/**
	 * Starts true here, while the area, highlight and circle defaults in this package start false.
	 */
	private static boolean toolSticky = true;
	private static boolean showPropDialog = false;
	/**
	 * Width 50 and height 3. The object is returned by the getter itself, not copied, so changing
	 * its fields changes the default for all callers.
	 */
	private static Dimension minimumAnnotSize = new Dimension(50, 3);
	
	public static void setDefaultProperties(Line line) {
		// Integer percent converted to a 0 to 1 float: the default 0 gives 1.0, and 40 would give
		// (100f - 40) / 100f = 0.6.
		line.setOpacity((100f - getDefaultTransparency()) / 100f);
		line.setStroke(getDefaultBasicStroke());
		line.setBorderWidth(getDefaultBorderWidth2D());
		line.setColor(getDefaultBorderColor());
		line.setInternalColor(getDefaultFillColor());
		line.setLineStartStyle(getDefaultLineStartStyle());
		line.setLineEndStyle(getDefaultLineEndStyle());
	}
			
	public static int getDefaultTransparency() {
		return defaultTransparency;
	}
	
	public static void setDefaultTransparency(int defaultTransparency) {
		ArrowTool.defaultTransparency = defaultTransparency;
	}
	
	public static String getDefaultLineStartStyle() {
		return defaultLineStartStyle;
	}
	
	public static void setDefaultLineStartStyle(String defaultLineStartStyle) {
		ArrowTool.defaultLineStartStyle = defaultLineStartStyle;
	}
	
	public static String getDefaultLineEndStyle() {
		return defaultLineEndStyle;
	}
	
	public static void setDefaultLineEndStyle(String defaultLineEndStyle) {
		ArrowTool.defaultLineEndStyle = defaultLineEndStyle;
	}
	
	public static Color getDefaultBorderColor() {
		return defaultBorderColor;
	}

	public static void setDefaultBorderColor(Color defaultBorderColor) {
		ArrowTool.defaultBorderColor = defaultBorderColor;
	}

	public static Color getDefaultFillColor() {
		return defaultFillColor;
	}

	public static void setDefaultFillColor(Color defaultFillColor) {
		ArrowTool.defaultFillColor = defaultFillColor;
	}
	
	public static double getDefaultBorderWidth2D() {
		return defaultBorderWidth2D;
	}
	
	public static void setDefaultBorderWidth2D(double defaultBorderWidth) {
		ArrowTool.defaultBorderWidth2D = defaultBorderWidth;
	}
	
	/**
	 * Truncates the stored double, so 1.9 reads as 1. The int setter below writes the same field.
	 */
	public static int getDefaultBorderWidth() {
		return (int)defaultBorderWidth2D;
	}
	
	public static void setDefaultBorderWidth(int defaultBorderWidth) {
		ArrowTool.defaultBorderWidth2D = defaultBorderWidth;
	}
	
	public static BasicStroke getDefaultBasicStroke() {
		return defaultBasicStroke;
	}
	
	public static void setDefaultBasicStroke(BasicStroke defaultBasicStroke) {
		ArrowTool.defaultBasicStroke = defaultBasicStroke;
	}
	
	public static boolean isToolSticky() {
		return toolSticky;
	}
	
	public static void setToolSticky(boolean toolSticky) {
		ArrowTool.toolSticky = toolSticky;
	}
	
	public static boolean isShowPropDialog() {
		return showPropDialog;
	}
	
	public static void setShowPropDialog(boolean showPropDialog) {
		ArrowTool.showPropDialog = showPropDialog;
	}
	
	public static Dimension getMinimumAnnotSize() {
		return minimumAnnotSize;
	}
	
	public static void setMinimumAnnotSize(Dimension minimumSize) {
		ArrowTool.minimumAnnotSize = minimumSize;
	}
	
}
