/*
 * Holds one shared set of default styling values for circle annotations and copies them onto a
 * Circle. Every value is a static field shared by all callers. Any setter changes what later calls
 * to setDefaultProperties apply, but not circles already styled. setDefaultProperties copies
 * stroke, border width, opacity, border color and fill color. The sticky flag, dialog flag and
 * minimum size are only stored and returned.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Circle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

public class CircleTool {
	private static int defaultTransparency = 0;
	private static double defaultBorderWidth2D = 1;
	private static Color defaultBorderColor = Color.red;
	/**
	 * Null by default, and setDefaultProperties passes it to setInternalColor unchanged.
	 */
	private static Color defaultFillColor = null;
	private static BasicStroke defaultBasicStroke = new BasicStroke(1);
	private static boolean toolSticky = false;
	private static boolean showPropDialog = false;
	private static Dimension minimumAnnotSize = new Dimension(50, 50);
	
	public static void setDefaultProperties(Circle circle) {
		circle.setStroke(getDefaultBasicStroke());
		circle.setBorderWidth(getDefaultBorderWidth2D());
		// The default transparency 0 maps to opacity 1.0, and 70 would map to (100f - 70) / 100f =
		// 0.3. The setter does not limit the percent to 0 to 100.
		circle.setOpacity((100f - getDefaultTransparency()) / 100f);
		circle.setColor(getDefaultBorderColor());
		circle.setInternalColor(getDefaultFillColor());
	}
	
	public static int getDefaultTransparency() {
		return defaultTransparency;
	}
	
	public static void setDefaultTransparency(int defaultTransparency) {
		CircleTool.defaultTransparency = defaultTransparency;
	}
	
	public static double getDefaultBorderWidth2D() {
		return defaultBorderWidth2D;
	}
	
	public static void setDefaultBorderWidth2D(double defaultBorderWidth2D) {
		CircleTool.defaultBorderWidth2D = defaultBorderWidth2D;
	}
	
	/**
	 * The cast drops the fraction, so a stored 2.5 returns 2. setDefaultBorderWidth stores into
	 * the same double field.
	 */
	public static int getDefaultBorderWidth() {
		return (int)defaultBorderWidth2D;
	}
	
	public static void setDefaultBorderWidth(int defaultBorderWidth) {
		CircleTool.defaultBorderWidth2D = defaultBorderWidth;
	}
	
	public static Color getDefaultBorderColor() {
		return defaultBorderColor;
	}

	public static void setDefaultBorderColor(Color defaultBorderColor) {
		CircleTool.defaultBorderColor = defaultBorderColor;
	}

	public static Color getDefaultFillColor() {
		return defaultFillColor;
	}

	public static void setDefaultFillColor(Color defaultFillColor) {
		CircleTool.defaultFillColor = defaultFillColor;
	}
	
	public static BasicStroke getDefaultBasicStroke() {
		return defaultBasicStroke;
	}
	
	public static void setDefaultBasicStroke(BasicStroke defaultBasicStroke) {
		CircleTool.defaultBasicStroke = defaultBasicStroke;
	}
	
	public static boolean isToolSticky() {
		return toolSticky;
	}
	
	public static void setToolSticky(boolean toolSticky) {
		CircleTool.toolSticky = toolSticky;
	}
	
	public static boolean isShowPropDialog() {
		return showPropDialog;
	}
	
	public static void setShowPropDialog(boolean showPropDialog) {
		CircleTool.showPropDialog = showPropDialog;
	}
	
	/**
	 * Returns the stored Dimension, not a copy, so changing it in place changes this default for
	 * all callers.
	 */
	public static Dimension getMinimumAnnotSize() {
		return minimumAnnotSize;
	}
	
	public static void setMinimumAnnotSize(Dimension minimumSize) {
		CircleTool.minimumAnnotSize = minimumSize;
	}	
}
