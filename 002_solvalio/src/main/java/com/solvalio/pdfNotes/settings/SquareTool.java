package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Square;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

/**
 * Static square annotation defaults shared across the JVM with no synchronization. The tool is not
 * sticky by default.
 */
public class SquareTool {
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
	public static void setDefaultProperties(Square square) {
		square.setStroke(getDefaultBasicStroke());
		square.setBorderWidth(getDefaultBorderWidth2D());
		// Transparency 0 gives opacity 1.0 and 75 gives 0.25. Values outside 0 to 100 are not
		// clamped.
		square.setOpacity((100f - getDefaultTransparency())/100f);
		square.setColor(getDefaultBorderColor());
		// The interior color comes from the fill default, which starts as null and is passed
		// through unchanged.
		square.setInternalColor(getDefaultFillColor());
	}

	public static int getDefaultTransparency() {
		return defaultTransparency;
	}

	public static void setDefaultTransparency(int defaultTransparency) {
		SquareTool.defaultTransparency = defaultTransparency;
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
		SquareTool.defaultBorderWidth2D = defaultBorderWidth2D;
	}
	
	/**
	 * @return Returns the defaultBorderWidth2D.
	 */
	public static int getDefaultBorderWidth() {
		// Truncates toward zero, so 1.5 gives 1.
		return (int)defaultBorderWidth2D;
	}

	/**
	 * @param defaultBorderWidth2D
	 *            The defaultBorderWidth2D to set.
	 */
	public static void setDefaultBorderWidth(int defaultBorderWidth2D) {
		// Overwrites any fractional width.
		SquareTool.defaultBorderWidth2D = defaultBorderWidth2D;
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
		SquareTool.defaultBorderColor = defaultBorderColor;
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
		SquareTool.defaultFillColor = defaultFillColor;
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
		SquareTool.defaultBasicStroke = defaultBasicStroke;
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
		SquareTool.toolSticky = toolSticky;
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
		SquareTool.showPropDialog = showPropDialog;
	}

	public static Dimension getMinimumAnnotSize() {
		// Returns the stored instance, so mutating it changes the default.
		return minimumAnnotSize;
	}

	/**
	 * Set the minimum annotation size.
	 * 
	 * @param minimumAnnotSize
	 */
	public static void setMinimumAnnotSize(Dimension minimumAnnotSize) {
		// Keeps the caller's Dimension, so later changes to it show through.
		SquareTool.minimumAnnotSize = minimumAnnotSize;
	}
}
