/*
 * Holds one shared set of default styling values for square area highlights and copies them onto a
 * Square annotation on request. Every value is a static field, so all callers read and write the
 * same defaults. A setter called anywhere changes what every later call to setDefaultProperties
 * applies, while highlights styled earlier keep the values they already received. The remaining
 * methods are plain accessors, plus an int view of the border width.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Square;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

public class AreaHighlightTool {
	
	/**
	 * Percent on a 0 to 100 scale, turned into opacity by setDefaultProperties. The setter stores
	 * any int unchanged.
	 */
	private static int defaultTransparency = 50;
	private static double defaultBorderWidth2D = 0;
	private static Color defaultBorderColor = Color.black;
	private static Color defaultFillColor = Color.yellow;
	/**
	 * The stroke object itself is handed to every Square styled by setDefaultProperties, so all of
	 * them share this one instance.
	 */
	private static BasicStroke defaultBasicStroke = new BasicStroke(0);
	private static boolean toolSticky = false;
	private static boolean showPropDialog = false;
	private static Dimension minimumAnnotSize = new Dimension(50, 50);
		
	/**
	 * This function will set all the default properties of the Square highlight to the properties set in this class
	 */
	public static void setDefaultProperties(Square highlight) {
		highlight.setStroke(getDefaultBasicStroke());
		highlight.setBorderWidth(getDefaultBorderWidth2D());
		// The int subtraction runs first, and dividing by the float literal keeps the fraction:
		// the default 50 gives (100 - 50) / 100f = 0.5, and 20 would give 0.8.
		highlight.setOpacity((100-getDefaultTransparency()) / 100f);
		highlight.setColor(getDefaultBorderColor());
		highlight.setInternalColor(getDefaultFillColor());
	}
	
	public static int getDefaultTransparency() {
		return defaultTransparency;
	}
	
	public static void setDefaultTransparency(int defaultTransparency) {
		AreaHighlightTool.defaultTransparency = defaultTransparency;
	}
	
	public static double getDefaultBorderWidth2D() {
		return defaultBorderWidth2D;
	}
	
	public static void setDefaultBorderWidth2D(double defaultBorderWidth2D) {
		AreaHighlightTool.defaultBorderWidth2D = defaultBorderWidth2D;
	}
	
	/**
	 * Casting truncates toward zero, so a stored 2.7 reads back as 2. The int setter below writes
	 * into the same double field, so both accessor pairs always see one value.
	 */
	public static int getDefaultBorderWidth() {
		return (int)defaultBorderWidth2D;
	}
	
	public static void setDefaultBorderWidth(int defaultBorderWidth) {
		AreaHighlightTool.defaultBorderWidth2D = defaultBorderWidth;
	}
	
	public static Color getDefaultBorderColor() {
		return defaultBorderColor;
	}

	public static void setDefaultBorderColor(Color defaultBorderColor) {
		AreaHighlightTool.defaultBorderColor = defaultBorderColor;
	}

	public static Color getDefaultFillColor() {
		return defaultFillColor;
	}

	public static void setDefaultFillColor(Color defaultFillColor) {
		AreaHighlightTool.defaultFillColor = defaultFillColor;
	}
	
	public static BasicStroke getDefaultBasicStroke() {
		return defaultBasicStroke;
	}
	
	public static void setDefaultBasicStroke(BasicStroke defaultBasicStroke) {
		AreaHighlightTool.defaultBasicStroke = defaultBasicStroke;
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
		AreaHighlightTool.showPropDialog = showPropDialog;
	}
	
	/**
	 * Returns the stored Dimension itself, not a copy, so changing its width or height changes the
	 * default for every caller.
	 */
	public static Dimension getMinimumAnnotSize() {
		return minimumAnnotSize;
	}
	
	public static void setMinimumAnnotSize(Dimension minSize) {
		AreaHighlightTool.minimumAnnotSize = minSize;
	}

}
