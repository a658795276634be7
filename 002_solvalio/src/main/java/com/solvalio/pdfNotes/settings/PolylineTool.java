/*
 * Holds static defaults for polyline annotations and writes stroke, border width, opacity, color
 * and both line-end styles onto a Polyline in setDefaultProperties. All fields are class-wide, so
 * a setter call changes the result of every later setDefaultProperties call but not polylines
 * already configured. Stickiness, the dialog flag and the minimum size are kept only for callers
 * to read.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Polyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

public class PolylineTool {
	private static int defaultTransparency = 0;
	/**
	 * One double field serves both width accessor pairs: the int setter widens into it and the int
	 * getter truncates, so setting 3.6 and reading the int form gives 3.
	 */
	private static double defaultBorderWidth2D = 1d;
	private static Color defaultBorderColor = Color.red;
	/**
	 * A BasicStroke cannot be changed after creation, so handing this same object to many
	 * polylines shares it without side effects.
	 */
	private static BasicStroke defaultBasicStroke = new BasicStroke(1f);
	private static boolean toolSticky = false;
	private static boolean showPropDialog = false;
	/**
	 * Returned by reference from getMinimumAnnotSize; editing this Dimension in place changes the
	 * default for every caller.
	 */
	private static Dimension minimumAnnotSize = new Dimension(50, 50);
	/**
	 * Style names are plain strings passed unchanged to the polyline; nothing here checks them
	 * against a known set.
	 */
	private static String defaultLineStartStyle = "None";
	private static String defaultLineEndStyle = "None";
	
	public static void setDefaultProperties(Polyline polyline) {
		polyline.setStroke(getDefaultBasicStroke());
		polyline.setBorderWidth(getDefaultBorderWidth2D());
		// Converts percent transparency to opacity: 0 gives 1.0 and 40 gives (100-40)/100 = 0.6;
		// there is no clamping, so 150 gives -0.5.
		polyline.setOpacity((100f - getDefaultTransparency())/100f);
		polyline.setColor(getDefaultBorderColor());
		polyline.setLineStartStyle(getDefaultLineStartStyle());
		polyline.setLineEndStyle(getDefaultLineEndStyle());
	}

	public static int getDefaultTransparency() {
		return defaultTransparency;
	}

	public static void setDefaultTransparency(int defaultTransparency) {
		PolylineTool.defaultTransparency = defaultTransparency;
	}

	/**
	 * @return Returns the defaultBorderWidth2D.
	 */
	public static double getDefaultBorderWidth2D() {
		return defaultBorderWidth2D;
	}

	/**
	 * @param defaultBorderWidth2D
	 *            The defaultBorderWidth2D to set.
	 */
	public static void setDefaultBorderWidth2D(double defaultBorderWidth2D) {
		PolylineTool.defaultBorderWidth2D = defaultBorderWidth2D;
	}

	/**
	 * @return Returns the defaultBorderWidth2D.
	 */
	public static int getDefaultBorderWidth() {
		// The cast truncates toward zero, so a stored 0.5 returns 0.
		return (int) defaultBorderWidth2D;
	}

	/**
	 * @param defaultBorderWidth2D
	 *            The defaultBorderWidth2D to set.
	 */
	public static void setDefaultBorderWidth(int defaultBorderWidth2D) {
		PolylineTool.defaultBorderWidth2D = defaultBorderWidth2D;
	}

	/**
	 * @return Returns the defaultBorderColor.
	 */
	public static Color getDefaultBorderColor() {
		return defaultBorderColor;
	}

	/**
	 * @param defaultBorderColor
	 *            The defaultBorderColor to set.
	 */
	public static void setDefaultBorderColor(Color defaultBorderColor) {
		PolylineTool.defaultBorderColor = defaultBorderColor;
	}

	/**
	 * @return Returns the defaultBasicStroke.
	 */
	public static BasicStroke getDefaultBasicStroke() {
		return defaultBasicStroke;
	}

	/**
	 * @param defaultBasicStroke
	 *            The defaultBasicStroke to set.
	 */
	public static void setDefaultBasicStroke(BasicStroke defaultBasicStroke) {
		PolylineTool.defaultBasicStroke = defaultBasicStroke;
	}

	/**
	 * @return Returns the toolSticky.
	 */
	public static boolean isToolSticky() {
		return toolSticky;
	}

	/**
	 * @param toolSticky
	 *            The toolSticky to set.
	 */
	public static void setToolSticky(boolean toolSticky) {
		PolylineTool.toolSticky = toolSticky;
	}

	/**
	 * @return Returns the showPropDialog.
	 */
	public static boolean isShowPropDialog() {
		return showPropDialog;
	}

	/**
	 * @param showPropDialog
	 *            The showPropDialog to set.
	 */
	public static void setShowPropDialog(boolean showPropDialog) {
		PolylineTool.showPropDialog = showPropDialog;
	}

	public static Dimension getMinimumAnnotSize() {
		return minimumAnnotSize;
	}

	/**
	 * Set the minimum annotation size.
	 * 
	 * @param minimumAnnotSize
	 */
	public static void setMinimumAnnotSize(Dimension minimumAnnotSize) {
		PolylineTool.minimumAnnotSize = minimumAnnotSize;
	}

	public static String getDefaultLineStartStyle() {
		return defaultLineStartStyle;
	}

	public static void setDefaultLineStartStyle(String defaultLineStartStyle) {
		PolylineTool.defaultLineStartStyle = defaultLineStartStyle;
	}

	public static String getDefaultLineEndStyle() {
		return defaultLineEndStyle;
	}

	public static void setDefaultLineEndStyle(String defaultLineEndStyle) {
		PolylineTool.defaultLineEndStyle = defaultLineEndStyle;
	}
}
