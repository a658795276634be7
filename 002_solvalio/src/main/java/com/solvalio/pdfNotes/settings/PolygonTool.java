package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Polygon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

/**
 * Static polygon defaults shared across the JVM with no synchronization. The tool is not sticky by
 * default.
 */
public class PolygonTool {
	private static int defaultTransparency = 0;
	private static double defaultBorderWidth2D = 1d;
	private static Color defaultBorderColor = Color.red;
	private static Color defaultFillColor = null;
	private static BasicStroke defaultBasicStroke = new BasicStroke(1f);
	private static boolean toolSticky = false;
    private static boolean showPropDialog = false;
	private static Dimension minimumAnnotSize = new Dimension(50, 50);

	/**
	 * Applies stroke, width, opacity, outline color and interior color.
	 */
	public static void setDefaultProperties(Polygon polygon) {
		polygon.setStroke(getDefaultBasicStroke());
		polygon.setBorderWidth(getDefaultBorderWidth2D());
		// Transparency 0 gives opacity 1.0 and 50 gives 0.5. There is no clamping to 0 to 100.
		polygon.setOpacity((100f - getDefaultTransparency())/100f);
		polygon.setColor(getDefaultBorderColor());
		// The interior color comes from the fill default, which starts as null and is passed
		// through unchanged.
		polygon.setInternalColor(getDefaultFillColor());
	}

	public static int getDefaultTransparency() {
		return defaultTransparency;
	}

	public static void setDefaultTransparency(int defaultTransparency) {
		PolygonTool.defaultTransparency = defaultTransparency;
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
		PolygonTool.defaultBorderWidth2D = defaultBorderWidth2D;
	}

	/**
	 * @return Returns the defaultBorderWidth2D.
	 */
	public static int getDefaultBorderWidth() {
		// Truncates toward zero, so 1.5 gives 1.
		return (int) defaultBorderWidth2D;
	}

	/**
	 * @param defaultBorderWidth2D
	 *            The defaultBorderWidth2D to set.
	 */
	public static void setDefaultBorderWidth(int defaultBorderWidth2D) {
		// Overwrites any fractional width.
		PolygonTool.defaultBorderWidth2D = defaultBorderWidth2D;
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
		PolygonTool.defaultBorderColor = defaultBorderColor;
	}

	/**
	 * @return Returns the defaultFillColor.
	 */
	public static Color getDefaultFillColor() {
		return defaultFillColor;
	}

	/**
	 * @param defaultFillColor
	 *            The defaultFillColor to set.
	 */
	public static void setDefaultFillColor(Color defaultFillColor) {
		PolygonTool.defaultFillColor = defaultFillColor;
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
		PolygonTool.defaultBasicStroke = defaultBasicStroke;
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
		PolygonTool.toolSticky = toolSticky;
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
		PolygonTool.showPropDialog = showPropDialog;
	}

	public static Dimension getMinimumAnnotSize() {
		// Returns the stored instance, so mutating it changes the default for later callers.
		return minimumAnnotSize;
	}

	/**
	 * Set the minimum annotation size.
	 * 
	 * @param minimumAnnotSize
	 */
	public static void setMinimumAnnotSize(Dimension minimumAnnotSize) {
		// Keeps the caller's Dimension, so later changes to it show through.
		PolygonTool.minimumAnnotSize = minimumAnnotSize;
	}
}
