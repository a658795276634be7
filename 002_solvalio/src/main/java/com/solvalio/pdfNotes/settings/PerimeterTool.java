package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Polyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

/**
 * Static defaults for the perimeter tool, which configures Polyline annotations. They are shared
 * across the JVM with no synchronization, and the tool is not sticky by default.
 */
public class PerimeterTool {
	private static int defaultTransparency = 0;
	private static double defaultBorderWidth2D = 1d;
	private static Color defaultBorderColor = Color.red;
	private static BasicStroke defaultBasicStroke = new BasicStroke(1f);
	private static boolean toolSticky = false;
    private static boolean showPropDialog = false;
	private static Dimension minimumAnnotSize = new Dimension(50, 50);
	private static boolean showMeasurement = true;

	/**
	 * Unlike PolylineTool, this sets no line start or end style, so the annotation keeps whatever
	 * it already has.
	 */
	public static void setDefaultProperties(Polyline polyline) {
		polyline.setStroke(getDefaultBasicStroke());
		polyline.setBorderWidth(getDefaultBorderWidth2D());
		// Opacity is (100 - transparency) / 100, so 20 gives 0.8. Values above 100 give a negative
		// opacity.
		polyline.setOpacity((100f - getDefaultTransparency())/100f);
		polyline.setColor(getDefaultBorderColor());
	}

	public static int getDefaultTransparency() {
		return defaultTransparency;
	}

	public static void setDefaultTransparency(int defaultTransparency) {
		PerimeterTool.defaultTransparency = defaultTransparency;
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
		PerimeterTool.defaultBorderWidth2D = defaultBorderWidth2D;
	}

	/**
	 * @return Returns the defaultBorderWidth2D.
	 */
	public static int getDefaultBorderWidth() {
		// Truncates toward zero, so 2.7 gives 2.
		return (int) defaultBorderWidth2D;
	}

	/**
	 * @param defaultBorderWidth2D
	 *            The defaultBorderWidth2D to set.
	 */
	public static void setDefaultBorderWidth(int defaultBorderWidth2D) {
		// Overwrites any fractional width.
		PerimeterTool.defaultBorderWidth2D = defaultBorderWidth2D;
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
		PerimeterTool.defaultBorderColor = defaultBorderColor;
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
		PerimeterTool.defaultBasicStroke = defaultBasicStroke;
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
		PerimeterTool.toolSticky = toolSticky;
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
		PerimeterTool.showPropDialog = showPropDialog;
	}

	public static Dimension getMinimumAnnotSize() {
		// Returns the stored instance, so changing its fields changes the default.
		return minimumAnnotSize;
	}

	/**
	 * Set the minimum annotation size.
	 * 
	 * @param minimumAnnotSize
	 */
	public static void setMinimumAnnotSize(Dimension minimumAnnotSize) {
		PerimeterTool.minimumAnnotSize = minimumAnnotSize;
	}

	/**
	 * Only stored here; setDefaultProperties does not apply it.
	 */
	public static boolean isShowMeasurement() {
		return showMeasurement;
	}

	public static void setShowMeasurement(boolean showMeasurement) {
		PerimeterTool.showMeasurement = showMeasurement;
	}
}
