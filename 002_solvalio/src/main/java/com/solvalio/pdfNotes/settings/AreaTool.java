/*
 * Keeps one shared set of defaults for polygon area annotations and applies the styling part of
 * them to a Polygon. All state sits in static fields, so a change made through any setter is seen
 * by every later caller. setDefaultProperties copies only stroke, border width, opacity, border
 * color and fill color. The units code, measurement flag, sticky flag, dialog flag and minimum
 * size are left for other code to read through their getters.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Polygon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

public class AreaTool {
	/**
	 * Integer codes meant for defaultUnitsStringType. The field defaults to SQ_UNITS, and its
	 * setter does not check a value against these three codes.
	 */
	public final static int SQ_UNITS = 0;
	public final static int UNITS_2 = 1;
	public final static int ACRES = 2;

	private static int defaultTransparency = 0;
	private static double defaultBorderWidth2D = 1;
	private static Color defaultBorderColor = Color.red;
	/**
	 * Starts as null, and setDefaultProperties passes it to setInternalColor as it is.
	 */
	private static Color defaultFillColor = null;
	private static BasicStroke defaultBasicStroke = new BasicStroke(1);
	private static boolean toolSticky = false;
	private static boolean showPropDialog = false;
	private static Dimension minimumAnnotSize = new Dimension(50, 50);
	private static int defaultUnitsStringType = SQ_UNITS;
	private static boolean showMeasurement = true;
	
	public static void setDefaultProperties(Polygon polygon) {
		polygon.setStroke(getDefaultBasicStroke());
		polygon.setBorderWidth(getDefaultBorderWidth2D());
		// With the default transparency of 0 this gives (100f - 0) / 100f = 1.0. A transparency of
		// 25 would give 0.75.
		polygon.setOpacity((100f - getDefaultTransparency()) / 100f);
		polygon.setColor(getDefaultBorderColor());
		polygon.setInternalColor(getDefaultFillColor());
	}
	
	public static int getDefaultTransparency() {
		return defaultTransparency;
	}
	
	public static void setDefaultTransparency(int defaultTransparency) {
		AreaTool.defaultTransparency = defaultTransparency;
	}
	
	public static double getDefaultBorderWidth2D() {
		return defaultBorderWidth2D;
	}
	
	public static void setDefaultBorderWidth2D(double defaultBorderWidth2D) {
		AreaTool.defaultBorderWidth2D = defaultBorderWidth2D;
	}
	
	/**
	 * Truncating cast, so a stored width of 1.5 reads back as 1. setDefaultBorderWidth writes the
	 * same double field, so the int and 2D accessors never hold separate values.
	 */
	public static int getDefaultBorderWidth() {
		return (int)defaultBorderWidth2D;
	}
	
	public static void setDefaultBorderWidth(int defaultBorderWidth) {
		AreaTool.defaultBorderWidth2D = defaultBorderWidth;
	}
	
	public static Color getDefaultBorderColor() {
		return defaultBorderColor;
	}

	public static void setDefaultBorderColor(Color defaultBorderColor) {
		AreaTool.defaultBorderColor = defaultBorderColor;
	}

	public static Color getDefaultFillColor() {
		return defaultFillColor;
	}

	public static void setDefaultFillColor(Color defaultFillColor) {
		AreaTool.defaultFillColor = defaultFillColor;
	}
	
	public static BasicStroke getDefaultBasicStroke() {
		return defaultBasicStroke;
	}
	
	public static void setDefaultBasicStroke(BasicStroke defaultBasicStroke) {
		AreaTool.defaultBasicStroke = defaultBasicStroke;
	}
	
	public static boolean isToolSticky() {
		return toolSticky;
	}
	
	public static void setToolSticky(boolean sticky) {
		toolSticky = sticky;
	}
	
	public static boolean isShowPropDialog() {
		return showPropDialog;
	}
	
	public static void setShowPropDialog(boolean showPropDialog) {
		AreaTool.showPropDialog = showPropDialog;
	}
	
	/**
	 * Returns the shared Dimension object, not a copy, so editing its fields changes this default
	 * for everyone.
	 */
	public static Dimension getMinimumAnnotSize() {
		return minimumAnnotSize;
	}
	
	public static void setMinimumAnnotSize(Dimension minSize) {
		AreaTool.minimumAnnotSize = minSize;
	}
	
	/**
	 * The code is stored here and returned unchanged. setDefaultProperties does not apply it, so
	 * whatever formats the measurement must read it itself.
	 */
	public static int getDefaultUnitsStringType() {
		return defaultUnitsStringType;
	}
	
	public static void setDefaultUnitsStringType(int defaultUnitsStringType) {
		AreaTool.defaultUnitsStringType = defaultUnitsStringType;
	}
	
	public static boolean isShowMeasurement() {
		return showMeasurement;
	}
	
	public static void setShowMeasurement(boolean showMeasurement) {
		AreaTool.showMeasurement = showMeasurement;
	}	
}
